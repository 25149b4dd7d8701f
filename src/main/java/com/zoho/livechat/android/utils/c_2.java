package com.zoho.livechat.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Playback-progress registry of the voice messages: per clip URL, the listener of the holder that
 * shows it and the last position (ms). Minified name kept.
 */
public final class c_2 {

    /** Hears a clip's position; userInteraction is true when playback stopped (paused or ended). */
    public interface a_2 {
        void a(int position, boolean userInteraction);
    }

    private static final Map<String, a_2> listeners = new HashMap<>();
    private static final Map<String, Integer> positions = new HashMap<>();

    private c_2() {
    }

    /** The listener registered for url, or null. */
    public static synchronized a_2 a(String url) {
        return listeners.get(url);
    }

    /** The last stored position of url; 0 when none. */
    public static synchronized int b(String url) {
        Integer position = positions.get(url);
        return position == null ? 0 : position;
    }

    /** Registers listener for url, replacing the one before. */
    public static synchronized void c(String url, a_2 listener) {
        listeners.put(url, listener);
    }

    /** Stores the position of url. */
    public static synchronized void d(String url, int position) {
        positions.put(url, position);
    }
}
