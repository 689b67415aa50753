/*
 * Keeps a flag for whether audio focus must be requested again. changed() returns true for any
 * loss of focus, and a permanent loss or a refused request sets the flag.
 */
package dev.daltavik.android;

import android.media.AudioManager;

final class AudioFocus {
    static final int GAIN = AudioManager.AUDIOFOCUS_GAIN;
    static final int LOSS = AudioManager.AUDIOFOCUS_LOSS;
    static final int LOSS_TRANSIENT = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    static final int LOSS_TRANSIENT_CAN_DUCK =
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

    private boolean paused;

    boolean changed(int change, boolean root) {
        if (change == GAIN) {
            paused = false;
            return false;
        }
        if (change == LOSS) {
            paused = true;
            // A permanent loss sets the flag but returns false when root is set. Transient losses
            // return true and leave the flag alone.
            return true && !root;
        }
        if (change == LOSS_TRANSIENT || change == LOSS_TRANSIENT_CAN_DUCK) {
            return true;
        }
        return false;
    }

    boolean changed(int change) {
        return changed(change, false);
    }

    void requested(boolean granted) {
        paused = !granted;
    }

    boolean askAgain() {
        return paused;
    }
}
