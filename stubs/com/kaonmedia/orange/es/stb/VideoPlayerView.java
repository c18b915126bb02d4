// Stand-in for the set-top box's player view (a device, not rebuilt here): a host sets the values it
// reports and fires whichever listener is set. The content Uri and the info object keep the player's
// field names, g and R.
package com.kaonmedia.orange.es.stb;

import android.net.Uri;
import android.os.Handler;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerView {
    public interface OnInfoListener { void onInfo(VideoPlayerView view, int what); }
    public interface OnErrorListener { void onError(int what, int extra); }
    public interface OnSeekCompleteListener { void onSeekComplete(VideoPlayerView view); }
    public interface OnPreparedListener { void onPrepared(); }
    public interface OnCompletionListener { void onCompletion(); }

    private Uri g;
    private Object R;
    /** Duration and current position are in milliseconds. */
    public int width, height, duration;
    private volatile int currentPosition;
    public float rate = 1f;
    public Handler handler;
    public final Map<String, String> parameters = new HashMap<>();
    private OnInfoListener info;
    private OnErrorListener error;
    private OnSeekCompleteListener seek;
    private OnPreparedListener prepared;
    private OnCompletionListener completion;

    public void setVideoURI(Uri uri) { g = uri; }
    public void setInfo(Object info) { R = info; }
    public void setCurrentPosition(int currentPosition) { this.currentPosition = currentPosition; }
    public int getCurrentPosition() { return currentPosition; }
    public String getParameter(String key) { return parameters.get(key); }

    public void setOnInfoListener(OnInfoListener listener) { info = listener; }
    public void setOnErrorListener(OnErrorListener listener) { error = listener; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { seek = listener; }
    public void setOnPreparedListener(OnPreparedListener listener) { prepared = listener; }
    public void setOnCompletionListener(OnCompletionListener listener) { completion = listener; }

    public void info(int what) { if (info != null) info.onInfo(this, what); }
    public void error(int what, int extra) { if (error != null) error.onError(what, extra); }
    public void seekComplete() { if (seek != null) seek.onSeekComplete(this); }
    public void prepared() { if (prepared != null) prepared.onPrepared(); }
    public void complete() { if (completion != null) completion.onCompletion(); }
}
