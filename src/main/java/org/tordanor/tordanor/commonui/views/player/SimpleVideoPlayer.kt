/*
 * Plays a raw-resource video inside a media3 PlayerView and ties the ExoPlayer's lifetime to a
 * host lifecycle. setup stores the configs and registers the view as an observer. onStart builds
 * the player, and onStop releases it after saving the item index and position, so a restart can
 * seek back to them when the config allows it. The video source and any audio sources are merged
 * so they play together, and each source can be clipped to a time range. External listeners are
 * kept in a set so they can be reattached each time a player is rebuilt.
 */
package org.tordanor.tordanor.commonui.views.player

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import Hl.Logger
import Jf.MediaConfig
import kotlin.math.max

class SimpleVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerView(context, attrs, defStyleAttr), DefaultLifecycleObserver {

    /**
     * Reports 0 when no player exists, for example while the host is stopped.
     */
    val currentPosition: Long
        get() = player?.currentPosition ?: 0L

    private var savedPosition: Long = 0L
    private var savedWindowIndex: Int = -1

    private var videoConfig: VideoConfig = VideoConfig.NONE
    private var audioConfigs: List<AudioConfig> = emptyList()
    private var player: ExoPlayer? = null

    /**
     * Outlives each ExoPlayer, so listeners added once are attached again to every new player in
     * initPlayer.
     */
    private val listeners = mutableSetOf<Player.Listener>()

    private class SourceWrapper(val dataSource: DataSource, val uri: Uri?)

    private fun createDataSourceWrapper(config: PhotoView): SourceWrapper {
        val uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.packageName)
            .path(config.rawResId.toString())
            .build()
        val dataSpec = DataSpec(uri)
        val dataSource = RawResourceDataSource(context)
        // Opened here because RawResourceDataSource reports its uri only after open, then closed so
        // that the loader's own open is the only one.
        dataSource.open(dataSpec)
        return SourceWrapper(dataSource, dataSource.uri).also { dataSource.close() }
    }

    private fun createMediaSource(config: PhotoView): MediaSource {
        val wrapper = createDataSourceWrapper(config)
        // The factory hands back the same opened-then-closed data source instance on every
        // request.
        val factory = DataSource.Factory { wrapper.dataSource }
        return ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.Builder().setUri(wrapper.uri).build())
    }

    private fun buildMediaSource(videoConfig: VideoConfig, audioConfigs: List<AudioConfig>): MediaSource {

        // Merging one source would add nothing, so a video with no audio configs is returned
        // directly.
        if (audioConfigs.isEmpty()) {
            return videoConfig.toMediaSource()
        }

        val sources = mutableListOf<MediaSource>()

        sources.add(videoConfig.toMediaSource())

        audioConfigs.forEach {
            sources.add(it.toMediaSource())
        }

        // Sources play in parallel: one video and two audio configs give a MergingMediaSource of
        // three.
        return MergingMediaSource(*sources.toTypedArray())
    }

    private fun initPlayer() {
        // The null check makes repeated calls a no-op. This matters because setup and onStart can
        // both reach this method for the same start.
        if (player == null && videoConfig != VideoConfig.NONE) {
            Logger.status("VideoPlayer init")
            val player = ExoPlayer.Builder(context, DefaultMediaSourceFactory(context)).build()
            setPlayer(player)
            player.playWhenReady = videoConfig.playWhenReady

            player.volume = videoConfig.volume

            player.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    // The view stays transparent until the first frame is drawn; releasePlayer
                    // always leaves alpha at 0.
                    this@SimpleVideoPlayer.alpha = 1f
                }

                override fun onPlayerError(error: PlaybackException) {
                    Logger.error(error, "Error playing video")
                }
            })

            listeners.forEach {
                player.addListener(it)
            }

            // Restore playing state if possible
            val haveStartPosition = (savedWindowIndex != C.INDEX_UNSET) && videoConfig.isRestoreState
            // The seek happens before setMediaSource, and passing resetPosition = false below
            // keeps that saved index and position.
            if (haveStartPosition) {

                player.seekTo(savedWindowIndex, savedPosition)
            } else {
                this.alpha = 0f
            }

            player.setMediaSource(buildMediaSource(videoConfig, audioConfigs), !haveStartPosition)

            player.prepare()

            this.player = player
        }
    }

    private fun releasePlayer() {
        getPlayer()?.let { player ->
            Logger.status("VideoPlayer release")
            savedWindowIndex = player.currentMediaItemIndex
            // Clamps a negative position to 0 so the later seekTo never gets a negative value.
            savedPosition = max(0L, player.currentPosition)
            player.release()
        }

        this.setPlayer(null)

        this.player = null

        this.alpha = 0f
    }

    fun getSimpleExoPlayer(): ExoPlayer? {
        return player
    }

    fun setSimpleExoPlayer(exoPlayer: ExoPlayer?) {
        player = exoPlayer
    }

    private fun MediaConfig.toMediaSource(): MediaSource {
        return when (this) {
            is PhotoView -> {
                val photoSource = createMediaSource(this)
                // Clipping applies only when both bounds are set; a ClipConfig with either bound
                // null plays whole.
                if (this is ClipConfig) {
                    val timeStart = this.startPositionUs
                    val timeEnd = this.endPositionUs
                    return if (timeStart != null && timeEnd != null) {
                        ClippingMediaSource(photoSource, timeStart, timeEnd)
                    } else {
                        photoSource
                    }
                } else {
                    photoSource
                }
            }

            else -> error("Not supported")
        }
    }

    fun addListener(listener: Player.Listener) {
        // Set.add returns false for a duplicate, so the same listener is never attached twice to
        // the current player.
        val result = listeners.add(listener)
        if (result) {
            player?.addListener(listener)
        }
    }

    fun setup(lifecycleOwner: LifecycleOwner, videoConfig: VideoConfig, vararg audioConfig: AudioConfig) {
        releasePlayer()
        // Clears the saved state so that a new config starts from the beginning instead of seeking
        // to the old position.
        savedWindowIndex = C.INDEX_UNSET
        savedPosition = 0L
        this.videoConfig = videoConfig
        this.audioConfigs = audioConfig.toList()


        // When the owner is already started, LifecycleRegistry replays onCreate and onStart to the
        // new observer, so initPlayer may already have run; the call below is then a no-op.
        lifecycleOwner.lifecycle.addObserver(this)

        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            initPlayer()
        }
    }

    fun removeListener(listener: Player.Listener) {
        val result = listeners.remove(listener)
        if (result) {
            player?.removeListener(listener)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The observer is removed before release, so no later lifecycle event can rebuild the
        // player for a destroyed owner.
        owner.lifecycle.removeObserver(this)
        releasePlayer()
        // Clearing the set means a reused view starts with no listeners, and listeners must be
        // added again after setup.
        listeners.clear()
    }

    override fun onStart(owner: LifecycleOwner) {
        initPlayer()
    }

    override fun onStop(owner: LifecycleOwner) {
        releasePlayer()
    }
}
