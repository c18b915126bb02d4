/*
 * Checks SuricataAdapter against a VideoPlayerView whose values and callbacks the tests set and
 * fire, and reads the results from the adapter's events list of name and key=value lines. The join
 * tests need real time: the adapter notices a moving playhead by reading the position again and
 * again, so play() advances it between short sleeps until a condition holds. JUnit makes a fresh
 * instance for each test, so each test gets its own player.
 */
package com.npaw.suricata

import android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END
import android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import com.kaonmedia.orange.es.stb.VideoPlayerView
import com.kaonmedia.orange.es.stb.xray.XrayService
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuricataAdapterTest {

    /**
     * Counts getCurrentPosition calls and records the calling thread, so tests can see that the
     * adapter polls the position and on which thread.
     */
    class CountingPlayer : VideoPlayerView() {
        val reads = AtomicInteger()
        @Volatile var readOn: Thread? = null

        override fun getCurrentPosition(): Int {
            reads.incrementAndGet()
            readOn = Thread.currentThread()
            return super.getCurrentPosition()
        }
    }

    /**
     * Sets the content Uri and the codec info object together, and is used again mid-view to check
     * when the adapter picks up new content.
     */
    private fun VideoPlayerView.content(uri: String, videoCodec: String, audioCodec: String) = apply {
        setVideoURI(Uri.parse(uri))
        setInfo(XrayService.b(videoCodec, audioCodec))
    }

    /**
     * The values are chosen for worked checks: 2500000 bps gives 2.5 Mbps in the rendition, 90500
     * ms gives a duration of 90.5 s, and a position of 1500 ms gives a playhead of 1.5 s.
     */
    private val player = VideoPlayerView().content("http://localhost/a.m3u8", "avc1", "mp4a").apply {
        width = 1280
        height = 720
        parameters["V_CURRENT_BITRATE"] = "2500000"
        duration = 90500
        currentPosition = 1500
        rate = 1.5f
    }

    private fun SuricataAdapter.names() = events.map { it.substringBefore(' ') }

    private fun SuricataAdapter.joins() = names().count { it == "join" }

    /** Moves the playhead by [step] every 10 ms until [done], within a generous bound. */
    private fun play(player: VideoPlayerView, step: Int = 100, done: () -> Boolean) {
        // The 10 s bound makes a missing join fail its assertion instead of hanging the test.
        val end = System.currentTimeMillis() + 10_000
        var position = 0
        while (!done() && System.currentTimeMillis() < end) {
            position += step
            player.currentPosition = position
            Thread.sleep(10)
        }
    }

    @Test
    fun bufferingStartsTheViewAndBufferingEndJoinsUnlessAutoStartIsOff() {
        val adapter = SuricataAdapter(player)
        player.info(MEDIA_INFO_BUFFERING_START)
        assertEquals(listOf("bufferBegin", "start"), adapter.names())
        player.info(MEDIA_INFO_BUFFERING_END)
        assertEquals(listOf("bufferBegin", "start", "bufferEnd", "join"), adapter.names())
        // With autoStart off, buffering starts no view, and fireJoin in PlayerAdapter reports only
        // for a started view, so no join follows.
        val manual = SuricataAdapter(VideoPlayerView()).apply { autoStart = false }
        manual.player.info(MEDIA_INFO_BUFFERING_START)
        manual.player.info(MEDIA_INFO_BUFFERING_END)
        assertEquals(listOf("bufferBegin", "bufferEnd"), manual.names())
    }

    @Test
    fun joinsOnceThePlayheadMovesInEachViewReadOnThePlayersHandler() {
        // A real looper thread lets the last assertion check that position reads run on the
        // player's handler rather than on the test thread.
        val thread = HandlerThread("player").apply { start() }
        val player = CountingPlayer().apply { handler = Handler(thread.looper) }
        val adapter = SuricataAdapter(player)
        adapter.fireStart()
        play(player, 600_000) { adapter.joins() > 0 }
        // Completion reports stop, which in PlayerAdapter clears the started and joined flags, so
        // the next fireStart opens a second view that has to join on its own.
        player.complete()
        player.currentPosition = 0
        Thread.sleep(50)
        adapter.fireStart()
        play(player) { adapter.joins() > 1 }
        assertEquals(2, adapter.joins())
        assertEquals(thread, player.readOn)
        thread.quit()
    }

    @Test
    fun pausedSeekReportsResumeAndSeekBeginThenEndErrorBothCodesAndCompletionStop() {
        val adapter = SuricataAdapter(player)
        adapter.fireStart()
        adapter.firePause()
        player.seekComplete()
        player.error(1, -1004)
        player.complete()
        // drop(1) skips the start line and its content values; the seek made while paused shows up
        // as resume before seekBegin.
        assertEquals(listOf("pause", "resume", "seekBegin", "seekEnd", "error what=1 extra=-1004", "stop"),
            adapter.events.drop(1))
    }

    @Test
    fun callerListenersAreCalledAndSetBackOnThePlayer() {
        val calls = mutableListOf<String>()
        val adapter = SuricataAdapter(player).apply {
            onPreparedListener = VideoPlayerView.OnPreparedListener { calls += "prepared" }
            onInfoListener = VideoPlayerView.OnInfoListener { _, what -> calls += "info $what" }
            onSeekListener = VideoPlayerView.OnSeekCompleteListener { calls += "seek" }
            onErrorListener = VideoPlayerView.OnErrorListener { what, extra -> calls += "error $what $extra" }
            onCompletionListener = VideoPlayerView.OnCompletionListener { calls += "completion" }
        }
        val playback = {
            player.prepared()
            player.info(MEDIA_INFO_BUFFERING_START)
            player.seekComplete()
            player.error(1, 2)
            player.complete()
        }
        val expected = listOf("prepared", "info 701", "seek", "error 1 2", "completion")
        playback()
        adapter.unregisterListeners()
        val reported = adapter.events.toList()
        // After unregisterListeners, the second playback still reaches the host listeners through
        // the player but adds no events.
        playback()
        assertEquals(expected + expected, calls)
        assertEquals(reported, adapter.events)
    }

    @Test
    fun contentInfoComesFromThePlayerAndStaysCachedUntilANewStart() {
        val adapter = SuricataAdapter(player)
        adapter.fireStart()
        // The player switches content after start, and the adapter keeps returning the values read
        // at start until a stop and a new start.
        player.content("http://localhost/b.m3u8", "hev1", "ac-3")
        assertEquals(listOf("http://localhost/a.m3u8", "avc1", "mp4a"),
            listOf(adapter.resource, adapter.videoCodec, adapter.audioCodec))
        player.complete()
        adapter.fireStart()
        assertTrue(adapter.events.last().startsWith("start resource=http://localhost/b.m3u8 videoCodec=hev1 audioCodec=ac-3"))
    }

    @Test
    fun playbackFiguresAndIdentity() {
        val adapter = SuricataAdapter(player)
        assertEquals(listOf(2500000L, "1280x720@2.5Mbps", 90.5, 1.5, 1.5),
            listOf(adapter.bitrate, adapter.rendition, adapter.duration, adapter.playhead, adapter.playRate))
        adapter.live = true
        assertTrue(adapter.isLive)
        assertEquals(listOf("Suricata", "Suricata", "7.3.9"),
            listOf(adapter.playerName, adapter.playerVersion, adapter.adapterVersion))
    }

    @Test
    fun noJoinWhileThePlayheadStaysPutOrAnAdBreakRuns() {
        val player = CountingPlayer()
        val adapter = SuricataAdapter(player)
        adapter.fireStart()
        // Step 0 keeps the playhead still; ten or more reads prove that polling ran, so the
        // missing join means something.
        play(player, 0) { player.reads.get() >= 10 || adapter.joins() > 0 }
        assertTrue(player.reads.get() >= 10)
        assertEquals(0, adapter.joins())
        // While an ad break is flagged, a playhead moving from 0 to 1900 ms must still bring no
        // join; clearing the flag lets exactly one join through.
        adapter.flagsState.isAdBreakStarted = true
        repeat(20) {
            player.currentPosition = it * 100
            Thread.sleep(10)
        }
        assertEquals(0, adapter.joins())
        adapter.flagsState.isAdBreakStarted = false
        play(player) { adapter.joins() > 0 }
        assertEquals(1, adapter.joins())
    }

    @Test
    fun harmlessMistakesGiveNulls() {
        // An info object of the wrong type, empty bitrate text and a zero duration each give null
        // instead of an exception.
        player.setInfo("not an info object")
        player.parameters["V_CURRENT_BITRATE"] = ""
        player.duration = 0
        val adapter = SuricataAdapter(player)
        assertEquals(listOf(null, null, null, null), listOf(adapter.videoCodec, adapter.audioCodec, adapter.bitrate, adapter.duration))
        // A null player gives null content and a null playhead, and a playRate of 1.0, the same
        // value PlayerAdapter returns by default.
        val empty = SuricataAdapter(null)
        assertEquals(listOf(null, null, null, 1.0), listOf(empty.resource, empty.videoCodec, empty.playhead, empty.playRate))
    }
}
