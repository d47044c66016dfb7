/*
 * Starts the native renderer: loads the video-renderer library, then registers the listed modules,
 * the Android and library modules before the album, argument, core, film and story modules.
 */
package cn.galvivo.renderer;

import cn.galvivo.renderer.android.AndroidModule;
import cn.galvivo.renderer.library.ecgl.ECGLModule;
import cn.galvivo.renderer.library.glkit.GLKitModule;
import cn.galvivo.renderer.library.graphics.GraphicsModule;
import cn.galvivo.renderer.library.json.JsonModule;
import cn.galvivo.renderer.library.math.MathModule;
import cn.galvivo.renderer.library.ucontext.UContextModule;
import cn.galvivo.renderer.library.video.VideoModule;
import cn.galvivo.renderer.renderer.album.AlbumModule;
import cn.galvivo.renderer.renderer.argument.ArgumentModule;
import cn.galvivo.renderer.renderer.core.CoreModule;
import cn.galvivo.renderer.renderer.film.FilmModule;
import cn.galvivo.renderer.renderer.story.StoryModule;
import cn.galvivo.stub.renderer.NativeRenderer;

public class Renderer {
    private static boolean boot =false;
    /**
     * Synchronized, so concurrent callers wait and only one of them does the work.
     */
    public static synchronized  void setup() {

        if(boot) return;

        // libvideo-renderer.so is absent; its stand-in takes the load (stubs/cn/galvivo/stub/renderer).
        NativeRenderer.loadLibrary("video-renderer");

        AndroidModule.register();
        ECGLModule.register();
        GLKitModule.register();
        GraphicsModule.register();
        JsonModule.register();
        MathModule.register();
        UContextModule.register();
        VideoModule.register();

        AlbumModule.register();
        ArgumentModule.register();
        CoreModule.register();
        FilmModule.register();
        StoryModule.register();
        // Set only after every step has succeeded, so an exception while loading or registering
        // leaves boot false and the next call repeats the whole sequence.
        boot=true;
    }

}
