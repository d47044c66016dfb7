package cn.galvivo.modules.story.manager

import cn.galvivo.application.MyApplication
import cn.galvivo.consts.AppConfig
import cn.galvivo.renderer.android.AudioManager
import cn.galvivo.renderer.android.VideoCapabilitiesHelper
import cn.galvivo.renderer.library.json.JsonValue
import cn.galvivo.renderer.renderer.argument.ArgumentSet
import cn.galvivo.renderer.renderer.story.StoryRenderContext
import cn.galvivo.util.DeviceProfileUtil

/**
 * Singleton holder for the global [StoryRenderContext] and [ArgumentSet].
 *
 * Call [init] to initialise the two objects.
 */
enum class StoryRenderContextManager {
    /**
     * The single enum constant gives one process-wide holder.
     */
    INS;

    private var mStoryRenderContext: StoryRenderContext? = null
    private var mArgumentSet: ArgumentSet? = null

    /**
     * Create and initialise the render context and its argument set.
     */
    fun init() {
        // Calling init again replaces both the context and the argument set.
        mStoryRenderContext = StoryRenderContext()
        // The argument set must be fully populated before it is passed to the context's init.
        initArgumentSet()
        mStoryRenderContext?.init(mArgumentSet)
    }

    /**
     * Populate the [ArgumentSet] with device-tuned defaults.
     */
    private fun initArgumentSet() {
        mArgumentSet = ArgumentSet().init()

        mArgumentSet?.setDecodeDevice(1)
        mArgumentSet?.setEncodeDevice(0)

        mArgumentSet?.setBitrate(1000000)       // 1 Mbps
        mArgumentSet?.setEncodePreset("veryfast")
        mArgumentSet?.setEncodeThread(4)
        // The output is portrait: 720 wide by 1280 high.
        mArgumentSet?.setHeight(1280)
        mArgumentSet?.setWidth(720)

        // Audio input/output settings
        AudioManager.getInstance().readOptimalSampleRateAndBufSize(MyApplication.getContext())
        mArgumentSet?.setAudioSampleRate(AudioManager.getInstance().sampleRate)
        mArgumentSet?.setAudioPreviewBufferSize(AudioManager.getInstance().bufSize)

        mArgumentSet?.setVideoEncodeProfile("Main")
        mArgumentSet?.setVideoEncodeLevel("3")

        // Device-adaptive settings from DeviceProfileUtil
        val deviceProfile = DeviceProfileUtil.getEncodeProfile()

        // Any backend value other than "gpu" selects device 0. The encode backend drives
        // background decode, decode drives foreground decode, and render drives user video decode.
        if ("gpu" == deviceProfile.encodeBackend) {
            mArgumentSet?.setBackgroundVideoDecodeDevice(1)
        } else {
            mArgumentSet?.setBackgroundVideoDecodeDevice(0)
        }
        if ("gpu" == deviceProfile.decodeBackend) {
            mArgumentSet?.setForegroundVideoDecodeDevice(1)
        } else {
            mArgumentSet?.setForegroundVideoDecodeDevice(0)
        }

        if ("gpu" == deviceProfile.renderBackend) {
            mArgumentSet?.setUserVideoDecodeDevice(1)
        } else {
            mArgumentSet?.setUserVideoDecodeDevice(0)
        }

        // Fall back to decode device 0 for user videos when 1080x1920 is not supported
        if (!VideoCapabilitiesHelper.getInstance().isSizeSupported(1080, 1920)) {
            mArgumentSet?.setUserVideoDecodeDevice(0)
        }

        // Audio encoder input size
        mArgumentSet?.setAudioEncodeInputSize(4096)

        // Directory paths
        mArgumentSet?.setAudioDir(AppConfig.rootDir)
        mArgumentSet?.setResDir(AppConfig.rootDir)
        mArgumentSet?.setWorkDir(AppConfig.rootDir)
    }

    /**
     * Release the render context and argument set.
     */
    fun destroy() {
        // This only drops the references. The getters return null until init runs again.
        mStoryRenderContext = null
        mArgumentSet = null
    }

    /**
     * Returns the global [StoryRenderContext] (null if [init] was not called).
     */
    fun getRenderContext(): StoryRenderContext? {
        return mStoryRenderContext
    }

    /**
     * Returns the global [ArgumentSet] (null if [init] was not called).
     */
    fun getArgumentSet(): ArgumentSet? {
        return mArgumentSet
    }

    /**
     * Forward user-config changes to the render context.
     */
    fun updateUserConfig(jsonValue: JsonValue) {
        mStoryRenderContext?.updateUserConfig(jsonValue)
    }
}
