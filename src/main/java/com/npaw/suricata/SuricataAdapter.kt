/*
 * Reports playback of a VideoPlayerView to the analytics PlayerAdapter by installing its own
 * player callbacks, which turn buffering, completion, seek and error events into fire* calls and
 * then forward each event to a matching caller-set listener. A polling timer, started by
 * fireStart, watches the playhead and fires join once playback moves past the first sampled
 * position. Resource and codec values are read by reflection from private fields of the player and
 * cached until reset. fireStart with forceInit calls reset before starting. unregisterListeners
 * stops the timer and hands the player back to the caller's listeners.
 */
package com.npaw.suricata

import android.media.MediaPlayer
import android.net.Uri

import com.kaonmedia.orange.es.stb.VideoPlayerView
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.StringUtil
import com.npaw.core.util.Timer
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log

class SuricataAdapter (player: VideoPlayerView?):
    PlayerAdapter<VideoPlayerView>(player) {

    // Player listeners
    var onInfoListener: VideoPlayerView.OnInfoListener? = null
    var onErrorListener: VideoPlayerView.OnErrorListener? = null
    var onSeekListener: VideoPlayerView.OnSeekCompleteListener? = null
    var onPreparedListener: VideoPlayerView.OnPreparedListener? = null
    var onCompletionListener: VideoPlayerView.OnCompletionListener? = null
    /**
     * When true, buffering start also fires start and buffering end also fires join.
     */
    var autoStart = true

    /**
     * First playhead sampled by the join timer; null until that sample and cleared on every timer
     * restart.
     */
    private var startPlayhead: Double? = null
    private var joinTimer: Timer? = null
    /**
     * Returned unchanged by isLive; nothing in this class detects live content from the player.
     */
    var live = false

    /**
     * Cached reflection results; only non-null values are cached, so a null result is retried on
     * the next call.
     */
    private var lastResource: String? = null
    private var lastVideoCodec: String? = null
    private var lastAudioCodec: String? = null
    init {
        // Runs at construction, so callbacks are in place before any playback; with a null player
        // nothing is attached.
        registerListeners()
    }

    override fun fireStart(params: Map<String, String>?, forceInit: Boolean?) {
        // Clears the cached resource and codecs so a new view reads fresh values.
        reset()
        super.fireStart(params, forceInit)
    }

    private fun startJoinTimer() {
        // Destroys any earlier timer so two pollers never run at once.
        joinTimer?.destroy()
        startPlayhead = null
        joinTimer = Timer(object: Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                onJoin()
            }
            fun onJoin() {
                val isAdBreakStarted = videoAdapter?.flagsState?.isAdBreakStarted
                // While an ad break is running, the timer takes no sample and the baseline is not
                // set.
                if (isAdBreakStarted == true) return
                
                // The first tick only records a baseline. Join needs a later sample that is
                // strictly greater, e.g. 12.0, then 12.0, then 12.04 joins on the third tick. A
                // null playhead leaves the baseline null, so the next tick retries.
                if (startPlayhead == null) {
                    startPlayhead = playhead
                    return
                }
                
                startPlayhead?.let { start ->
                    playhead?.let {
                        if (it > start) {
                            joinAndStopTimer()
                        }
                    }
                }
            }
        },20)

        joinTimer?.start()
    }

    private fun joinAndStopTimer() {
        // The timer stops in both branches. Join fires only when the view is started and not yet
        // joined, so a join already sent by buffering end just stops the poller.
        if (flags.isStarted.get() && !flags.isJoined.get()) {
            fireJoin()
            Log.analytics.debug("Detected join time at playhead: $playhead")
            joinTimer?.stop()
        } else {
            joinTimer?.stop()
        }
    }

    override fun fireStart(params: Map<String, String>?) {
        super.fireStart(params)
        // The timer is created after super.fireStart, so its ticks see the start flag already set.
        startJoinTimer()
    }

    override fun isLive(): Boolean {
        return live
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.setOnInfoListener { view, what ->
            onInfoListener?.onInfo(view, what)

            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    fireBufferBegin()

                    // Buffering start is treated as the start of a view when autoStart is on.
                    if (autoStart) {
                        fireStart()
                    }
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    fireBufferEnd()

                    if (autoStart) {
                        fireJoin()
                    }
                }
                else ->  Unit

            }
            Log.analytics.debug("onInfoListener $what")
        }

        player?.setOnPreparedListener {
            Log.analytics.debug("onPreparedListener")
            onPreparedListener?.onPrepared()
        }

        player?.setOnCompletionListener {
            fireStop()
            Log.analytics.debug("onCompletionListener")
            onCompletionListener?.onCompletion()
        }

        player?.setOnSeekCompleteListener {
            // A seek that completes while paused resumes the view and opens a seek first, so the
            // fireSeekEnd below has a seek to close.
            if (flagsState.isPaused) {
                fireResume()
                fireSeekBegin()
            }
            fireSeekEnd()
            Log.analytics.debug("onSeekListener")
            onSeekListener?.onSeekComplete(it)
        }

        player?.setOnErrorListener { what, extra ->
            fireError(what, extra)
            Log.analytics.debug("onErrorListener: $what y $extra")
            onErrorListener?.onError(what, extra)
        }
    }

    override fun unregisterListeners() {
        // The timer is torn down first so it cannot fire join after detaching.
        joinTimer?.destroy()
        joinTimer = null
        // Reattaches each caller listener, or null, straight to the player, so it keeps getting
        // callbacks once the adapter is detached.
        player?.setOnPreparedListener(onPreparedListener)
        player?.setOnInfoListener(onInfoListener)
        player?.setOnCompletionListener(onCompletionListener)
        player?.setOnSeekCompleteListener(onSeekListener)
        player?.setOnErrorListener(onErrorListener)

        super.unregisterListeners()
    }

    override fun getResource(): String? {
        if (lastResource != null) {
            return lastResource
        }
        
        try {
            // With no player, null is returned without touching the cache.
            val playerView = player ?: return null
            
            val suricataPlayerClass = playerView.javaClass
            
            // The player keeps its content Uri in an obfuscated private field
            val resourceField = suricataPlayerClass.getDeclaredField("g").apply { isAccessible = true }
            // A field value that is not a Uri gives null, which is not cached.
            lastResource = (resourceField.get(playerView) as? Uri)?.toString()
        } catch (e: Exception) {
            Log.analytics.verbose("Failed to get resource err: $e")
        }
        
        return lastResource
    }

    override fun getVideoCodec(): String? {
        if (lastVideoCodec != null) {
            return lastVideoCodec
        }
        
        try {
            val playerView = player ?: return null
            
            // Codec info lives in an obfuscated XrayService.b instance held by the player
            val suricataPlayerClass = playerView.javaClass
            val infoManagerField = suricataPlayerClass.getDeclaredField("R")
            infoManagerField.isAccessible = true
            // The codec getters read the same private field and check its class before reading
            // codec strings from it.
            val infoManager = infoManagerField.get(playerView)

            val xrayServiceBClass = Class.forName("com.kaonmedia.orange.es.stb.xray.XrayService\$b")

            // If the held object is not of the expected class, the codec stays null and is looked
            // up again on the next call.
            if (xrayServiceBClass.isInstance(infoManager)) {
                val videoCodecField = xrayServiceBClass.getDeclaredField("c")
                videoCodecField.isAccessible = true
                lastVideoCodec = videoCodecField.get(infoManager) as? String
            } else {
                Log.analytics.verbose("rInstance is not an instance of XrayService.b")
            }
        } catch (e: Exception) {
            Log.analytics.verbose("Failed to get video codec err: $e")
        }
        
        return lastVideoCodec
    }

    override fun getAudioCodec(): String? {
        if (lastAudioCodec != null) {
            return lastAudioCodec
        }
        
        try {
            val playerView = player ?: return null
            
            val suricataPlayerClass = playerView.javaClass
            val infoManagerField = suricataPlayerClass.getDeclaredField("R")
            infoManagerField.isAccessible = true
            val infoManager = infoManagerField.get(playerView)

            val xrayServiceBClass = Class.forName("com.kaonmedia.orange.es.stb.xray.XrayService\$b")

            if (xrayServiceBClass.isInstance(infoManager)) {
                val audioCodecField = xrayServiceBClass.getDeclaredField("f")
                audioCodecField.isAccessible = true
                lastAudioCodec = audioCodecField.get(infoManager) as? String
            } else {
                Log.analytics.verbose("rInstance is not an instance of XrayService.b")
            }
        } catch (e: Exception) {
            Log.analytics.verbose("Failed to get audio codec err: $e")
        }
        
        return lastAudioCodec
    }

    fun reset() {
        lastResource = null
        lastVideoCodec = null
        lastAudioCodec = null
    }

    override fun getRendition(): String? {
        // Missing height, width or bitrate fall back to zero rather than null.
        return StringUtil.rendition(player?.height?.toLong() ?: 0,
            player?.width?.toLong() ?: 0,
            bitrate?.toDouble() ?: 0.0
        )
    }

    override fun getBitrate(): Long? {
        // The player's text parameter is parsed as a long, e.g. "2500000" gives 2500000. An empty
        // or missing value gives null.
        val bitrateString = player?.getParameter("V_CURRENT_BITRATE")
        bitrateString?.takeIf { it.isNotEmpty() }?.let {
            return it.toLong()
        }
        return null
    }

    override fun getPlayerName(): String? {
        return "Suricata"
    }

    override fun getDuration(): Double? {
        val duration = player?.duration ?: return null
        // The player duration in milliseconds becomes seconds, e.g. 90500 gives 90.5. A zero or
        // negative result gives null.
        val durationDouble = duration.div(1000.0)
        return if(durationDouble > 0) {
            durationDouble
        } else null
    }

    override fun getPlayhead(): Double? {
        // The position is read through TaskUtil.runSyncIn with the player's handler and converted
        // from milliseconds to seconds.
        return TaskUtil.runSyncIn(player?.handler) {
            player?.currentPosition?.div(1000.0)
        }
    }

    override fun getPlayRate(): Double? {
        // The superclass value is used only when the player or its rate is null.
        return player?.rate?.toDouble() ?: super.getPlayRate()
    }

    override fun getPlayerVersion(): String? {
        // The version reported is the player name.
        return playerName
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }
}
