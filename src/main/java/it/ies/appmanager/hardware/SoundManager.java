/*
 * Plays a short beep on the notification stream. Each call uses a fresh ToneGenerator and releases
 * it later on the main thread. Every SoundType gives the same beep; the type is only logged.
 */
package it.ies.appmanager.hardware;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

public class SoundManager {
    private static final String TAG = "SOUND_MANAGER";

    public enum SoundType {
        SUCCESS
    }

    public static void PlaySound(Context context, SoundType type) {
        Timber.tag(TAG).d("PLAY %s", type);
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        // The generator is released after 300 ms, which is longer than the 150 ms tone, so the
        // beep is not cut off. Each call allocates and frees its own generator.
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 300);
    }
}
