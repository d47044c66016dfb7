/*
 * Renders a fixed film for testing through the same Messenger protocol as the regular render
 * service. Command 1 renders the config in rootDir's desc_film.json with AndroidRecorder into a
 * new MP4 in rootDir. Command 2 returns progress as a double together with the success, fail and
 * cancel flags. Every message with what 30000, whatever its arg1, gets a reply with what 30010
 * through msg.replyTo. There is no cancel command.
 */
package cn.galvivo.util.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.android.AndroidRecorder;
import cn.galvivo.renderer.android.Recorder;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.FileUtil;

import java.io.File;

public class TestCreateVideoService extends Service implements Recorder.Listener {

    /**
     * Percentage held as a double, so fractional progress is kept.
     */
    private double progress;
    private boolean success;
    private boolean fail;
    private boolean cancelled;

    private Recorder recorder;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message sendMsg = Message.obtain(msg);
            if (msg.what == 30000) {
                if( msg.arg1 == 1) {
                    sendMsg.arg1 = 1;
                    startRendering();
                } else if( msg.arg1 == 2) {
                    sendMsg.arg1 = 2;
                    Bundle bundle = new Bundle();
                    bundle.putDouble("progress", progress);
                    bundle.putBoolean("success", success);
                    bundle.putBoolean("fail", fail);
                    bundle.putBoolean("cancle", cancelled);
                    sendMsg.setData(bundle);
                }
                // Outside both branches, so an unrecognised arg1 is still answered, with a reply
                // that carries only the copied fields.
                sendMsg.what = 30010;

                //通过msg中的replyTo回复客户端
                try {
                    msg.replyTo.send(sendMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    private final Messenger messenger = new Messenger(handler);

    private void startRendering() {
        // The flags are reset here, before the worker starts, so a query sent right after start
        // sees this run's flags, not the previous run's.
        success = false;
        cancelled = false;
        fail = false;
        progress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file name is the current time in milliseconds, so each start writes a new
                // file unless two starts fall in the same millisecond.
                String outputPath = AppConfig.rootDir + System.currentTimeMillis() + ".mp4";
                FileUtil.mkParentDir(outputPath);

                Renderer.setup();
                FilmRenderContext renderContext = FilmRenderManager.getInstance().getRenderContext();

                ArgumentSet argumentSet = FilmRenderManager.getInstance().getArgumentSet();
                argumentSet.setOutput(outputPath);

                // Unlike the regular service, the description file is read on the worker thread at
                // render time.
                renderContext.updateUserConfig(readDescJson());

                recorder = new AndroidRecorder().init(renderContext);

                recorder.setListener(TestCreateVideoService.this);

                recorder.start();
            }
        }).start();
    }

    private String readDescJson() {
        String descFile = AppConfig.rootDir + "desc_film.json";
        return FileUtil.INS.readFile2String(new File(descFile));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onRecordProgress(Recorder recorder, int current, int total) {
        // Floating division: 30 of 120 gives 25.0, and a total of 0 yields Infinity or NaN instead
        // of throwing.
        progress = current * 100.0 / total;
    }

    @Override
    public void onRecordFinished(Recorder recorder, int status) {
        // Any status other than 0, 1 or 2 leaves all three flags false.
        if (status == 0) {
            success = true;
        } else if (status == 1) {
            fail = true;
        } else if (status == 2) {
            cancelled = true;
        }
    }
}
