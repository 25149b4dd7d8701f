package com.zoho.livechat.android.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Player of the voice messages: one clip at a time, identified by its URL. Reports the position
 * through {@link VoiceNoteProgress}.
 */
public final class VoiceNotePlayer {

    private static final int TICK_MS = 100;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String playingUrl;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && playingUrl != null && player.isPlaying()) {
                int position = player.getCurrentPosition();
                VoiceNoteProgress.setPosition(playingUrl, position);
                VoiceNoteProgress.Listener listener = VoiceNoteProgress.getListener(playingUrl);
                if (listener != null) {
                    listener.onProgress(position, false);
                }
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private VoiceNotePlayer() {
    }

    /** The URL of the clip loaded in the player, or null. */
    public static String getPlayingUrl() {
        return playingUrl;
    }

    /** True while the clip of url is playing. */
    public static boolean isPlaying(String url) {
        return url != null && url.equals(playingUrl) && player != null && player.isPlaying();
    }

    /**
     * Position -1 pauses url if it is playing; any other position plays the local file uri of url
     * from there (seeking when it already plays), stopping another clip first.
     */
    public static void playOrPause(String url, Uri uri, int position) {
        if (position == -1) {
            if (isPlaying(url)) {
                player.pause();
                handler.removeCallbacks(tick);
                VoiceNoteProgress.setPosition(url, player.getCurrentPosition());
            }
            return;
        }
        try {
            if (player == null || !url.equals(playingUrl)) {
                release();
                player = new MediaPlayer();
                player.setDataSource(uri.getPath());
                player.prepare();
                playingUrl = url;
                final String completedUrl = url;
                player.setOnCompletionListener(mp -> {
                    handler.removeCallbacks(tick);
                    VoiceNoteProgress.setPosition(completedUrl, 0);
                    VoiceNoteProgress.Listener listener = VoiceNoteProgress.getListener(completedUrl);
                    if (listener != null) {
                        listener.onProgress(0, true);
                    }
                });
            }
            player.seekTo(Math.max(position, 0));
            player.start();
            handler.removeCallbacks(tick);
            handler.post(tick);
        } catch (Exception e) {
            LiveChatUtil.log(e);
            release();
        }
    }

    private static void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        playingUrl = null;
    }
}
