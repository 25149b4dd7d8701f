package com.zoho.livechat.android.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Player of the voice messages: one clip at a time, identified by its URL. Reports the position
 * through {@link c_2}. Minified name kept.
 */
public final class b_2 {

    private static final int TICK_MS = 100;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String playingUrl;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && playingUrl != null && player.isPlaying()) {
                int position = player.getCurrentPosition();
                c_2.d(playingUrl, position);
                c_2.a_2 listener = c_2.a(playingUrl);
                if (listener != null) {
                    listener.a(position, false);
                }
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private b_2() {
    }

    /** The URL of the clip loaded in the player, or null. */
    public static String i() {
        return playingUrl;
    }

    /** True while the clip of url is playing. */
    public static boolean l(String url) {
        return url != null && url.equals(playingUrl) && player != null && player.isPlaying();
    }

    /**
     * Position -1 pauses url if it is playing; any other position plays the local file uri of url
     * from there (seeking when it already plays), stopping another clip first.
     */
    public static void j(String url, Uri uri, int position) {
        if (position == -1) {
            if (l(url)) {
                player.pause();
                handler.removeCallbacks(tick);
                c_2.d(url, player.getCurrentPosition());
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
                    c_2.d(completedUrl, 0);
                    c_2.a_2 listener = c_2.a(completedUrl);
                    if (listener != null) {
                        listener.a(0, true);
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
