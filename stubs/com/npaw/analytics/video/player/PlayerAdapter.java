// Stand-in for the analytics SDK's PlayerAdapter base class (the SDK can't be had here): a content adapter
// (its own video adapter) tracking one view; each event it reports, with its values, is kept in order in
// `events` and printed as a line.
package com.npaw.analytics.video.player;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerAdapter<T> {
    public static class Flags {
        public final AtomicBoolean isStarted = new AtomicBoolean(), isJoined = new AtomicBoolean();
    }

    public static class FlagsState {
        public volatile boolean isPaused, isAdBreakStarted;
    }

    public final List<String> events = new CopyOnWriteArrayList<>();
    private final T player;
    private final Flags flags = new Flags();
    private final FlagsState flagsState = new FlagsState();
    private boolean seeking;

    public PlayerAdapter(T player) { this.player = player; }

    public T getPlayer() { return player; }
    public Flags getFlags() { return flags; }
    public FlagsState getFlagsState() { return flagsState; }
    public PlayerAdapter<?> getVideoAdapter() { return this; }
    public void registerListeners() {}
    public void unregisterListeners() {}

    public void fireStart() { fireStart(null); }
    public void fireStart(Map<String, String> params) { fireStart(params, false); }
    public void fireStart(Map<String, String> params, Boolean forceInit) {
        if (flags.isStarted.getAndSet(true)) return;
        report("start", "resource", getResource(), "videoCodec", getVideoCodec(), "audioCodec", getAudioCodec(),
                "rendition", getRendition(), "bitrate", getBitrate(), "duration", getDuration(), "live", isLive(),
                "playerName", getPlayerName(), "playerVersion", getPlayerVersion(),
                "adapterVersion", getAdapterVersion(), "playRate", getPlayRate());
    }

    public void fireJoin() {
        if (flags.isStarted.get() && !flags.isJoined.getAndSet(true)) report("join", "playhead", getPlayhead());
    }

    public void firePause() {
        if (!flags.isStarted.get() || flagsState.isPaused) return;
        flagsState.isPaused = true;
        report("pause");
    }

    public void fireResume() {
        if (flagsState.isPaused) report("resume");
        flagsState.isPaused = false;
    }

    public void fireSeekBegin() { seeking = true; report("seekBegin"); }

    public void fireSeekEnd() {
        if (seeking) report("seekEnd");
        seeking = false;
    }

    public void fireBufferBegin() { report("bufferBegin"); }
    public void fireBufferEnd() { report("bufferEnd"); }
    public void fireError(int what, int extra) { report("error", "what", what, "extra", extra); }

    public void fireStop() {
        if (!flags.isStarted.getAndSet(false)) return;
        flags.isJoined.set(false);
        flagsState.isPaused = seeking = false;
        report("stop");
    }

    public boolean isLive() { return false; }
    public String getResource() { return null; }
    public String getVideoCodec() { return null; }
    public String getAudioCodec() { return null; }
    public String getRendition() { return null; }
    public Long getBitrate() { return null; }
    public String getPlayerName() { return null; }
    public Double getDuration() { return null; }
    public Double getPlayhead() { return null; }
    public Double getPlayRate() { return 1.0; }
    public String getPlayerVersion() { return null; }
    public String getAdapterVersion() { return null; }

    /**
     * In this stub each event is only added to events as text and printed, unlike the SDK, whose
     * adapter passes its events on to be sent to the analytics service.
     */
    private void report(String event, Object... values) {
        StringBuilder line = new StringBuilder(event);
        for (int i = 0; i < values.length; i += 2) line.append(' ').append(values[i]).append('=').append(values[i + 1]);
        events.add(line.toString());
        System.out.println("SDK " + line);
    }
}
