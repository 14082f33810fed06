/*
 * Converts between a 0-100 scale and the stream's own volume steps, using the music stream until
 * setAudioType picks another.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 按 0-100 读写某一音频流的音量
 */
public class VoiceUtils {
    private AudioManager audioManager;
    private int audioType = AudioManager.STREAM_MUSIC;

    public VoiceUtils(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioType(int audioType) {
        this.audioType = audioType;
    }

    public int get100CurrentVolume() {
        // Integer division truncates: step 7 of 15 reads as 46.
        return audioManager.getStreamVolume(audioType) * 100 / audioManager.getStreamMaxVolume(audioType);
    }

    public void setVoice100(int volume) {
        // Rounds to the nearest step: 30 with 15 steps gives round(4.5) = 5; flags 0 shows no
        // system volume UI.
        audioManager.setStreamVolume(audioType, Math.round(volume * audioManager.getStreamMaxVolume(audioType) / 100f), 0);
    }
}
