/*
 * Holds one process-wide film render context and the argument set it was built with, and forwards
 * scenario, transition, audio and MV edits to that context. Construction runs in a fixed order.
 * First the argument set is filled from fixed output settings, audio device values and the device
 * profile. Then the context is initialized with that set, and an initial user config is pushed.
 * Because the constructor pushes that config, the one-shot applyUserConfig path is already used up
 * on any instance getInstance returns.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.renderer.android.AudioManager;
import cn.galvivo.renderer.android.VideoCapabilitiesHelper;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.DeviceProfileUtil;

public class FilmRenderManager {
    /**
     * Created lazily by getInstance under a double-checked lock; release only drops this
     * reference, so the next getInstance builds a new context and argument set.
     */
    private static FilmRenderManager instance;

    private FilmRenderContext renderContext;
    private ArgumentSet argumentSet;

    /**
     * Set by both user-config methods and therefore already true once the constructor has
     * finished.
     */
    public boolean configApplied = false;

    private FilmRenderManager() {
        initRenderContext();
    }

    public static FilmRenderManager getInstance() {
        if (instance == null) {
            synchronized (FilmRenderManager.class) {
                if (instance == null) {
                    instance = new FilmRenderManager();
                }
            }
        }
        return instance;
    }

    public void release() {
        instance = null;
    }

    public FilmRenderContext getRenderContext() {
        return renderContext;
    }

    public ArgumentSet getArgumentSet() {
        return argumentSet;
    }


    private void initRenderContext() {
        renderContext = new FilmRenderContext();
        initArguments();
        // initArguments must run first: argumentSet is still null before it, so init would
        // otherwise receive no arguments.
        renderContext.init(argumentSet);

        // 初始用户配置
        JsonValue jsonValue = new JsonValue();
        jsonValue.init();

        JsonValue sData1 = new JsonValue();
        sData1.init();

        JsonValue sData2 = new JsonValue();
        sData2.init();

        JsonValue sData3 = new JsonValue();
        sData3.init();

        jsonValue.set("scenarios", sData1);
        jsonValue.set("scenarios", sData2);
        jsonValue.set("scenarios", sData3);

        applyUserConfig(jsonValue);
    }

    private void initArguments() {
        argumentSet = new ArgumentSet().init();
        argumentSet.setDecodeDevice(1);
        argumentSet.setEncodeDevice(0);
        // Output defaults are 852x480 frames at 800000 bits per second, encoded with the
        // "veryfast" preset on 4 threads.
        argumentSet.setBitrate(800000);
        argumentSet.setEncodePreset("veryfast");
        argumentSet.setEncodeThread(4);
        argumentSet.setHeight(480);
        argumentSet.setWidth(852);

        // Must run before the two AudioManager getters below so the sample rate and buffer size
        // come from this device's reading.
        AudioManager.getInstance().readOptimalSampleRateAndBufSize(MyApplication.getContext());
        argumentSet.setAudioSampleRate(AudioManager.getInstance().getSampleRate());
        argumentSet.setAudioPreviewBufferSize(AudioManager.getInstance().getBufSize());

        argumentSet.setVideoEncodeProfile("Main");
        argumentSet.setVideoEncodeLevel("3");

        // decode backend
        DeviceProfileUtil.DeviceProfile profile = DeviceProfileUtil.getEncodeProfile();
        // Each backend string selects device 1 when it equals "gpu" and 0 otherwise, a null field
        // included; the background decoder follows encodeBackend, the foreground decoder
        // decodeBackend and the user video decoder renderBackend.
        if ("gpu".equals(profile.encodeBackend)){
            argumentSet.setBackgroundVideoDecodeDevice(1);
        }else{
            argumentSet.setBackgroundVideoDecodeDevice(0);
        }
        if ("gpu".equals(profile.decodeBackend)){
            argumentSet.setForegroundVideoDecodeDevice(1);
        }else{
            argumentSet.setForegroundVideoDecodeDevice(0);
        }
        if ("gpu".equals(profile.renderBackend)){
            argumentSet.setUserVideoDecodeDevice(1);
        }else{
            argumentSet.setUserVideoDecodeDevice(0);
        }

        // check video capabilities
        if (!VideoCapabilitiesHelper.getInstance().isSizeSupported(1080,1920)){
            // Overrides the profile: when a 1080x1920 size is unsupported, user videos decode on
            // device 0 even if renderBackend is "gpu".
            argumentSet.setUserVideoDecodeDevice(0);
        }

        argumentSet.setAudioEncodeInputSize(4096);
        argumentSet.setAudioDir(AppConfig.rootDir);
        argumentSet.setResDir(AppConfig.rootDir);
        argumentSet.setWorkDir(AppConfig.rootDir);
    }

    /**
     * Applies a config at most once per instance and skips when there is no context; outside
     * callers therefore get no effect here, while updateUserConfig always forwards.
     */
    public void applyUserConfig(JsonValue json){
        if(renderContext == null || configApplied){
            return;
        }
        configApplied = true;
        renderContext.updateUserConfig(json);

    }

    public void updateUserConfig(JsonValue json){
        if(renderContext == null){
            return;
        }
        configApplied = true;
        renderContext.updateUserConfig(json);
    }

    /**
     * This and the following methods forward unchanged to the render context; index meaning and
     * range checks are those of FilmRenderContext.
     */
    public void addScenario(JsonValue scenarioJson){
        renderContext.addScenario(scenarioJson);
    }

    public void insertScenario(JsonValue scenarioJson, int index){
        renderContext.insertScenario(scenarioJson, index);
    }

    public void removeScenario(int index){
        renderContext.removeScenario(index);
    }

    public void updateUserData(JsonValue userData, int index){
        renderContext.updateUserData(userData, index);
    }

    public void updateConf(JsonValue json, int index){
        renderContext.updateConf(json, index);
    }

    public void updateAudioConfig(JsonValue json){
        renderContext.updateAudioConfig(json);
    }

    public void updateMvConfig(JsonValue json){
        renderContext.updateMvConfig(json);
    }

    public void clearMvConfig(){
        renderContext.clearMvConfig();
    }

    public void updateTransition(JsonValue json, int index){
        renderContext.updateTransition(json,index);
    }

    public void clearTransition(int index){
        renderContext.clearTranstion(index);
    }

    public void resetOrder(int[] order){
        renderContext.resetOrder(order);
    }
}
