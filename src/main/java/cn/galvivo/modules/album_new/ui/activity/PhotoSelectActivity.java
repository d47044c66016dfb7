/*
 * Shows the device's images grouped by day so the user can pick one to crop. onCreate sets up a
 * vertical list of day groups and calls loadMedia, which on a worker thread buckets each
 * MediaScanner image by its "yyyy-MM-dd" modification date, sorts the days newest first and hands
 * one MediaSelectInfo per day to the list on the main thread. Each day row holds a three-column
 * grid whose PhotoItemAdapter loads thumbnails after a delay and opens PhotoCropActivity on tap,
 * using the crop size kept in static fields. When an UpdatePhotoAndVideoEvent with a crop path
 * arrives, it is re-posted as a SelectPhotoEvent and the activity closes.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.bean.eventbus.UpdatePhotoAndVideoEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSelectInfo;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoSelectActivity extends BaseActivity {

	private Context context;
	private XBaseView<MediaSelectInfo, DateGroupAdapter.DateGroupViewHolder> photoListView;
	private MyLinearLayoutManager layoutManager;

	/**
	 * Day string to that day's images; written only by the worker task in loadMedia and never
	 * cleared, so a second load would append to the existing day lists.
	 */
	private Map<String, List<MediaInfo>> mediaByDate = new HashMap<>();
	/**
	 * Rows handed to the outer list, in descending day order, one per key of mediaByDate.
	 */
	private List<MediaSelectInfo> selectInfos = new ArrayList<>();
	private MediaScanner mediaLoader;

	//图片剪切宽高
	private static int cropWidth;
	/**
	 * Both crop fields are static, so they are shared by all instances; the two-argument start
	 * leaves whatever an earlier four-argument call stored, or 0 if none did.
	 */
	private static int cropHeight;

	/**
	 * 图片选择
	 */
	public static void start(Context context, boolean onTop){
		Intent intent = new Intent(context, PhotoSelectActivity.class);
		PushHelper.startActivity(context, intent, onTop);
	}

	/**
	 * 图片选择
	 */
	public static void start(Context context, int width, int height, boolean onTop){
		Intent intent = new Intent(context, PhotoSelectActivity.class);

		// The size is kept in static fields rather than intent extras and is read later by
		// PhotoItemAdapter.onItemClick.
		cropWidth = width;
		cropHeight = height;

		PushHelper.startActivity(context, intent, onTop);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_photo_select);

		mediaLoader = new MediaScanner(context);
		photoListView = (XBaseView) findViewById(R.id.x_base_view);
		DateGroupAdapter adapter = new DateGroupAdapter();

		layoutManager = new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		photoListView.getRecyclerView().setLayoutManager(layoutManager);
		photoListView.setUnifyListener(adapter);
		photoListView.setPullRefreshEnable(false);

		// Registered before loading so the crop result can reach onMessageEvent; onDestroy
		// unregisters it.
		EventBus.getDefault().register(this);
		loadMedia();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void loadMedia() {
		new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				// Runs on the thread pool, off the main thread.
				List<MediaInfo> mediaInfos = mediaLoader.getImages();
				String today = null;
				String yesterday = null;

				for (int i = 0; i < mediaInfos.size(); i++){
					MediaInfo mediaInfo = mediaInfos.get(i);
					Date date = mediaInfo.date_modified;
					// A fresh Calendar holds the current time, so the "today" values are read
					// before setTime switches it to the image's date.
					Calendar calendar = Calendar.getInstance();

					// 获取今天和昨天的字符串
					int today_dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					int today_year = calendar.get(Calendar.YEAR);
					calendar.setTime(date);

					int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
					int year = calendar.get(Calendar.YEAR);
					String dateStr = DateUtils.formatDateWith(date, "yyyy-MM-dd");
					if (year == today_year && dayOfYear == today_dayOfYear){
						// today and yesterday keep the matching day string so the later loop can
						// swap in the labels.
						today = dateStr;
					} else if (year == today_year && today_dayOfYear - dayOfYear == 1){
						yesterday = dateStr;
					}

					List<MediaInfo> infos;
					// The first image of a day creates its list; later ones on the same day append
					// to it.
					if (mediaByDate.get(dateStr) != null){
						infos = mediaByDate.get(dateStr);
					} else {
						infos = new ArrayList<>();
						mediaByDate.put(dateStr, infos);
					}
					infos.add(mediaInfo);
				}

				// 降序
				List<String> strings = new ArrayList<>();
				strings.addAll(mediaByDate.keySet());
				Collections.sort(strings, new Comparator<String>() {
					@Override
					public int compare(String first, String second) {
						return compareDates(first, second);
					}

					public int compareDates(String dateStr1, String dateStr2) {
						// The zero-padded "yyyy-MM-dd" format makes string order match date order,
						// and swapping the arguments makes the sort descending.
						return dateStr2.compareTo(dateStr1);
					}
				});

				// 生成数据源
				for (int i = 0; i < strings.size(); i++){
					MediaSelectInfo mediaSelectInfo = new MediaSelectInfo();
					String date = strings.get(i);
					// hasText avoids comparing against null when no image fell on today.
					if (EmptyCheckUtil.hasText(today) && date.equals(today)){
						mediaSelectInfo.date = "今天";
					} else if (EmptyCheckUtil.hasText(yesterday) && date.equals(yesterday)){
						mediaSelectInfo.date = "昨天";
					} else {
						mediaSelectInfo.date = date;
					}
					// The row shares the same list instance as mediaByDate rather than a copy.
					mediaSelectInfo.mediaInfos = mediaByDate.get(date);
					selectInfos.add(mediaSelectInfo);
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				// Runs on the main thread after doInBackground, so the adapter is only touched
				// there.
				photoListView.getItemAdapter().setItems(selectInfos);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	private class DateGroupAdapter extends BaseListLoader<MediaSelectInfo, DateGroupAdapter.DateGroupViewHolder>{

		@Override
		protected Context getLoaderContext() {
			return context;
		}

		@Override
		public DateGroupViewHolder createHolder(View view, boolean isInflate) {
			return new DateGroupViewHolder(view, isInflate);
		}

		@Override
		public int getLayoutId() {
			return R.layout.photo_select_item;
		}

		@Override
		public void bindItem(DateGroupViewHolder holder, int position, MediaSelectInfo item, int width) {
			holder.dateText.setText(item.date);
			// The row position is stored in the inner adapter so its delayed thumbnail load can
			// test whether this row is still on screen.
			holder.innerAdapter.setPosition(position);
			holder.innerRecycler.getItemAdapter().setItems(item.mediaInfos);
		}

		@Override
		public void onItemClick(View view, MediaSelectInfo expandableGroup) {

		}

		public class DateGroupViewHolder extends ItemViewHolder {

			private TextView dateText;
			private BaseRecyclerView innerRecycler;
			private PhotoItemAdapter innerAdapter;

			public DateGroupViewHolder(View itemView, boolean isInflate) {
				super(itemView, isInflate);

				// Child views, grid and decoration are set up only when isInflate is true;
				// otherwise the fields stay null.
				if (isInflate){
					dateText = (TextView) itemView.findViewById(R.id.tv_date);
					innerRecycler = (BaseRecyclerView) itemView.findViewById(R.id.recycler_view);

					innerRecycler.setLayoutManager(new GridLayoutManager(context, 3));
					innerAdapter = new PhotoItemAdapter();
					innerRecycler.setUnifyListener(innerAdapter);
					// The negative side padding offsets the 2dp margin the decoration adds to each
					// cell's left and right.
					innerRecycler.setPadding(-AppUtil.dp2px(2), 0, -AppUtil.dp2px(2), 0);
					innerRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
						@Override
						public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
							int margin = AppUtil.dp2px(2);
							outRect.left = margin;
							outRect.right = margin;
							outRect.top = margin;
							outRect.bottom = margin;
						}
					});
				}
			}
		}
	}

	private class PhotoItemAdapter implements BaseRecyclerView.ItemViewListener<MediaInfo, PhotoItemAdapter.PhotoViewHolder> {

		/**
		 * Position of the owning day row in the outer list, not the cell position passed to
		 * onBindViewHolder.
		 */
		private int position;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public int getItemLayoutResource() {
			return R.layout.photo_select_inner_item;
		}

		@Override
		public PhotoViewHolder onNewViewHolder(View itemView) {
			return new PhotoViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(final PhotoViewHolder holder, final int position, final MediaInfo item, int width) {

			// The placeholder is set at once so a reused cell does not keep showing its previous
			// image during the delay.
			holder.imageView.setImageResource(R.drawable.placeholder_100_100);
			// 延时加载异步图片
			MyApplication.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 1000 ms the load is skipped if the day row has scrolled out of the
					// outer list's visible range; the check is per row, not per cell.
					if (!isPositionVisible(PhotoItemAdapter.this.position)){
						return;
					}
					ImageLoader.loadImageResized(context, item.imagePath, holder.itemSize, holder.itemSize, R.drawable.placeholder_100_100, holder.imageView);
				}
			}, 1000);
		}

		@Override
		public void onItemClick(View view, MediaInfo item) {
			int aspectX = cropWidth;
			int aspectY = cropHeight;
			// The aspect ratio comes from the static crop size set by start.
			PhotoCropActivity.launch(context, item, aspectX, aspectY, true, false);
		}

		public class PhotoViewHolder extends RecyclerView.ViewHolder {

			private ImageView imageView;
			private int itemSize;

			public PhotoViewHolder(View itemView) {
				super(itemView);
				View rootView = itemView.findViewById(R.id.root_view);
				ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();

				// Three equal columns: screen width minus 2 × 4dp, divided by 3; at 1080px wide
				// with 4dp = 12px this gives (1080 - 24) / 3 = 352px.
				itemSize = (int) ((MyApplication.getScreenRect().width() - 2 * AppUtil.dp2px(4.0F))/3.0);

				layoutParams.width = itemSize;
				layoutParams.height = itemSize;
				rootView.setLayoutParams(layoutParams);

				imageView = (ImageView) itemView.findViewById(R.id.item_img);
			}
		}
	}


	private boolean isPositionVisible(int position) {
		int firstPosition = layoutManager.findFirstVisibleItemPosition();
		int lastPosition = layoutManager.findLastVisibleItemPosition();
		// Both bounds are inclusive and come from the outer list's layout manager.
		if (position >= firstPosition && position <= lastPosition) { //实例化一个可见范围子项中
			return true;
		}
		return false;
	}

	/**
	 * Delivered on the main thread; events with no crop path are ignored and the activity stays
	 * open.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdatePhotoAndVideoEvent event) {
		// 选择图片回调
		if (EmptyCheckUtil.hasText(event.imageCropPath)){
			SelectPhotoEvent e = new SelectPhotoEvent("");
			e.imageCropPath = event.imageCropPath;
			EventBus.getDefault().post(e);
			finish();
		}
	}
}
