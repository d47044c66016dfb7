package cn.galvivo.modules.album_new.media;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;

/**
 * The render session of the album being made: one album render context with its argument set,
 * shared by the studio preview and the export. release() drops the session so the next album
 * starts a new one; clear() also forgets the album's picked media.
 */
public class AlbumSessionManager {
    private static AlbumSessionManager instance;

    private final ArgumentSet argumentSet;
    private final AlbumRenderContext renderContext;

    private AlbumSessionManager() {
        Renderer.setup();
        argumentSet = new ArgumentSet().init();
        argumentSet.setAudioDir(AppConfig.rootDir);
        argumentSet.setResDir(AppConfig.rootDir);
        argumentSet.setWorkDir(AppConfig.rootDir);
        renderContext = new AlbumRenderContext().init(argumentSet);
    }

    public static synchronized AlbumSessionManager getInstance() {
        if (instance == null) {
            instance = new AlbumSessionManager();
        }
        return instance;
    }

    public AlbumRenderContext getRenderContext() {
        return renderContext;
    }

    public ArgumentSet getArgumentSet() {
        return argumentSet;
    }

    /**
     * Ends the album: its picked media are forgotten and the render session is dropped.
     */
    public void clear() {
        MediaSingleInstance.INSTANCE.clearCache();
        release();
    }

    public void release() {
        synchronized (AlbumSessionManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
