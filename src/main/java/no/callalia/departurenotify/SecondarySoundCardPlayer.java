package no.callalia.departurenotify;

import java.util.Date;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

/**
 * Plays MP3 files on another sound card than the default one (crew alarms), chosen by its index
 * in AudioSystem.getMixerInfo(). The playing is done by a DefaultSoundCardPlayer instance of its
 * own, so the two cards can play at the same time.
 */
public class SecondarySoundCardPlayer {

    private static SecondarySoundCardPlayer theInstance;
    private final DefaultSoundCardPlayer player = new DefaultSoundCardPlayer();

    public static synchronized SecondarySoundCardPlayer getInstance() {
        if (theInstance == null) {
            theInstance = new SecondarySoundCardPlayer();
        }
        return theInstance;
    }

    private SecondarySoundCardPlayer() {
    }

    /**
     * Plays the file on the mixer at soundCardIndex and returns when it has been played.
     */
    public void playWithoutCreatingThread(String mp3File, int soundCardIndex) {
        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        if (soundCardIndex < 0 || soundCardIndex >= mixers.length) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " No sound card with index " + soundCardIndex + " (" + mixers.length + " found), " + mp3File + " not played");
            return;
        }
        player.play(mp3File, mixers[soundCardIndex]);
    }

    public boolean isPlayingSound() {
        return player.isPlayingSound();
    }
}
