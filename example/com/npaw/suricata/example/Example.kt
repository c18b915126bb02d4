/*
 * Drives one short playback through a VideoPlayerView with a SuricataAdapter attached: prepared,
 * buffering start, a moving playhead until a join is reported, then buffering end, pause, seek,
 * error and completion, with host listeners that only print.
 */
package com.npaw.suricata.example

import android.media.MediaPlayer
import android.net.Uri

import com.kaonmedia.orange.es.stb.VideoPlayerView
import com.kaonmedia.orange.es.stb.xray.XrayService
import com.npaw.suricata.SuricataAdapter

/** Plays the host app's part in a short playback. The first argument, where given, is the content Uri. */
fun main(args: Array<String>) {
    val player = VideoPlayerView().apply {
        setVideoURI(Uri.parse(args.firstOrNull() ?: "http://localhost/vod/movie.m3u8"))
        setInfo(XrayService.b("avc1.640028", "mp4a.40.2"))
        width = 1280
        height = 720
        parameters["V_CURRENT_BITRATE"] = "2500000"
        duration = 90500
    }
    // Host listeners are set on the adapter, not on the player; the tests show the adapter still
    // calls them and sets them back on the player in unregisterListeners.
    val adapter = SuricataAdapter(player).apply {
        onPreparedListener = VideoPlayerView.OnPreparedListener { println("host: prepared") }
        onInfoListener = VideoPlayerView.OnInfoListener { _, what -> println("host: info $what") }
        onSeekListener = VideoPlayerView.OnSeekCompleteListener { println("host: seek complete") }
        onErrorListener = VideoPlayerView.OnErrorListener { what, extra -> println("host: error $what $extra") }
        onCompletionListener = VideoPlayerView.OnCompletionListener { println("host: completion") }
    }

    player.prepared()
    player.info(MediaPlayer.MEDIA_INFO_BUFFERING_START)
    // At most 100 steps of 50 ms, about 5 s, with the playhead 100 ms further on each step,
    // stopping as soon as a join event is recorded.
    for (step in 1..100) {
        if (adapter.events.any { it.startsWith("join") }) break
        player.currentPosition = step * 100
        Thread.sleep(50)
    }
    player.info(MediaPlayer.MEDIA_INFO_BUFFERING_END)
    adapter.firePause()
    player.seekComplete()
    player.error(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
    player.complete()
    adapter.unregisterListeners()
}
