package cn.galvivo.modules.story.ui.views

import android.content.Context
import android.util.AttributeSet
import cn.galvivo.modules.story.manager.StoryRenderContextManager
import cn.galvivo.renderer.PreviewPlayer
import cn.galvivo.renderer.library.json.JsonValue
import cn.galvivo.util.DebugLog

/**
 * Preview player for the story (video creation) flow.
 *
 * Extends [PreviewPlayer] and implements [PreviewPlayer.Listener] to
 * orchestrate the full surface-texture lifecycle.
 *
 * If [playWhenReady] was called before the texture became available,
 * playback starts automatically once the surface is ready.
 */
class StoryPreviewPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PreviewPlayer(context, attrs, defStyleAttr), PreviewPlayer.Listener {

    private var frameRate: Double
    private var textureAvailable = false
    private var pendingPlay = false

    /** Listener receiving the surface lifecycle callbacks. */
    private lateinit var onSurfaceListener: SurfaceListener

    /**
     * The context is fetched during construction, so the manager's init should run before this
     * view is created. frameRate is taken from that context.
     */
    init {
        this.setListener(this)
        this.setRenderContext(StoryRenderContextManager.INS.getRenderContext())
        this.frameRate = renderContext.frameRate
    }

    // ----- Listener interface implementation -----

    override fun onSurfaceTextureAvailable() {
        // setSurfaceListener must be called before the surface becomes available. Otherwise this
        // lateinit access throws.
        onSurfaceListener.onSurfaceCreated()
        setupDrawThread()
        textureAvailable = true
        // pendingPlay is cleared and textureAvailable is set first, so the replayed call sets up
        // playback instead of deferring again.
        if (pendingPlay) {
            pendingPlay = false
            playWhenReady()
        }
    }

    fun setSurfaceListener(onSurfaceListener: SurfaceListener) {
        this.onSurfaceListener = onSurfaceListener
    }

    override fun onSurfaceTextureDestroyed() {
        onSurfaceListener.onSurfaceDestroyed()
        // textureAvailable is reset, so later playWhenReady calls are deferred until a new surface
        // appears. pendingPlay is left unchanged.
        destroy()
        destroyDrawThread()
        textureAvailable = false
    }

    override fun onPrepareReady() {
        // Playback begins as soon as prepare finishes, whether it was started directly or
        // deferred.
        start()
    }

    override fun willDrawFrame(frame: Int) {
        DebugLog.debugTagged("StoryPreviewPlayerView DrawFrame", " $frame")
    }

    // ----- Public API -----

    /**
     * Returns true once the underlying surface texture is available.
     */
    fun getIsTextureAvailable(): Boolean = textureAvailable

    /**
     * Update the user config on the render context.
     */
    fun updateUserConfig(jsonValue: JsonValue) {
        StoryRenderContextManager.INS.updateUserConfig(jsonValue)
    }

    /**
     * Prepare and start playback.  Safe to call before the surface
     * texture is ready -- the call will be deferred until it is.
     */
    fun playWhenReady() {
        if (!textureAvailable) {
            pendingPlay = true
            return
        }
        // Every call tears the player down and rebuilds it, so repeated calls restart playback.
        destroy()
        setup()
        prepare(0)
    }

    /**
     * Callback interface for surface lifecycle events.
     */
    interface SurfaceListener {
        fun onSurfaceCreated()
        fun onSurfaceDestroyed()
    }
}
