package no.callalia.departurenotify;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a text, used for the HTTP Basic authentication header.
 */
public class Base64Encoder {

    private final String text;

    public Base64Encoder(String text) {
        this.text = text;
    }

    public String processString() {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
