/*
 * Exposes the music stream as a volume group for VolumeController and, when a Bluetooth adapter
 * exists, binds the A2DP profile proxy. The constructor builds the listener before requesting the
 * proxy, because the system calls it back later. On connect the listener keeps the proxy and
 * records how many devices were connected at that moment; on disconnect it resets that count to
 * zero. release closes the proxy only once it has been received.
 */
package com.teltavio.jarvis.home.common.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.teltavio.jarvis.home.common.feedback.VolumeController;

import java.util.List;

public class BluetoothA2dpController implements VolumeController.VolumeGroup {

    private VolumeController musicStream;
    private BluetoothAdapter adapter;
    private BluetoothA2dp a2dpProfile;
    private BluetoothProfile.ServiceListener profileListener;
    private AudioManager audioManager;
    private int connectedCount = 0;

    public BluetoothA2dpController(Context owner) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);

        musicStream = new VolumeController(owner, AudioManager.STREAM_MUSIC);

        profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    connectedCount = 0;
                }
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) bluetoothProfile;
                    List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
                    connectedCount = devices.size();
                }
            }
        };

        // On a device without Bluetooth the adapter is null, so no proxy is requested and release
        // has nothing to close.
        if (adapter != null) {
            adapter.getProfileProxy(owner, profileListener, BluetoothProfile.A2DP);
        }
    }

    @Override
    public VolumeController[] getChildren() {
        // Builds a new one-element array on each call, so callers may keep or change it without
        // affecting this controller.
        return new VolumeController[] {
                musicStream
        };
    }

    public void release() {
        if (a2dpProfile != null
                && adapter != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
    }
}
