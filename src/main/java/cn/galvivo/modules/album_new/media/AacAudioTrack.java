/*
 * Gives the shared encoder base the AAC audio MIME type. Its end-of-stream and prepare-failure
 * hooks do nothing.
 */
package cn.galvivo.modules.album_new.media;

import android.media.MediaFormat;

import cn.galvivo.ui.view.camera.MediaEncoder;

public class AacAudioTrack extends MediaEncoder {

    @Override
    public String getMimeType() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    @Override
    public void signalEndOfStream() {

    }

    @Override
    public void onPrepareFailed() {

    }

}
