/*
 * Renders a short film into a video file on request from a bound client using a Messenger.
 * Messages with what 30000 carry a command in arg1. Command 1 reads encoding options and a config
 * file path, loads the config and starts rendering on a worker thread. Command 2 replies with
 * progress and the success, fail and cancel flags. Command 3 cancels a running recorder and kills
 * the process three seconds later. Recorder callbacks update progress and the flags, which the
 * client polls with command 2. Replies go to msg.replyTo with what 30010.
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

import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.android.AndroidRecorder;
import cn.galvivo.renderer.android.FFMpegRecorder;
import cn.galvivo.renderer.android.Recorder;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.FileUtil;

import java.io.File;

public class CreateVideoService extends Service implements Recorder.Listener {

    /**
     * Percentage from 0 to 100, written by onRecordProgress.
     */
    private int progress;
    /**
     * success, fail and cancelled are set by onRecordFinished according to the status it receives,
     * and all three are cleared by startRendering.
     */
    private boolean success;
    private boolean fail;
    private boolean cancelled;
    private boolean hdQuality;
    private boolean useHardware;
    private String videoPath;
    private String configJson;
    /**
     * 0, 1 and 2 select the Baseline, Main and High profiles. Any other value leaves the profile
     * unchanged.
     */
    private int profileType;
    private int bitrate;
    /**
     * For bitrate, width and height, 0 (also the Bundle default when the key is absent) means keep
     * whatever value the argument set already holds.
     */
    private int width;
    private int height;
    private Recorder recorder;
    /**
     * For each of the three decode strings, "gpu" selects device 1, and anything else, including
     * null, selects device 0.
     */
    private String backgroundDecode;
    private String foregroundDecode;
    private String userDecode;

    private FilmRenderContext renderContext;
    private ArgumentSet argumentSet;


    /**
     * 消息的分发：开始制作视频、查询进度、取消制作
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply starts as a copy of the incoming message; arg1, what and, for queries, the
            // data are then overwritten.
            Message sendMsg = Message.obtain(msg);
            if (msg.what == 30000) {
                if( msg.arg1 == 1) {
                    sendMsg.arg1 = 1;
                    // 得到客户端发来的bundle数据。
                    Bundle bundle = msg.getData();
                    // 得到具体的数据
                    hdQuality = bundle.getBoolean("hd");
                    useHardware = bundle.getBoolean("hardware");
                    videoPath = bundle.getString("videoPath");
                    bitrate = bundle.getInt("bitrate");
                    width = bundle.getInt("width");
                    height = bundle.getInt("height");
                    profileType = bundle.getInt("profiletype");
                    backgroundDecode = bundle.getString("BackgroundDecode");
                    foregroundDecode = bundle.getString("ForegroundDecode");
                    userDecode = bundle.getString("UserDecode");
                    String path = bundle.getString("config");
                    // The config file is read on the handler's thread before the worker starts, so
                    // rendering always uses the config as it was when the request arrived.
                    configJson = FileUtil.INS.readFile2String(new File(path));
                    // Flags are reset inside startRendering before this reply is sent, so the
                    // client's first query after the reply cannot see stale results.
                    startRendering();
                    sendMsg.what = 30010;


                    //通过msg中的replyTo回复客户端
                    try {
                        // The reply only confirms that the worker thread was launched, not that
                        // rendering succeeded.
                        msg.replyTo.send(sendMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if( msg.arg1 == 2) {
                    sendMsg.arg1 = 2;
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", progress);
                    bundle.putBoolean("success", success);
                    bundle.putBoolean("fail", fail);
                    // The key is "cancle", and clients must read that exact key.
                    bundle.putBoolean("cancle", cancelled);
                    sendMsg.setData(bundle);
                    sendMsg.what = 30010;
                    //通过msg中的replyTo回复客户端
                    try {
                        msg.replyTo.send(sendMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if( msg.arg1 == 3) {
                    // Cancelling happens only while no result flag is set and a recorder exists.
                    // Command 3 never sends a reply, whether or not anything was cancelled.
                    if (!success && !cancelled && !fail) {
                        if (null != recorder) {
                            recorder.cancel();
                            //将3s以后service杀死
                            if (null != handler) {
                                // The kill is posted to this handler and runs three seconds later
                                // whether or not the recorder has reported cancellation. It ends
                                // the whole process, not just this service.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }, 3000);
                            }

                        }
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Clients get this Messenger's binder from onBind and send their commands through it to the
     * handler above.
     */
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
                Renderer.setup();
                FileUtil.mkParentDir(videoPath);
                // Settings are applied to the context and argument set returned by
                // FilmRenderManager. All of them are changed before recorder.start(), even those
                // set after the recorder's init.
                renderContext = FilmRenderManager.getInstance().getRenderContext();
                argumentSet = FilmRenderManager.getInstance().getArgumentSet();
                argumentSet.setOutput(videoPath);

                renderContext.updateUserConfig(configJson);

                // 更改编码参数
                if (bitrate != 0) {
                    argumentSet.setBitrate(bitrate);
                }
                if (width != 0) {
                    argumentSet.setWidth(width);
                }
                if (height != 0) {
                    argumentSet.setHeight(height);
                }

                // The general decode device is always set to 0, independently of the three
                // per-source decode choices below.
                argumentSet.setDecodeDevice(0);

                // useHardware picks AndroidRecorder; otherwise FFMpegRecorder is used. Both are
                // initialised with the same render context.
                if (useHardware) {
                    recorder = new AndroidRecorder().init(renderContext);
                } else {
                    recorder = new FFMpegRecorder().init(renderContext);
                }

                //设置编码档次
                if (profileType == 0) {
                    argumentSet.setVideoEncodeProfile("Baseline");
                } else if (profileType == 1) {
                    argumentSet.setVideoEncodeProfile("Main");
                } else if (profileType == 2) {
                    argumentSet.setVideoEncodeProfile("High");
                }


                //设置背景视频 前景视频 用户上传视频的解码方式
                if("gpu".equals(backgroundDecode)){
                    argumentSet.setBackgroundVideoDecodeDevice(1);
                }
                else{
                    argumentSet.setBackgroundVideoDecodeDevice(0);
                }
                if("gpu".equals(foregroundDecode)){
                    argumentSet.setForegroundVideoDecodeDevice(1);
                }
                else{
                    argumentSet.setForegroundVideoDecodeDevice(0);
                }
                if("gpu".equals(userDecode)){
                    argumentSet.setUserVideoDecodeDevice(1);
                }
                else{
                    argumentSet.setUserVideoDecodeDevice(0);
                }


                // The listener is attached before start so the progress and finish callbacks of
                // this run are received.
                recorder.setListener(CreateVideoService.this);

                recorder.start();
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onRecordProgress(Recorder recorder, int current, int total) {
        // A zero total is skipped, leaving the previous value. Integer division truncates: 37 of
        // 120 gives 30.
        if (total != 0) {
            progress = current * 100 / total;
        }
    }

    @Override
    public void onRecordFinished(Recorder recorder, int status) {
        // Statuses 0, 1 and 2 set success, fail and cancelled. Any other status sets no flag, so
        // polling clients see none of the three.
        if (status == 0) {
            success = true;
        } else if (status == 1) {
            fail = true;
        } else if (status == 2) {
            cancelled = true;
        }
    }
}
