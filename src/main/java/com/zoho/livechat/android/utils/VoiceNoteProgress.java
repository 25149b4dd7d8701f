package com.zoho.livechat.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback-progress registry of the voice messages: per clip URL, the listener of the holder that
 * shows it and the last position (ms).
 */
public final class VoiceNoteProgress {

    /** Hears a clip's position; stopped is true when playback stopped (paused or ended). */
    public interface Listener {
        void onProgress(int position, boolean stopped);
    }

    private static final Map<String, Listener> listeners = new HashMap<>();
    private static final Map<String, Integer> positions = new HashMap<>();

    private VoiceNoteProgress() {
    }

    /** The listener registered for url, or null. */
    public static synchronized Listener getListener(String url) {
        return listeners.get(url);
    }

    /** The last stored position of url; 0 when none. */
    public static synchronized int getPosition(String url) {
        Integer position = positions.get(url);
        return position == null ? 0 : position;
    }

    /** Registers listener for url, replacing the one before. */
    public static synchronized void setListener(String url, Listener listener) {
        listeners.put(url, listener);
    }

    /** Stores the position of url. */
    public static synchronized void setPosition(String url, int position) {
        positions.put(url, position);
    }
}
