/*
 * Runs a download in the background while showing its percentage, then reports the outcome and
 * closes. Source, target and optional copy paths arrive as intent extras. A worker thread hands a
 * DownloadTask to DownloadManager2 and polls it every 100 ms, posting progress text to the main
 * handler. When the task reaches state 3, the file is optionally copied and a media scan is
 * requested, then a result toast is shown and the screen finishes. The cancel button and the back
 * key set cancelled, which ends the polling loop at its next check.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.net.download.DownloadTask;
import cn.galvivo.net.download.DownloadManager2;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StreamUtils;
import cn.galvivo.util.DebugLog;

import java.io.File;
import java.io.IOException;

public class DownLoadWorkActivity extends BaseActivity {
	private TextView progressText;
	private TextView cancelButton;
	/**
	 * Written on the main thread and read by the polling thread.
	 */
	private boolean cancelled=false;
	private String sourcePath;
	private String targetPath;
	private String copyLocalPath;
	private String resultMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_work);
		Intent intent=getIntent();
		sourcePath=intent.getStringExtra("path");
		targetPath=intent.getStringExtra("target");
		copyLocalPath=intent.getStringExtra("copyLocalPath");
		
		initViews();
		// Runs after initViews because the worker posts updates to progressText.
		startDownload();
	}
	
	private void initViews(){
		progressText=(TextView) findViewById(R.id.tv_download_progress);
		cancelButton=(TextView) findViewById(R.id.tv_cancle);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelled=true;
				finish();
			}
		});
		
	}
	/**
	 * 启动下载
	 */
	private void startDownload() {
		//启动后台线程进行下载，以及状态更新
		new Thread(){
			@Override
			public void run() {
				DownloadTask task=new DownloadTask(sourcePath, targetPath);
				// The manager may return a different task instance, which is the one polled; on
				// null the thread returns without posting any result, leaving the screen open.
				task=DownloadManager2.getInstance().startTask(task);
				if(task==null){
					return;
				}
				int taskState=-1;
				while(true){
					DebugLog.print("check progress");
					taskState=task.getState();
					Message msg=new Message();
					msg.what=taskState;
					//获得下载进度
					if(task.getTotalSize()>0){
						// Percentage from byte counts, e.g. 250 of 1000 downloaded gives 25;
						// skipped while the total size is 0 or less.
						final Long progress=task.getDownloadedSize()*100/task.getTotalSize();
						MyApplication.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								progressText.setText(""+ progress);
							}
						});
					}
					
					// On cancel, the state read just above still decides the message shown below.
					if(taskState==3||taskState==-1||taskState==-2||cancelled){
						//下载成功或者失败或者取消的情况
						break;
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
				
				//复制文件到本地
				if(taskState==3&& EmptyCheckUtil.hasText(copyLocalPath)){
					try {
						// A failed copy is only logged; the success message still depends on the
						// download state alone.
						StreamUtils.copyFile(new File(targetPath), new File(copyLocalPath));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if(taskState==3){
					resultMessage="下载成功";
					//请求媒体库更新
					AppUtil.requestMediaScan(MyApplication.getContext(), targetPath);
				}else{
					resultMessage="下载失败";
				}
				// Toast and finish run on the main thread; this finish also runs on the cancel
				// path, where finish was already called.
				MyApplication.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showToast(DownLoadWorkActivity.this, resultMessage);
						finish();
					}
				});
				
			};
		}.start();
		
	}
	@Override
	public void onBackPressed(){
		// super finishes the screen; the flag then stops the worker loop.
		super.onBackPressed();
		cancelled=true;
	}
	public static void start(Context context, String sourcePath, String targetPath, String copyLocalPath, boolean isNewTask){
		Intent intent = new Intent(context, DownLoadWorkActivity.class);
		intent.putExtra("path", sourcePath);
		intent.putExtra("target", targetPath);
		intent.putExtra("copyLocalPath", copyLocalPath);
		// isNewTask routes through PushHelper.openInNewTask; otherwise a plain startActivity is
		// used from the given context.
		if(isNewTask){
			PushHelper.openInNewTask(context, intent);
		}else{
			context.startActivity(intent);
		}

	}
}
