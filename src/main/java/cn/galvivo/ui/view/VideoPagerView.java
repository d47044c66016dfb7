/*
 * Pager view with a single page that plays one local video on a black background, with the page
 * index hidden. setVideo wraps the video in a one-element model list. createItemView builds or
 * reuses a RelativeLayout holding a centred VideoView, found again later by its "vv" tag. Playback
 * starts once the video is prepared, and completion or an error hides the pager. refreshItemView
 * stops a page's playback and removes its controller.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.galvivo.R;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;

public class VideoPagerView extends PagerDisplayView {
	public VideoPagerView(Context context) {
		super(context);
		setIndexVisible(false);
		findViewById(R.id.container).setBackgroundColor(Color.BLACK);
	}

	public void setVideo(LocalVideoInfo video) {
		ArrayList<LocalVideoInfo> videos = new ArrayList<>();
		videos.add(video);
		setModels(videos);
	}

	@Override
	protected void refreshItemView(View convertView, int position) {
		// The "vv" tag set in loadVideo is how the VideoView is found inside a reused page.
		VideoView videoView = (VideoView) convertView.findViewWithTag("vv");
		if(videoView != null) {
			videoView.stopPlayback();
			videoView.setMediaController(null);
		}
	}

	protected View loadVideo(View convertView, int position, LocalVideoInfo video) {
		View sourceView = convertView;
		VideoView sourceVideoView;
		// The listeners are only attached when the page is first built; a reused page keeps the
		// ones it already has.
		if (convertView == null) {
			// container
			RelativeLayout layout = new RelativeLayout(getContext());
			sourceView = layout;
			sourceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// videoView
			final VideoView videoView = new VideoView(getContext());
			sourceVideoView = videoView;
			videoView.setTag("vv");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(videoView, lp);

			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					hide();
				}
			});

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					ToastUtil.showToast(getContext(), getContext().getString(R.string.no_way_play));
					hide();
					return true;
				}
			});
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts 10 ms in, as soon as the video is prepared.
					videoView.seekTo(10);
					videoView.start();
				}
			});

		} else {
			sourceVideoView = (VideoView) convertView.findViewWithTag("vv");
		}
		// Every load, fresh or reused, gets a new MediaController and path, replacing what
		// refreshItemView cleared.
		sourceVideoView.setMediaController(new MediaController(getContext()));

		sourceVideoView.setVideoPath(video.getPath());
		return sourceView;
	}

	@Override
	protected View createItemView(View convertView, int position, Object model) {
		return loadVideo(convertView, position, (LocalVideoInfo) model);
	}

	@Override
	protected void onItemSelected(View itemView, int position, Object model) {
		onVideoBound(itemView, position, (LocalVideoInfo) model);
	}

	/**
	 * Empty by default; subclasses override it to react when the video page is selected.
	 */
	protected void onVideoBound(View itemView, int position, LocalVideoInfo video) {

	}
}
