/*
 * Sets one audio stream's volume in percent and pushes mute, restore, setVolume and
 * applySavedVolume first to the children of an optional primary and secondary group, then to its
 * own stream. The stream's level at construction is kept as savedVolume, and the last percent set
 * is kept as currentVolume for restore and getVolumePercent.
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController {
    /**
     * Static, so the AudioManager from the most recently built controller is used by every
     * instance.
     */
    private static AudioManager audioManager;
    private Context context;
    private static AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        };
    };
    private int savedVolume;
    private int maxVolume;
    private VolumeGroup secondaryGroup;
    private VolumeGroup primaryGroup;
    private int currentVolume;
    private int streamType;

    public VolumeController(Context context,
                            int streamType) {
        this.context = context;
        this.streamType = streamType;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        savedVolume = audioManager.getStreamVolume(streamType);
        maxVolume = audioManager.getStreamMaxVolume(streamType);
        // A muted or zero starting level is replaced by just over half the maximum; with a maximum
        // of 15, that gives 15 / 2 + 1 = 8.
        if (savedVolume <= 0) {
            savedVolume = maxVolume / 2 + 1;
        }
        // Converts the saved level to a percent with integer division, so 8 of 15 gives 53.
        currentVolume = savedVolume * 100 / maxVolume;


    }

    public void mute() {
        VolumeController[] children = primaryGroup == null ? null : primaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : children) {
                child.mute();
            }
        }
        children = secondaryGroup == null ? null : secondaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : secondaryGroup.getChildren()) {
                child.mute();
            }
        }

        // Mute does not change currentVolume, so restore can bring back the level that was in use
        // before.
        applyVolume(0);
    }

    public void restore() {
        VolumeController[] children = primaryGroup == null ? null : primaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : children) {
                child.restore();
            }
        }
        children = secondaryGroup == null ? null : secondaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : secondaryGroup.getChildren()) {
                child.restore();
            }
        }

        applyVolume(currentVolume);
    }

    public void applySavedVolume() {
        VolumeController[] children = primaryGroup == null ? null : primaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : children) {
                child.applySavedVolume();
            }
        }
        children = secondaryGroup == null ? null : secondaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : secondaryGroup.getChildren()) {
                child.applySavedVolume();
            }
        }

        // Unlike applyVolume, this passes flag 0 and restores the raw level captured at
        // construction.
        audioManager.setStreamVolume(streamType,
                savedVolume,
                0);

    }


    public void setVolume(int volumePercent) {
        this.currentVolume = volumePercent;

        VolumeController[] children = primaryGroup == null ? null : primaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : children) {
                child.setVolume(volumePercent);
            }
        }
        children = secondaryGroup == null ? null : secondaryGroup.getChildren();
        if (children != null) {
            for (VolumeController child : secondaryGroup.getChildren()) {
                child.setVolume(volumePercent);
            }
        }

        applyVolume(volumePercent);
    }

    /**
     * Maps a percent to a stream level and rounds up by one step unless the percent is 0 or the
     * result is already the maximum. With a maximum of 15, 53 percent gives 795 / 100 = 7, which
     * becomes 8, and 100 percent stays 15. A value of -1 sets the saved level instead.
     */
    private void applyVolume(int volumePercent) {
        if (volumePercent != -1) {
            int scaledVolume = maxVolume * volumePercent / 100;
            if (volumePercent > 0 && scaledVolume != maxVolume) {
                scaledVolume++;
            }
            // FLAG_REMOVE_SOUND_AND_VIBRATE stops the system from playing its own volume-change
            // sound or vibration.
            audioManager.setStreamVolume(streamType,
                    scaledVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            audioManager.setStreamVolume(streamType,
                    savedVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        }
    }


    /**
     * Both static hooks have empty bodies, so calling them from TextToSpeechManager has no effect.
     */
    public static void onVolumeChanged(int streamType) {
    }

    public static void onUtteranceMatched() {
    }

    public int getVolumePercent() {
        return currentVolume;
    }

    public void setPrimaryGroup(VolumeGroup primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    public void setSecondaryGroup(VolumeGroup secondaryGroup) {
        this.secondaryGroup = secondaryGroup;
    }

    public interface VolumeGroup {
        VolumeController[] getChildren();
    }

}
