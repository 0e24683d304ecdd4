/*
 * Groups the audio states; their constant names match broadcast state strings such as "Paused".
 */
package com.dorrazo.nissa.sabyan.cengdev;

public final class AudioServiceHelper {

    private AudioServiceHelper() {
    }

    /**
     * The states that the audio service broadcasts by name.
     */
    public enum AudioState {
        Playing,
        Paused,
        Stopped
    }
}
