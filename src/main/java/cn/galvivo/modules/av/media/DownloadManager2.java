/*
 * Downloads the music files of each DownloadTask into a per-task folder, running at most
 * maxConcurrent tasks through a fixed thread pool. downloadOrQueue either starts a task and
 * records it in downloadingTasks by key, or marks it WAITING and puts it in waitingQueue;
 * requeueFirst moves a waiting task to the head. Each DownloadThread fetches its files in order
 * and checks each one against its MD5. When a task finishes or fails, it leaves downloadingTasks
 * and startNextQueued is posted to the main handler, which starts the head of the queue. The maps
 * and the queue are shared by the pool threads and the main thread.
 */
package cn.galvivo.modules.av.media;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.LiveMusicDownLoadInfo;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadManager2 {


	/**
	 * The pool size reads this once, when the executor is created; each admission check in
	 * downloadOrQueue reads it again.
	 */
	public static int maxConcurrent = 3;

	private static DownloadManager2 instance;

	private String tag = getClass().getSimpleName();

	private ExecutorService executor = Executors.newFixedThreadPool(maxConcurrent);

	/**
	 * 正在下载的任务
	 */
	public Map<String, DownloadTask> downloadingTasks = new HashMap<>();

	/**
	 * 等待队列
	 */
	private List<DownloadTask> waitingQueue = new LinkedList<>();

	public List<String> pendingKeys = new LinkedList<>();

	private DownloadManager2() {
	}

	/**
	 * The instance is created on the first call and shared afterwards.
	 */
	public static DownloadManager2 getInstance() {
		if (instance == null) {
			synchronized (DownloadManager2.class) {
				if (instance == null) {
					instance = new DownloadManager2();
				}
			}
		}
		return instance;
	}

	public int download(DownloadTask task) {
		return downloadOrQueue(task, true, false);
	}

	/**
	 * Returns -1 when the task was queued and 0 otherwise, including when the same key is already
	 * running, in which case nothing new starts. Example: with 3 running and maxConcurrent 3, a
	 * fourth task becomes WAITING at the tail, or at index 0 when addToQueueFirst is true.
	 */
	public int downloadOrQueue(DownloadTask task, boolean withQueue, boolean addToQueueFirst) {

		if (withQueue) {
			if (downloadingTasks.size() >= maxConcurrent) {
				task.state = DownloadTask.WAITING;
				if (addToQueueFirst) {
					DebugLog.debugTagged(tag, "添加到下载队列0位置 " + task.name);
					waitingQueue.add(0, task);
				}else {
					DebugLog.debugTagged(tag, "添加到下载队列最后位置 " + task.name);
					waitingQueue.add(task);
				}
				return -1;
			}

			if (!downloadingTasks.containsKey(task.key)) {
				DebugLog.debugTagged(tag, "开始下载 " + task.name);
				downloadingTasks.put(task.key, task);

				DownloadThread thread = new DownloadThread(task);
				executor.execute(thread);
			}
		} else {
			// Without the queue, the task gets its own thread outside the pool and is not put in
			// downloadingTasks, but its end still calls scheduleNext.
			new DownloadThread(task).start();
		}
		return 0;
	}

	/**
	 * 开始下一个队列任务
	 */
	private void startNextQueued() {
		// The head is removed before download, which puts it back at the tail if all slots are
		// still busy.
		if (EmptyCheckUtil.isNotEmpty(waitingQueue)) {
			DownloadTask queuedTask = waitingQueue.get(0);
			waitingQueue.remove(queuedTask);
			DebugLog.debug("开始下载等待队列里的 " + queuedTask.name);
			download(queuedTask);
		}
	}

	public boolean isDownloading(String key) {
		return downloadingTasks.containsKey(key);
	}

	/**
	 * Returns true only if the key was waiting. Re-adding with addToQueueFirst starts the task at
	 * once if a slot is free, and otherwise places it at the head.
	 */
	public boolean requeueFirst(String key) {
		DownloadTask task = findQueued(key);
		if (task != null) {
			DebugLog.debugTagged(tag, "等待队列中存在，将其移除，重新添加到0位置 " + task.name);
			waitingQueue.remove(task);
			downloadOrQueue(task, true, true);
			return true;
		}
		return false;
	}

	/**
	 * 在等待队列里找到任务
	 */
	public DownloadTask findQueued(String key) {
		for (int i = 0; i < waitingQueue.size(); i++) {
			DownloadTask task = waitingQueue.get(i);
			if (task.key.equals(key)) {
				return task;
			}
		}
		return null;
	}

	public class DownloadThread extends Thread {
		private DownloadTask task;

		public DownloadThread(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.state = DownloadTask.STARTED;
			List<LiveMusicDownLoadInfo.MusicDownloadInfo> downList = task.musicList;
			if (EmptyCheckUtil.isEmpty(downList)) {
				markFailed(task, "no resource");
				return;
			}
			// Files go in AppConfig.liveAudioDir plus name_key/, so tasks with the same name but
			// different keys stay apart.
			String taskKey = task.name + "_" + task.key;
			String dir = AppConfig.liveAudioDir + taskKey + "/";
			File fileDir = new File(dir);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			//开始下载音乐
			for (int j = 0; j < downList.size(); j++) {
				LiveMusicDownLoadInfo.MusicDownloadInfo music = downList.get(j);
				HttpClient httpClient = HttpHelper.getInstance().createDefaultClient();
				String url = music.url;
				if (EmptyCheckUtil.isEmpty(url)) {
					markFailed(task, "empty url");
					return;
				}
				HttpGet httpGet;
				HttpResponse response;
				HttpEntity entity;

				String escapeUrl = url;
				// The file name is the task name, the music type and the URL's extension from its
				// last dot. For example, name song, type 1 and url .../a.mp3 give song_1.mp3.
				String name = task.name + "_" + music.type + url.substring(url.lastIndexOf("."));

				FileOutputStream out = null;
				String filePath = dir + name;
				// The path is stored on the music entry before the download, so it is set even if
				// this file then fails.
				music.path = filePath;
				File filename = new File(filePath);
				try {
					httpGet = new HttpGet(escapeUrl);
					if (!filename.exists()) {
						filename.createNewFile();
					}
					response = httpClient.execute(httpGet);
					// Any status of 400 or above fails the whole task and ends the loop.
					if (response.getStatusLine().getStatusCode() >= 400) {
						markFailed(task, "error code: " + response.getStatusLine().getStatusCode());
						return;
					}
					entity = response.getEntity();
					if (entity == null) {
						markFailed(task, "no response!");
						return;
					}
					task.state = DownloadTask.DOWNLOADING;
					BufferedInputStream input = new BufferedInputStream(entity.getContent());

					byte[] buffer = new byte[1024];
					int len;
					out = new FileOutputStream(filename);

					while ((len = input.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						// bytesDownloaded adds up across all files of the task, not per file.
						task.bytesDownloaded = task.bytesDownloaded + len;
					}
					out.flush();

					String fileMd5 = Md5Util.fileMd5(filename.getPath());
					// On a mismatch the file is deleted and the task is marked failed.
					if (!fileMd5.equals(music.md5)) {
						markFailed(task, "md5不对应");
						filename.delete();
						return;
					}

					// Only the last file marks the task FINISHED and frees its slot; earlier files
					// just move on to the next entry.
					if (j == downList.size() - 1) {
						downloadingTasks.remove(task.key);
						task.state = DownloadTask.FINISHED;
						scheduleNext();
					}

				} catch (final Exception ex) {
					// An exception marks the task failed with its message, and the partial file is
					// deleted.
					ex.printStackTrace();
					markFailed(task, ex.getMessage());
					//删除错误文件
					filename.delete();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 根据错误未完成状态
	 */
	private void markFailed(DownloadTask task, String error) {
		// This frees the key in downloadingTasks, so a task with that key can start again and the
		// next waiting task gets the slot.
		task.state = DownloadTask.FAILED;
		task.errorMessage = error;
		downloadingTasks.remove(task.key);

		scheduleNext();
	}

	/**
	 * 让等待队列里的下一个任务执行
	 */
	private void scheduleNext() {
		// Posting to the main handler runs startNextQueued on the main thread rather than on the
		// finishing download thread.
		MyApplication.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				startNextQueued();
			}
		});
	}

	public static class DownloadTask {
		/**
		 * state moves through STARTED and DOWNLOADING to FINISHED or FAILED. WAITING is set only
		 * while a task sits in the queue.
		 */
		public static final int WAITING = 4;
		public static final int STARTED = 1;
		public static final int DOWNLOADING = 2;
		public static final int FINISHED = 3;
		public static final int FAILED = -1;

		public int state;
		public String errorMessage;
		public String key;
		public String name;
		public List<LiveMusicDownLoadInfo.MusicDownloadInfo> musicList;
		public int order;
		public int bytesDownloaded;

		public DownloadTask(String key, String name, List<LiveMusicDownLoadInfo.MusicDownloadInfo> musicList,
		                    int order) {
			this.key = key;
			this.name = name;
			this.musicList = musicList;
			this.order = order;
		}
	}
}
