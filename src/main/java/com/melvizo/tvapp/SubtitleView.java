package com.melvizo.tvapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;

/**
 * Draws SRT subtitles over the players. setSubtitleSource fetches and parses the SRT in the
 * background; while attached, the view then shows the cue for the player's current position,
 * checked every 200 ms on the main thread. The clock is the MediaPlayer or ExoPlayer handed to
 * setPlayer.
 */
public class SubtitleView extends TextView {
    private static final int POLL_MS = 200;

    private MediaPlayer mediaPlayer;
    private Player exoPlayer;
    private int loads;
    private ArrayList<Cue> cues = new ArrayList<Cue>();
    private String shown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showCueAt(currentPosition());
            handler.postDelayed(this, POLL_MS);
        }
    };

    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The clock for the players built on android.media.MediaPlayer (VideoView). */
    public void setPlayer(MediaPlayer player) {
        this.mediaPlayer = player;
        this.exoPlayer = null;
    }

    /** The clock for the ExoPlayer-based player. */
    public void setPlayer(Player player) {
        this.exoPlayer = player;
        this.mediaPlayer = null;
    }

    /**
     * "off" clears the text and stops; otherwise url is an SRT file (mime "application/x-subrip")
     * that replaces the current one once it has been fetched.
     */
    public void setSubtitleSource(final String url, String mime) {
        stop();
        cues = new ArrayList<Cue>();
        final int load = ++loads;
        if ("off".equals(url)) {
            return;
        }
        new AsyncTask<Object, Object, ArrayList<Cue>>() {
            @Override
            protected ArrayList<Cue> doInBackground(Object... params) {
                return parseSrt(new XmlApiClient().fetchXml(url));
            }

            @Override
            protected void onPostExecute(ArrayList<Cue> result) {
                // A later choice (another track or "off") wins over this fetch.
                if (load != loads) {
                    return;
                }
                cues = result;
                if (isAttachedToWindow()) {
                    start();
                }
            }
        }.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!cues.isEmpty()) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void stop() {
        handler.removeCallbacks(tick);
        show("");
    }

    private long currentPosition() {
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.getCurrentPosition();
            }
            if (exoPlayer != null) {
                return exoPlayer.getCurrentPosition();
            }
        } catch (IllegalStateException e) {
            // The MediaPlayer was released by a stream reload; the next setPlayer brings the new one.
        }
        return -1;
    }

    private void showCueAt(long position) {
        String text = "";
        for (Cue cue : cues) {
            if (position >= cue.start && position < cue.end) {
                text = cue.text;
                break;
            }
        }
        show(text);
    }

    private void show(String text) {
        if (!text.equals(shown)) {
            shown = text;
            setText(text);
        }
    }

    /** SRT blocks: an index line, "00:00:01,000 --> 00:00:03,000", then the text lines. */
    static ArrayList<Cue> parseSrt(String srt) {
        ArrayList<Cue> result = new ArrayList<Cue>();
        String[] lines = srt.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].contains("-->")) {
                continue;
            }
            String[] times = lines[i].split("-->");
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
                i++;
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(lines[i].trim());
            }
            try {
                result.add(new Cue(parseTime(times[0]), parseTime(times[1].trim().split("\\s+")[0]), text.toString()));
            } catch (RuntimeException e) {
                // A malformed timing line drops that cue only.
            }
        }
        return result;
    }

    private static long parseTime(String time) {
        String[] p = time.trim().split("[:,.]");
        return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000 + Long.parseLong(p[3]);
    }

    static class Cue {
        final long start, end;
        final String text;

        Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}
