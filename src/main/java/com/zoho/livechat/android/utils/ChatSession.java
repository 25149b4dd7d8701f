package com.zoho.livechat.android.utils;

/**
 * State of the visitor's chat session.
 */
public class ChatSession {

    /** When the session's waiting count-down started (server time, ms); 0 while none runs. */
    private static long timerStartTime;

    /** Forgets the session's count-down before a new conversation opens. */
    public static void clearTimer() {
        timerStartTime = 0L;
    }
}
