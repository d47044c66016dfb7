/*
 * Shares a made video to one of a fixed list of channels, first uploading the video file and its
 * cover when the slide is not yet uploaded. onCreate checks the Video passed as "data" and builds
 * the channel grid; for slide types 5 and 7 it also builds the square, self-background and
 * material check controls. Tapping a channel checks login and phone binding. For some channels it
 * opens a picker, whose choice comes back as an EventBus event. It then runs the upload on a
 * worker thread and ends in doShare, which asks the server for a share object and hands it to
 * ShareHelper. selectedChannelIndex, shareBody, progressDialog and the upload counters are shared
 * between the UI thread and these background paths.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.cache.CacheUtils;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.CheckNeedBindPhone;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.view.CommentAppDialog;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.helper.ImageLoader;

import com.baidu.mobstat.StatService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private GridView shareGrid;
	private ShareChannelAdapter shareAdapter;
	private View adBox;
	private TextView adTitle;// 广告
	private View squareBox;
	private View squareShareCheck;
	private View materialBox;
	private View materialShareCheck;
	private View expandCheck;
	private View selfBackgroundBox;
	private View backgroundShareCheck;
	private ListView materialList;
	private MaterialAdapter materialAdapter;
	/**
	 * Filled in onCreate only for slide types 5 and 7, and empty otherwise. MaterialAdapter shows
	 * this list, and doShare sends only the entries whose selected flag is still set.
	 */
	private List<Material> materials = new ArrayList<>();
	/**
	 * Set only as a side effect of getSelectedMaterials, so that call must come before the
	 * visibility check that reads this flag.
	 */
	private boolean hasSelfBackground = false;

	private LoadingDialog progressDialog;
	private Slide slide;
	private List<TaskInfo> shareChannels;
	private ShareHelper shareHelper;

	/**
	 * Position in shareChannels of the channel being shared. It is written only after the
	 * phone-binding check passes, and it is read later by onChannelSelected and by doShare's
	 * background task.
	 */
	private int selectedChannelIndex;
	/**
	 * Reset to zero before each upload run. The upload callbacks then add to them, so a retry
	 * starts its progress and file count from scratch.
	 */
	private int uploadedVideoProgress, uploadedCoverProgress, uploadedFileCount;

	/**
	 * Holds the server id and kind, plus the recipient lists filled in by onSelectEvent.
	 * onShareReady clears the lists after every share attempt, so the next pick of a picker
	 * channel opens the picker again.
	 */
	private RequestShareBody shareBody;
	private String place = "";// 从哪里跳转
	private User currentUser;

	private Handler mainHandler = new Handler();// 这个是用作自动弹出VIP的
	/**
	 * Set in onDestroy. The delayed VIP prompt reads it so it does not build a dialog on a
	 * destroyed activity.
	 */
	boolean destroyed=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		// Registered before the early-exit checks below. A finish() there still leads to
		// onDestroy, which unregisters.
		EventBus.getDefault().register(this);

		ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length, ColorvEvent.EVENT_ALBUM_MAKE.share_page.ordinal());
		ColorvEvent.report(100100, ColorvEvent.EVENT_VIDEO_MAKE.values().length, ColorvEvent.EVENT_VIDEO_MAKE.share_page.ordinal());
		ColorvEvent.report(100600, ColorvEvent.EVENT_MAKE_AS.values().length, ColorvEvent.EVENT_MAKE_AS.share_page.ordinal());
		ColorvEvent.report(101700, ColorvEvent.EVENT_MAKE_AS.values().length, ColorvEvent.EVENT_MAKE_AS.share_page.ordinal());

		// Only a Video with a non-null slide type gets past these checks. A null extra, any other
		// Serializable, or a missing type closes the screen at once.
		Serializable s = getIntent().getExtras().getSerializable("data");

		if (s == null) {
			finish();
			return;
		}
		if (s instanceof Video) {
			slide = (Video) s;
		} else {
			finish();
			return;
		}

		if (slide.getSlideType() == null) {
			finish();
			return;
		}

		shareBody = new RequestShareBody();
		shareBody.id = slide.getIdInServer() + "";
		shareBody.kind = "video";

		place = getIntent().getStringExtra("place");

		shareHelper = new ShareHelper(this);

		// Must run before the grid adapter is set, because ShareChannelAdapter.getCount reads
		// shareChannels directly.
		initShareChannels();

		findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

		shareGrid = (GridView) findViewById(R.id.gridview);
		shareAdapter = new ShareChannelAdapter();
		shareGrid.setAdapter(shareAdapter);
		shareGrid.setOnItemClickListener(this);

		adBox = findViewById(R.id.ad_box);
		adBox.setOnClickListener(this);
		adTitle = (TextView) findViewById(R.id.ad_title);

		squareBox = findViewById(R.id.squre_box);
		squareShareCheck = findViewById(R.id.squre_share);
		squareShareCheck.setOnClickListener(this);

		materialBox = findViewById(R.id.material_box);
		materialShareCheck = findViewById(R.id.squre_material_share_check);
		materialShareCheck.setOnClickListener(this);

		expandCheck = findViewById(R.id.expand);
		expandCheck.setOnClickListener(this);

		selfBackgroundBox=findViewById(R.id.self_background_box);
		backgroundShareCheck=findViewById(R.id.squre_background_share_check);
		backgroundShareCheck.setOnClickListener(this);

		materialList = (ListView) findViewById(R.id.material_list);

		// The square, background and material controls are offered only for types 5 and 7. For
		// other types the box is hidden, and doShare sends the square flag as true.
		if (isShareableSlideType()) {
			// Called first because it also sets hasSelfBackground, which the next branch depends
			// on.
			materials = getSelectedMaterials();
			squareBox.setVisibility(View.VISIBLE);

			// An Album takes the saved square setting; any other Video starts with the square
			// check on.
			if (slide instanceof Album) {
				squareShareCheck.setSelected(Settings.getInstance().getAlbumToSquare());
			} else {
				squareShareCheck.setSelected(true);
			}
			if(hasSelfBackground){
				selfBackgroundBox.setVisibility(View.VISIBLE);
				backgroundShareCheck.setSelected(true);
			}else{
				selfBackgroundBox.setVisibility(View.GONE);
			}
			// With at least one user material, the list starts checked and expanded; with none,
			// the whole material box is hidden.
			if (EmptyCheckUtil.hasCollectionItems(materials)) {
				materialShareCheck.setSelected(true);
				materialAdapter = new MaterialAdapter();
				materialList.setAdapter(materialAdapter);
				expandCheck.setSelected(true);
				materialList.setVisibility(View.VISIBLE);
			} else {
				materialBox.setVisibility(View.GONE);
			}
		} else {
			squareBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the stored Video by slide code and parses its scenes JSON. It keeps each scene of kind
	 * 5 whose material's config path contains userImageDir, and marks every kept material as
	 * selected. Example: for scenes [{kind:5,code:a},{kind:3},{kind:5,code:b}], where only a lies
	 * under userImageDir, the result is [a]. Any exception (bad JSON, a missing key, a null
	 * material) ends the loop and returns what was collected so far.
	 */
	private List<Material> getSelectedMaterials() {
		List<Material> materials = new ArrayList<>();
		try {
			Video video = VideoDao.getInstance().findByCode(5, slide.getSlideCode());
			if (video == null) {
				return materials;
			}

			// A non-empty self background is recorded here even if parsing the scenes fails later.
			if(EmptyCheckUtil.hasText(video.getSelfBackground())){
				hasSelfBackground=true;
			}
			JSONArray scenes = new JSONArray(video.getScenes());
			for (int i = 0; i < scenes.length(); i++) {
				JSONObject scene = scenes.getJSONObject(i);
				if (scene.getInt("kind") != 5) {
					continue;
				}
				String code = scene.getString("code");
				Material material = MaterialDao.getInstance().findByCode(
						7, code);
				if (!material.getConfigPath()
						.contains(AppConfig.userImageDir)) {
					continue;
				}
				material.setSelected(true);
				materials.add(material);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return materials;
	}

	/**
	 * Decides both whether the square and material controls are shown and, in doShare, whether the
	 * square check is honoured.
	 */
	private boolean isShareableSlideType() {
		int type = slide.getSlideType();
		return type == 5
				|| type == 7;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logged out, or logged in with a vip value of "0", gives the first text and colour; any
		// other vip value gives the second.
		if (ServerApi.isLoggedIn()) {
			currentUser = ServerApi.getCurrentUser();
			if (currentUser != null) {
				if(currentUser.getVip().equals("0")){
					adTitle.setText(R.string.colsed_net_ad);
					adTitle.setTextColor(ContextCompat.getColor(this, R.color.v4_outstanding));
				}else{
					adTitle.setText(R.string.colsed_ad);
					adTitle.setTextColor(ContextCompat.getColor(this, R.color.v4_important));
				}
			}
			// Runs after the user branch, so when the VIP feature is disabled a logged-in user
			// sees the second text whatever their vip value.
			if(!Settings.getInstance().getVipEnable()) {
				adTitle.setText(R.string.colsed_ad);
				adTitle.setTextColor(ContextCompat.getColor(this, R.color.v4_important));
			}
		}else{
			adTitle.setText(R.string.colsed_net_ad);
			adTitle.setTextColor(ContextCompat.getColor(this, R.color.v4_outstanding));
		}

		// Once 3 or more makes have been counted and the app has not been rated, the counter is
		// reset to 0 before the dialog opens, so the next onResume does not show it again. Only
		// the right button marks the rating as done.
		if(!CacheUtils.INS.isCommentApp() && CacheUtils.INS.getSlideMakeCount()>= 3){
			CacheUtils.INS.setSlideMakeCount(0);
			CommentAppDialog dialog = new CommentAppDialog(this);
			dialog.setListener(new CommentAppDialog.ButtonListener() {
				@Override
				public void onRightClick() {
					CacheUtils.INS.setCommentApp(true);
					AppUtil.appComment(ShareActivity.this);
				}

				@Override
				public void onLeftClick() {

				}
			});
			dialog.show();
		}
	}

	/**
	 * The list order fixes the grid positions used as selectedChannelIndex. Each state string goes
	 * to analytics and to shareVideo, and onChannelSelected treats "16" and "18" as channels that
	 * need recipients.
	 */
	private void initShareChannels() {
		shareChannels = new ArrayList<>();
		shareChannels.add(new TaskInfo(getString(R.string.weixin), R.drawable.share_wechat_color,
				"2"));
		shareChannels.add(new TaskInfo(getString(R.string.pyquan), R.drawable.share_pengyouquan_color,
				"1"));
		shareChannels.add(new TaskInfo(getString(R.string.qq), R.drawable.share_qq_color,
				"6"));
		shareChannels.add(new TaskInfo(getString(R.string.kongjian), R.drawable.share_qzone_color,
				"7"));
		shareChannels.add(new TaskInfo(getString(R.string.weibo), R.drawable.weibo_color,
				"4"));
		shareChannels.add(new TaskInfo(getString(R.string.quan), R.drawable.caiyouquan_color,
				"15"));
		shareChannels.add(new TaskInfo(getString(R.string.friend), R.drawable.caiyou_color,
				"16"));
		shareChannels.add(new TaskInfo(getString(R.string.group_bar), R.drawable.craw_color,
				"18"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.topBarLeftBtn) {
			Analytics.reportTimedEventStepOnly(110600, 110602);
			Analytics.endTimedEventNoData(110600);
			Analytics.reportTimedEventStepOnly(120132, 120139);
			Analytics.endTimedEventNoData(120132);

			finish();
		} else if (v == squareShareCheck) {
			boolean newState = !squareShareCheck.isSelected();
			squareShareCheck.setSelected(newState);
			backgroundShareCheck.setSelected(newState);
			materialShareCheck.setSelected(newState);
			expandCheck.setSelected(newState);
			materialList
					.setVisibility(expandCheck.isSelected() ? View.VISIBLE
							: View.GONE);
		} else if(v == backgroundShareCheck){
			boolean newState=!backgroundShareCheck.isSelected();
			backgroundShareCheck.setSelected(newState);
		} else if (v == materialShareCheck) {
			boolean newState = !materialShareCheck.isSelected();
			materialShareCheck.setSelected(newState);
			expandCheck.setSelected(newState);
			materialList
					.setVisibility(expandCheck.isSelected() ? View.VISIBLE
							: View.GONE);
		} else if (v == expandCheck) {
			if (!materialShareCheck.isSelected()) {
				return;
			}

			expandCheck.setSelected(!expandCheck.isSelected());
			materialList
					.setVisibility(expandCheck.isSelected() ? View.VISIBLE
							: View.GONE);
		} else if (v == adBox) {
			// 去开通vip
			if (ServerApi.isLoggedIn()) {
				StatService.onEvent(this, "pay_where", "share");
				VipCenterActivity.start(ShareActivity.this, "share");
			}else{
				RegisterAndLoginActivity.start10(ShareActivity.this, true, false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		shareToChannel(position);
	}

	/**
	 * A logged-out user is sent to login and nothing is remembered. Otherwise the server is asked
	 * whether phone binding is needed. A null body or data, or a network failure, only dismisses
	 * the progress dialog. A required binding opens BindPhoneActivity. Only the remaining case
	 * stores the channel index and continues.
	 */
	private void shareToChannel(int channelIndex) {
		if (!ServerApi.isLoggedIn()) {
			RegisterAndLoginActivity.start10(this, true, false);
		} else {

			// 验证手机
			final Dialog progress = AppUtil.showProgressDialog(ShareActivity.this, MyApplication.getResString(R.string.submit));
			RetrofitManager.getInstance().getApi().checkNeedBindPhone("video_share").enqueue(new Callback<BaseResponse<CheckNeedBindPhone>>() {
				@Override
				public void onResponse(Call<BaseResponse<CheckNeedBindPhone>> call, Response<BaseResponse<CheckNeedBindPhone>> response) {
					AppUtil.safeDismiss(progress);
					if (response.body()==null||response.body().data==null){
						return;
					}

					if (response.body().data.need_bind_phone) {
						BindPhoneActivity.start(ShareActivity.this, "video_share", false);
					}else {
						StatService.onEvent(ShareActivity.this, "share", shareChannels.get(channelIndex).state);
						selectedChannelIndex = channelIndex;
						onChannelSelected();
					}
				}

				@Override
				public void onFailure(Call<BaseResponse<CheckNeedBindPhone>> call, Throwable t) {
					AppUtil.safeDismiss(progress);
				}
			});
		}
	}

	/**
	 * Entered from a channel tap, from onSelectEvent and from onActivityResult. Example: tapping
	 * "16" with no user_ids opens the friend list. When the picker posts user ids, onSelectEvent
	 * stores them and calls this again, which now falls through to startShareUpload. "18" does the
	 * same, but it needs both post_ids and group_ids to be empty before it opens its picker.
	 */
	private void onChannelSelected() {
		TaskInfo channel = shareChannels.get(selectedChannelIndex);
		if (channel.state.equals("16")
				&& EmptyCheckUtil.isEmptyCollection(shareBody.user_ids)) {
			Intent intent = new Intent(this, FriendActivity.class);
			intent.putExtra("byUserId", ServerApi.getCurrentUserId());
			intent.putExtra("topTitle", getString(R.string.my_friend));
			startActivity(intent);
		} else if (channel.state.equals("18")
				&& EmptyCheckUtil.isEmptyCollection(shareBody.post_ids)
				&& EmptyCheckUtil.isEmptyCollection(shareBody.group_ids)) {
			PostAndGroupActivity.launchShared(this, true, ServerApi.getCurrentUserId());
		} else {
			startShareUpload();
		}
	}

	/**
	 * Both paths run on a new thread. A slide that already has a positive server id is first
	 * written to the local database and then goes through uploadFilesForShare. Otherwise it goes
	 * through uploadVideoForShare, which can also save the slide on the server.
	 */
	private void startShareUpload() {
		AppUtil.safeDismiss(progressDialog);

		progressDialog = AppUtil.showProgressDialog(activity, "正在提交视频...");

		if (slide.getIdInServer() != null && slide.getIdInServer() > 0) {
			new Thread(new Runnable() {
				public void run() {
					// 先更新一下本地状态
					VideoDao.getInstance().createOrUpdate((Video)slide);

					uploadFilesForShare();
					MyApplication.getMainHandler().post(new Runnable() {
						public void run() {
							AppUtil.safeDismiss(progressDialog);
						}
					});
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					uploadVideoForShare();
					MyApplication.getMainHandler().post(new Runnable() {
						public void run() {
							AppUtil.safeDismiss(progressDialog);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * If the slide is not uploaded, this requests upload signs for the video and the cover and
	 * starts a cloud write for each. When every write succeeds, it marks the slide uploaded,
	 * persists it and calls doShare on the main thread. An already uploaded slide goes straight to
	 * doShare. Runs on a worker thread, so every UI change is posted to the main handler.
	 */
	private void uploadFilesForShare() {
		if (!slide.getUploaded()) {
			MyApplication.getMainHandler().post(new Runnable() {
				public void run() {
					AppUtil.safeDismiss(progressDialog);

					progressDialog = AppUtil.showProgressDialog(
							activity, "");
					if (!slide.getUploaded()) {
						progressDialog.setMessage("正在上传视频和封面");
					} else {
						progressDialog.setMessage("正在上传封面");
					}
				}
			});

			uploadedVideoProgress = 0;
			uploadedCoverProgress = 0;
			final List<UploadFile> files = new ArrayList<>();
			uploadedFileCount = 0;
			if (!slide.getUploaded()) {
				files.add(new UploadFile(MyApplication.getResString(R.string.video),slide.getMp4Path(), UploadActivity.FILE_TYPE.sp));
			}
			files.add(new UploadFile( MyApplication.getResString(R.string.cover_photo), slide.getLogoPath(),UploadActivity.FILE_TYPE.fmtp));

			// Signs are requested for the whole list before any write starts. A failure stops here
			// with a toast and does not offer a retry.
			boolean signsOk = ServerApi.requestUploadSignsWithPosition(files, slide.getStorage());
			if (signsOk) {
				for (final UploadFile file : files) {
					CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {

						@Override
						public void onError(String error) {
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onProgress(final int length) {
							if (progressDialog == null) {
								return;
							}
							MyApplication.getMainHandler().post(new Runnable() {
								public void run() {
									// With two files, the video (index 0) counts for 80% of the
									// bar and the cover for 20%. Example: video progress 50 and
									// cover progress 100 give 40 + 20 = 60. A single file reports
									// its own progress unscaled.
									if (files.size() > 1) {
										if (files.indexOf(file) == 0) {
											uploadedVideoProgress = (int) (length * 0.8);
										} else {
											uploadedCoverProgress = (int) (length * 0.2);
										}
										progressDialog.setProgress(
												uploadedVideoProgress + uploadedCoverProgress);
									} else {
										progressDialog.setProgress(length);
									}
								}
							});
						}

						@Override
						public void onFinish(boolean success) {
							if (success) {
								// doShare runs only when the success count reaches the list size.
								// A failed file shows the retry dialog, which restarts at
								// startShareUpload and resets this count.
								uploadedFileCount += 1;
								if (uploadedFileCount == files.size()) {
									// 所有文件上传完成
									slide.setUploaded(true);
									VideoDao.getInstance().createOrUpdate((Video)slide);
									MyApplication.getMainHandler().post(new Runnable() {
										public void run() {
											doShare();
										}
									});
								}
							} else {
								MyApplication.getMainHandler().post(new Runnable() {
									public void run() {
										AppUtil.safeDismiss(progressDialog);
										ToastUtil.showToast(activity, "上传失败，请重试");
										showRetryUploadDialog();
									}
								});
							}
						}
					});
				}
			} else {
				MyApplication.getMainHandler().post(new Runnable() {
					public void run() {
						AppUtil.safeDismiss(progressDialog);
						ToastUtil.showToast(activity, "上传获取签名失败");
					}
				});
			}
		} else {
			// 已经上传过了
			MyApplication.getMainHandler().post(new Runnable() {
				public void run() {
					doShare();
				}
			});

		}
	}

	/**
	 * 上传视频文件并将缩略图也一并上传
	 */
	private void uploadVideoForShare() {

		// Same upload steps as uploadFilesForShare. The difference is that once all files are
		// written it also calls ServerApi.saveSlide on the callback thread before doShare, and an
		// already uploaded slide without a positive server id is saved here before sharing.
		if (!slide.getUploaded()) {
			MyApplication.getMainHandler().post(new Runnable() {
				public void run() {
					AppUtil.safeDismiss(progressDialog);

					progressDialog = AppUtil.showProgressDialog(
							activity, "");
					if (!slide.getUploaded()) {
						progressDialog.setMessage("正在上传视频和封面");
					} else {
						progressDialog.setMessage("正在上传封面");
					}
				}
			});

			uploadedVideoProgress = 0;
			uploadedCoverProgress = 0;
			final List<UploadFile> files = new ArrayList<>();
			uploadedFileCount = 0;
			if (!slide.getUploaded()) {
				files.add(new UploadFile(MyApplication.getResString(R.string.video),slide.getMp4Path(), UploadActivity.FILE_TYPE.sp));
			}
			files.add(new UploadFile( MyApplication.getResString(R.string.cover_photo), slide.getLogoPath(),UploadActivity.FILE_TYPE.fmtp));

			boolean signsOk = ServerApi.requestUploadSignsWithPosition(files, slide.getStorage());
			if (signsOk) {
				for (final UploadFile file : files) {
					CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {

						@Override
						public void onError(String error) {
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onProgress(final int length) {
							if (progressDialog == null) {
								return;
							}

							MyApplication.getMainHandler().post(new Runnable() {
								public void run() {
									if (files.size() > 1) {
										if (files.indexOf(file) == 0) {
											uploadedVideoProgress = (int) (length * 0.8);
										} else {
											uploadedCoverProgress = (int) (length * 0.2);
										}
										progressDialog.setProgress(
												uploadedVideoProgress + uploadedCoverProgress);
									} else {
										progressDialog.setProgress(length);
									}
								}
							});
						}

						@Override
						public void onFinish(boolean success) {
							if (success) {
								uploadedFileCount += 1;
								if (uploadedFileCount == files.size()) {
									// 所有文件上传完成
									slide.setUploaded(true);
									VideoDao.getInstance().createOrUpdate((Video)slide);
									try {
										// A false result or a ServerInterfaceException ends the
										// flow with a toast. showToast posts to the main thread
										// because this runs off it.
										boolean result = ServerApi.saveSlide(slide);
										if (result) {
											MyApplication.getMainHandler().post(new Runnable() {
												public void run() {
													doShare();
												}
											});
										} else {
											showToast("提交视频失败");
										}
									} catch (ServerInterfaceException ex) {
										ex.printStackTrace();
										showToast(ex.getMsg());
									}
								}
							} else {
								MyApplication.getMainHandler().post(new Runnable() {
									public void run() {
										AppUtil.safeDismiss(progressDialog);
										ToastUtil.showToast(activity, "上传失败，请重试");
										showRetryUploadDialog();
									}
								});
							}
						}
					});
				}
				MyApplication.getMainHandler().post(new Runnable() {
					public void run() {
						AppUtil.safeDismiss(progressDialog);
					}
				});
			} else {
				MyApplication.getMainHandler().post(new Runnable() {
					public void run() {
						AppUtil.safeDismiss(progressDialog);
						ToastUtil.showToast(activity, "上传获取签名失败");
					}
				});
			}
		} else {
			// 已经上传过了
			if (slide.getIdInServer() != null && slide.getIdInServer() > 0) {
				MyApplication.getMainHandler().post(new Runnable() {
					public void run() {
						AppUtil.safeDismiss(progressDialog);
						doShare();
					}
				});
			} else {
				try {
					boolean result = ServerApi.saveSlide(slide);
					if (result) {
						MyApplication.getMainHandler().post(new Runnable() {
							public void run() {
								doShare();
							}
						});
					} else {
						showToast("提交视频失败");
					}
				} catch (ServerInterfaceException ex) {
					ex.printStackTrace();
					showToast(ex.getMsg());
				}
			}
		}
	}

	/**
	 * Reuses the visible progress dialog or opens a new one, then runs the share request on the
	 * AsyncTask thread pool. doInBackground reads the selected channel and the check states, calls
	 * shareVideo, and prepares a compressed cover. onPostExecute then shares on the UI thread.
	 */
	public void doShare() {
		if (progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.setMessage("正在准备分享...");
		}else {
			AppUtil.safeDismiss(progressDialog);
			progressDialog = AppUtil.showProgressDialog(activity, "正在准备分享...");
		}

		new AsyncTask<String, Object, Integer>() {
			private ShareObject shareObject;

			@Override
			protected Integer doInBackground(String... shareContentInfo) {

				String channel = shareChannels
						.get(ShareActivity.this.selectedChannelIndex).state;

				// The square and material checks are offered only for types 5 and 7; other types
				// go to the square as before. Only the materials left checked are sent.
				List<Material> checkedMaterials = new ArrayList<>();
				for (Material material : materials) {
					if (material.getSelected()) {
						checkedMaterials.add(material);
					}
				}
				// Example: a type 5 slide with the square unchecked sends false; a type 3 slide
				// sends true whatever the check says. Materials are sent only while the material
				// check is on, and otherwise null.
				shareObject = ServerApi.shareVideo(
						ShareActivity.this.slide.getIdInServer(), channel,
						!isShareableSlideType() || squareShareCheck.isSelected(), true, true,
						materialShareCheck.isSelected() ? checkedMaterials : null, shareBody, null, "film");
				if (shareObject != null) {

					// The compressed copy sits next to the cover with a suffix added: for instance
					// "/x/cover.jpg" gives "/x/cover.jpg_mini.jpg".
					String miniPath = ShareActivity.this.slide.getLogoPath() + "_mini.jpg";

					shareHelper.cacheCompressedImage(
							ShareActivity.this.slide.getLogoPath(), miniPath);
					shareObject.mini_path = miniPath;
					shareObject.channel = channel;
					shareObject.share_type = "normal";

					return 1;
				}

				return -1;
			}
			@Override
			protected void onPostExecute(Integer result) {

				onShareReady(result);

			}

			protected void onShareReady(Integer result) {

				AppUtil.safeDismiss(progressDialog);

				// Cleared on success and on failure alike, so a later share to "16" or "18" asks
				// for recipients again.
				shareBody.user_ids = null;
				shareBody.post_ids = null;
				shareBody.group_ids = null;

				// 1 means shareVideo returned an object. On -1 only the dialog is dismissed and
				// the recipient lists cleared.
				if (result == 1) {
					setResult(RESULT_OK);
					shareHelper.share(shareObject);
					if (materialAdapter != null) {
						materialAdapter.notifyDataSetChanged();
					}
					// The VIP prompt is scheduled only for a known user whose vip value is "0" and
					// who has not stored the "check" preference. It appears after 1000 ms, unless
					// the activity has been destroyed by then. Its left button stores "check" as
					// true, so it is not shown again. Each skipped case reports its reason through
					// reportShareMessage.
					if(currentUser!=null&&currentUser.getVip().equals("0")){
						SharedPreferences preferences = MyPreference.INSTANCE.getSharedPreference();
						boolean check = preferences.getBoolean("check", false);
						if(!check){
							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(destroyed){
										reportShareMessage("界面已经销毁");
										return;
									}
									final MessageDialog dialog = new MessageDialog(ShareActivity.this);
									dialog.setContentText(getString(R.string.buy_vip_content));
									dialog.setLeftText(getString(R.string.not_remind));
									dialog.setRightText(getString(R.string.ok));
									dialog.setListener(new MessageDialog.ButtonCallback() {
										@Override
										public void onPositive() {
											StatService.onEvent(ShareActivity.this, "pay_where","share");
											ColorvEvent.report(101300, ColorvEvent.EVENT_SER_BUY_VIP_7.values().length, ColorvEvent.EVENT_SER_BUY_VIP_7.click_sure.ordinal());
											VipCenterActivity.start(ShareActivity.this,"share");
										}

										@Override
										public void onNegative() {
											SharedPreferences.Editor edit = MyPreference.INSTANCE.getSharedPreference().edit();
											edit.putBoolean("check",true);
											edit.apply();
										}
									});

									ColorvEvent.report(101300, ColorvEvent.EVENT_SER_BUY_VIP_7.values().length, ColorvEvent.EVENT_SER_BUY_VIP_7.pop_buy_vip.ordinal());
									dialog.show();
								}
							},1 * 1000);
						}else{
							reportShareMessage("上一次选择了不再提醒");
						}
					}else{
						reportShareMessage(currentUser==null?"currentUser为空":(currentUser.getVip().equals("0")?"不是vip"+currentUser.getVip():"是vip"+currentUser.getVip()));
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
	}

	/**
	 * Takes the first non-empty list in the order groups, posts, users. Only that one list is
	 * stored, and the selection resumes through onChannelSelected. An event with all three lists
	 * empty does nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectEvent(SelectGroupOrUserPostEvent event) {
		if (EmptyCheckUtil.hasCollectionItems(event.groupIds)) {
			shareBody.group_ids = event.groupIds;
			onChannelSelected();
		} else if (EmptyCheckUtil.hasCollectionItems(event.postIds)) {
			shareBody.post_ids = event.postIds;
			onChannelSelected();
		} else if (EmptyCheckUtil.hasCollectionItems(event.userIds)) {
			shareBody.user_ids = event.userIds;
			onChannelSelected();
		}
	}

	/**
	 * Only request code 1002 with RESULT_OK is handled here: it refreshes currentUser and resumes
	 * the pending channel selection with the stored index.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1002 && resultCode == RESULT_OK) {
			currentUser = ServerApi.getCurrentUser();
			onChannelSelected();
		}
	}

	/**
	 * Shows one grid cell per entry of shareChannels. TaskInfo.size is used as the image resource
	 * and TaskInfo.id as the label text.
	 */
	public class ShareChannelAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return shareChannels.size();
		}

		@Override
		public Object getItem(int position) {

			return getChannel(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public TaskInfo getChannel(int position) {
			return shareChannels.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TaskInfo channel = shareChannels.get(position);

			ShareChannelViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ShareActivity.this).inflate(R.layout.item_share,
						parent, false);

				holder = new ShareChannelViewHolder();
				holder.channelLogo = (ImageView) convertView
						.findViewById(R.id.share_logo);
				holder.channelName = (TextView) convertView
						.findViewById(R.id.share_name);

				// The holder is stored under R.id.tag_first so that recycled cells can be rebound
				// without looking up their child views again.
				convertView.setTag(R.id.tag_first, holder);
			} else {
				holder = (ShareChannelViewHolder) convertView.getTag(R.id.tag_first);
			}

			holder.channelLogo.setImageResource(channel.size);
			holder.channelName.setText(channel.id);

			return convertView;
		}

		public class ShareChannelViewHolder {
			public ImageView channelLogo;
			public TextView channelName;
		}
	}

	/**
	 * Lists the entries of materials, each with a cover image, an editable name and a check. Edits
	 * and check changes are written straight into the Material objects that doShare later reads.
	 */
	public class MaterialAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return materials.size();
		}

		@Override
		public Object getItem(int position) {
			return getMaterial(position);
		}

		public Material getMaterial(int position) {
			return materials.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Material material = getMaterial(position);

			MaterialViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(ShareActivity.this).inflate(
						R.layout.item_material_share, parent, false);

				holder = new MaterialViewHolder();
				holder.checkView = convertView.findViewById(R.id.check);
				holder.logoView = (ImageView) convertView.findViewById(R.id.logo);
				holder.nameInput = (EditText) convertView.findViewById(R.id.name);
				holder.messageView = (TextView) convertView
						.findViewById(R.id.message);

				convertView.setTag(R.id.tag_first, holder);
			} else {
				holder = (MaterialViewHolder) convertView.getTag(R.id.tag_first);
			}

			ImageLoader.loadImage(holder.logoView,
					material.getLogoPath(), material.getLogoEtag(), null, false);
			// The old watcher must be removed before setText. Otherwise, on a recycled row,
			// setText would fire the previous watcher and write this material's name into the
			// material the row showed before.
			if (holder.listener != null) {
				holder.nameInput.removeTextChangedListener(holder.listener);
				holder.listener = null;
			}
			holder.nameInput.setText(material.getName());
			// A material already shared has no check, shows the message view and cannot be
			// renamed; no listener is attached to it.
			if (material.getShared()) {
				holder.checkView.setVisibility(View.INVISIBLE);
				holder.messageView.setVisibility(View.VISIBLE);
				holder.nameInput.setEnabled(false);
			} else {
				MaterialItemListener listener = new MaterialItemListener(
						holder, material);
				holder.checkView.setVisibility(View.VISIBLE);
				holder.checkView.setSelected(material.getSelected());
				holder.checkView.setOnClickListener(listener);
				holder.messageView.setVisibility(View.GONE);
				holder.nameInput.setEnabled(true);
				holder.nameInput.addTextChangedListener(listener);
				holder.listener = listener;
			}

			return convertView;
		}

		public class MaterialViewHolder {
			public View checkView;
			public ImageView logoView;
			public EditText nameInput;
			public TextView messageView;
			public MaterialItemListener listener;
		}

		/**
		 * Keeps one Material in sync with its row. Text changes overwrite the material's name, and
		 * a tap on the check flips both the view state and the material's selected flag.
		 */
		public class MaterialItemListener implements TextWatcher,
				View.OnClickListener {

			private MaterialViewHolder holder;
			private Material material;

			public MaterialItemListener(MaterialViewHolder holder,
										Material material) {
				this.holder = holder;
				this.material = material;
			}

			@Override
			public void afterTextChanged(Editable s) {
				material.setName(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void onClick(View v) {
				holder.checkView.setSelected(!holder.checkView.isSelected());
				material.setSelected(holder.checkView.isSelected());
			}
		}
	}

	/**
	 * Wraps the text in a JSON object under "message" and reports it with status code 125. A JSON
	 * error is only printed.
	 */
	private void reportShareMessage(String message){
		JSONObject json=new JSONObject();
		try {
			json.put("message", message);
			Analytics.reportStatus(125, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Posts the toast to the main thread, because callers include upload callbacks and worker
	 * threads.
	 */
	private void showToast(final String message) {
		MyApplication.getMainHandler().post(new Runnable() {
			public void run() {
				ToastUtil.showToast(getApplicationContext(), message);
			}
		});
	}

	/**
	 * Shown only while the activity is neither destroyed nor finishing. The positive button reruns
	 * the whole flow from startShareUpload, and the dialog cannot be dismissed by touching outside
	 * it.
	 */
	private void showRetryUploadDialog() {
		if(activity!=null&&!activity.isDestroyed()&&!activity.isFinishing()){
			final MessageDialog dialog = new MessageDialog(activity);
			dialog.setContentText("上传失败，是否重新上传？");
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setListener(new MessageDialog.ButtonCallback() {
				@Override
				public void onPositive() {
					startShareUpload();
				}

				@Override
				public void onNegative() {
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Set before unregistering, so a VIP prompt still pending in mainHandler sees it when it
		// runs.
		destroyed=true;
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
