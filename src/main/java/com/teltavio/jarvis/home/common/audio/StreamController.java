/*
 * Tracks start and pause flags for an AudioBase component and exposes the Bluetooth SCO and voice
 * call streams as a volume group. start passes 100 to setVolume on both streams. stop only clears
 * the flag and leaves the volumes as they were set.
 */
package com.teltavio.jarvis.home.common.audio;

import android.content.Context;
import android.media.AudioManager;

import com.teltavio.jarvis.home.common.feedback.VolumeController;

public class StreamController extends AudioBase implements VolumeController.VolumeGroup {

    private boolean started = false;
    private boolean paused = false;
    private VolumeController scoStream;
    private VolumeController voiceCallStream;

    public StreamController(Context owner) {
        super(owner);

        // 6 is the Bluetooth SCO stream type
        scoStream = new VolumeController(owner, 6);
        voiceCallStream = new VolumeController(owner, AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void start() {
        started = true;

        scoStream.setVolume(100);
        voiceCallStream.setVolume(100);
    }

    @Override
    public VolumeController[] getChildren() {
        // Returns null rather than an empty array before start or after stop, so callers must
        // check for null.
        return started ? new VolumeController[] { scoStream, voiceCallStream } : null;
    }
}
