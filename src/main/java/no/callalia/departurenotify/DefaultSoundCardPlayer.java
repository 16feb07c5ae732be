package no.callalia.departurenotify;

import java.io.File;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays MP3 files on the default sound card (PA and alarms). The MP3 is decoded to 16 bit signed
 * PCM through Java Sound and mp3spi. SecondarySoundCardPlayer uses its own instance of this class
 * for the playing routine, with the mixer of another card.
 */
public class DefaultSoundCardPlayer {

    private static DefaultSoundCardPlayer theInstance;
    private volatile boolean playing = false;
    private volatile boolean stopRequested = false;
    private volatile SourceDataLine line;

    public static synchronized DefaultSoundCardPlayer getInstance() {
        if (theInstance == null) {
            theInstance = new DefaultSoundCardPlayer();
        }
        return theInstance;
    }

    DefaultSoundCardPlayer() {
    }

    /**
     * Plays the file on the default sound card and returns when it has been played or stopped.
     */
    public void playWithoutCreatingThread(String mp3File) {
        play(mp3File, null);
    }

    public boolean isPlayingSound() {
        return playing;
    }

    /**
     * Stops what is playing; the playing call then returns.
     */
    public void closePlayingSound() {
        stopRequested = true;
        SourceDataLine l = line;
        if (l != null) {
            l.stop();
            l.flush();
            l.close();
        }
    }

    /**
     * Plays the file on the mixer, or on the default mixer when mixerInfo is null, and returns
     * when the file has been played or closePlayingSound was called.
     */
    void play(String mp3File, Mixer.Info mixerInfo) {
        File file = new File(mp3File);
        if (!file.isFile() || !file.canRead()) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Audio file not found or not readable: " + mp3File);
            return;
        }
        playing = true;
        stopRequested = false;
        AudioInputStream mp3Stream = null;
        AudioInputStream pcmStream = null;
        SourceDataLine l = null;
        try {
            mp3Stream = AudioSystem.getAudioInputStream(file);
            AudioFormat base = mp3Stream.getFormat();
            AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                    base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
            pcmStream = AudioSystem.getAudioInputStream(target, mp3Stream);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, target);
            if (mixerInfo == null) {
                l = (SourceDataLine) AudioSystem.getLine(info);
            } else {
                l = (SourceDataLine) AudioSystem.getMixer(mixerInfo).getLine(info);
            }
            l.open(target);
            line = l;
            l.start();
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Playing audio file " + mp3File);
            byte[] buffer = new byte[8192];
            int n;
            while (!stopRequested && (n = pcmStream.read(buffer, 0, buffer.length)) != -1) {
                l.write(buffer, 0, n);
            }
            if (!stopRequested) {
                l.drain();
            } else {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Playing of " + mp3File + " stopped");
            }
        } catch (Exception e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to play audio file " + mp3File + ": " + e);
        } finally {
            line = null;
            if (l != null) {
                l.close();
            }
            try {
                if (pcmStream != null) {
                    pcmStream.close();
                }
                if (mp3Stream != null) {
                    mp3Stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            playing = false;
        }
    }
}
