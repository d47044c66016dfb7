/*
 * Specialises QuanAdapter2 for the posts of one bar, using PostApi for refresh and like calls and
 * adding a settings menu whose entries depend on the viewer's role. The bar set through setPostBar
 * carries the rank that grants powers: "30" or "20" counts as a manager, and only "30" may promote
 * others. Each menu choice runs an AsyncTask that calls the server in the background, then updates
 * the list and shows a toast in onPostExecute. When a manager deletes someone else's post, a
 * follow-up dialog offers to ban that user from the bar.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.QuanData;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends QuanAdapter2 {
	
	/**
	 * May be null, in which case isBarManager returns false and the ban and set-manager requests
	 * return false without calling the server.
	 */
	private PostBar postBar;
	
	public PostAdapter(Context context) {
		super(context);
		// Inherited fields set up here so the base adapter tags comments and events as coming from
		// the post page.
		commentKind = "postx_item";
		sourcePage = ColorvPlace.post.name();
	}

	public void setPostBar(PostBar postBar){
		this.postBar = postBar;
	}

	/**
	 * The id of the last loaded feed, the cursor of the next page; null when nothing is loaded.
	 */
	public Integer getLastId() {
		List<QuanData> list = getDataList();
		// Example: loaded ids 5, 9, 12 give 12 as the cursor for the next page.
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1).getId();
	}
	private boolean isCurrentUser(Integer userId) {
		if(ServerApi.isLoggedIn()) {
			// userId must not be null while logged in, since equals is called on it.
			return userId.equals(ServerApi.getCurrentUserId());
		}else {
			return false;
		}
	}
	private boolean isBarManager() {
		boolean ret = false;
		if(postBar != null) {
			// Constant-first equals keeps a null rank from throwing; rank "30" or "20" both count
			// as manager.
			if("30".equals(postBar.getRank()) ||
					("20".equals(postBar.getRank()))) {
				ret = true;
			}
		}
		return ret;
	}
	@Override
	protected boolean shouldShowFollow(User user) {
		// Shown for the viewer's own posts, and for every post when the viewer manages the bar.
		return isCurrentUser(user.getIdInServer()) || isBarManager();
	}
	
	@Override
	protected void showSettingMenu(View view, final QuanData data) {
		// Example menus: a rank "20" manager gets top, delete and cancel. A rank "30" owner
		// looking at a non-manager's post also gets set_manager. An ordinary user gets delete only
		// on their own post, and everyone gets cancel.
		List<PopStringItem> items = new ArrayList<PopStringItem>();
		if(isBarManager()) {
			items.add(new PopStringItem(
					"top",
					MyApplication.getResString(R.string.top)));
			items.add(new PopStringItem("delete", 
					MyApplication.getResString(R.string.delete)));
			if (postBar != null) {
				if("30".equals(postBar.getRank())
						//自己和已是管理员的用户不能再设为管理员
						&& !"20".equals(data.getUser().getRank())
						&& !isCurrentUser(data.getUser().getIdInServer())) {
					items.add(new PopStringItem(
							"set_manager",
							MyApplication.getResString(R.string.is_manager)));
				}
			}
		}else {
			if(isCurrentUser(data.getUser().getIdInServer())) {
				items.add(new PopStringItem("delete", 
						MyApplication.getResString(R.string.delete)));
			}
		}
		
		items.add(new PopStringItem(
				"cancel",
				MyApplication.getResString(R.string.cancel)));
		
		if (EmptyCheckUtil.hasCollectionItems(items)) {
			BottomPopDialog popDialog = new BottomPopDialog(context);
            popDialog.setItems(items);
			popDialog.setListener(new PopStringDialog.PopItemListener() {
                @Override
                public void onItemClick(PopStringItem item) {
                    // "cancel" matches no branch, so choosing it starts no request.
                    if (item.getId().equals("top")) {
                        topPost(data);
                    } else if (item.getId().equals("delete")) {
                        removeMember(data);
                    } else if (item.getId().equals("set_manager")) {
                        setManager(data);
                    }
                }
            });
			popDialog.show();
		}
	}

	@Override
	protected QuanData loadQuan(Integer id) {
		return PostApi.getQuanData(PostApi.itemRefreshUrl, id);
	}

	@Override
	protected Boolean requestLike(Integer id, boolean isLiked, String userId) {
		return PostApi.setItemLiked(PostApi.itemOperationUrl, id, isLiked);
	}
	
	//设置管理员
	private void setManager(final QuanData data) {
		AsyncTask<QuanData, Void, Boolean> task = new AsyncTask<QuanData, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(QuanData... params) {
				QuanData quanData = params[0];
				if (quanData != null && postBar != null) {
					// Runs off the main thread; the bar id and the author's user id identify the
					// promotion.
					return PostApi.approveAdmin(postBar.getIdInServer(), quanData.getUser().getUserId());
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Updating the local rank makes the menu stop offering set_manager for this
					// user without a reload.
					data.getUser().setRank("20");
					ToastUtil.showToast(context, MyApplication.getResString(R.string.is_manager) + MyApplication.getResString(R.string.success));
				} else {
					ToastUtil.showToast(context, MyApplication.getResString(R.string.is_manager) + MyApplication.getResString(R.string.fail));
				}
			};
		};
		task.execute(data);
	}

	//删除
	private void removeMember(final QuanData data) {
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				return PostApi.refreshItem(PostApi.itemDeleteUrl, data.getId());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// The post leaves the list only after the server confirms the delete.
					removeItem(data);
					//以下是询问是否将其踢出相关群组的逻辑
					final int  intValue = data.getUser().getUserId();
					// A ban is only offered to managers, and never for their own posts.
					if(!isBarManager() || isCurrentUser(intValue)) return;
					
					final MessageDialog dialog = new MessageDialog(context);
					dialog.setTitleText(MyApplication.getResString(R.string.is_ok));
					dialog.setLeftText(MyApplication.getResString(R.string.no));
					dialog.setRightText(MyApplication.getResString(R.string.yes));
					dialog.setContentText(
							MyApplication.getResString(R.string.ban_user));
					dialog.setListener(new MessageDialog.ButtonCallback() {
						@Override
						public void onPositive() {
							
							//再次发请求，禁止这个用户加入该剧组
							new AsyncTask<String, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(String... params) {
									if(postBar != null) {
										// intValue was captured as final before the dialog so this
										// inner background task can use it.
										return PostApi.banUser(postBar.getIdInServer(), intValue);
									}
									return false;
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									if(result) {
										ToastUtil.showToast(context,
												"成功将" + data.getUser().getName() + "踢出该剧组");
										if(postBar != null) {
											// Adjusts the local follower count by one so the bar's
											// count reflects the ban without refetching.
											postBar.setFollowersCount(postBar.getFollowersCount() - 1);
										}
									}else {
										ToastUtil.showToast(context,
												"将" + data.getUser().getName() + "踢出剧组失败");
									}
								};
								
							}.execute();
						}

						@Override
						public void onNegative() {
						}
					});
					dialog.show();
				}
			};
		};
		task.execute();
	}

	//置顶
	private void topPost(final QuanData data) {
		// The id is read on the main thread and passed through execute, so a null id skips the
		// server and reports failure.
		final Integer id = data.getId();
		new AsyncTask<Integer, Void, Boolean>() {

			private Dialog dialog;

			@Override
			protected Boolean doInBackground(Integer... params) {
				Integer postId = params[0];
				if (postId != null) {
					return ServerApi.setTop(postId);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The progress dialog from onPreExecute is dismissed before the result toast,
				// whether or not the request succeeded.
				AppUtil.safeDismiss(dialog);
				if (result) {
					// Only reorders the local list after the server accepts the pin.
					moveToTop(data);
					ToastUtil.showToast(context, MyApplication.getResString(R.string.top_success));
				} else {
					ToastUtil.showToast(context, MyApplication.getResString(R.string.top_fail));
				}
			}

			@Override
			protected void onPreExecute() {
				dialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.submit));
			}
		}.execute(id);
	}

}
