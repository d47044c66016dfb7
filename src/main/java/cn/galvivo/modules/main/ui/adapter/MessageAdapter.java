package cn.galvivo.modules.main.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.main.model.bean.MessageList;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.MessageListActivity;
import cn.galvivo.ui.dialog.CenterPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageAdapter extends BaseListLoader {
	private XBaseView recyclerView;
	private List<MessageList.MessageItem> messages = new ArrayList<>();

	private MessageListActivity activity;
	private Context context;
	private String type;

	public MessageAdapter(Context context, String type) {
		this.context = context;
		this.type = type;
		// Activity callbacks (loading, caching, list data) are used only when the context is an
		// Activity. Otherwise refresh, load-more and delete-caching do nothing.
		if (context instanceof Activity) {
			activity = (MessageListActivity) context;
		}
	}

	public void setRecyclerView(XBaseView recyclerView) {
		this.recyclerView = recyclerView;
	}

	@Override
	protected Context getLoaderContext() {
		return context;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_app_message;
	}

	@Override
	public void bindItem(Object vh, int position, Object msg, int total) {
		bindMessage((MessageViewHolder) vh, position, (MessageList.MessageItem) msg, total);
	}

	/**
	 * The layout depends on type. "comment"/"like" show the related-item panel on the right with
	 * its own unread dot. "follow"/"notification" show the time and unread dot on the left. Any
	 * other type sets only photo, title and top blank.
	 */
	public void bindMessage(MessageViewHolder holder, int position, final MessageList.MessageItem message, int total) {
		holder.commentLayout.clearFocus(); //清除焦点

		holder.photo.setHeadIcon(null, message.icon, message.vip);
		holder.photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				jumpAndMarkRead(message.icon_route, message);
			}
		});
		holder.photo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showDeleteMenu(message);
				return true;
			}
		});

		// Only the first row gets the top spacer.
		if (position == 0) {
			holder.topBlank.setVisibility(View.VISIBLE);
		} else{
			holder.topBlank.setVisibility(View.GONE);
		}

		// Cleared before branching so a recycled row doesn't keep a related-item listener. Only
		// the comment/like branch installs a new one.
		holder.otherItem.setOnClickListener(null);
		holder.titleView.setText("" + message.title);
		if ("comment".equals(type) || "like".equals(type)) {
			holder.contentTimeView.setVisibility(View.VISIBLE);
			holder.otherItem.setVisibility(View.VISIBLE);
			holder.leftTimeView.setVisibility(View.GONE);
			holder.leftRedPoint.setVisibility(View.GONE);

			holder.commentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (message.item != null) {
						jumpAndMarkRead(message.item.route, message);
					}
				}
			});
			holder.commentLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showDeleteMenu(message);
					return true;
				}
			});

			holder.otherItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (message.related_item != null) {
						jumpAndMarkRead(message.related_item.route, message);
					}
				}
			});
			holder.otherItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showDeleteMenu(message);
					return true;
				}
			});

			// "1" means read; null or any other value shows the unread dot.
			if (message.read != null && message.read.equals("1")) {
				holder.otherRedPoint.setVisibility(View.GONE);
			} else {
				holder.otherRedPoint.setVisibility(View.VISIBLE);
			}
			holder.contentTimeView.setText("" + message.time);
			if (message.item != null
					&& message.item.type != null
					&& message.item.type.equals("string")) {
				holder.contentText.setVisibility(View.VISIBLE);
				holder.deleteTipView.setVisibility(View.GONE);
				// Plain text is set first. It is replaced by the spanned version below only when
				// the content has links.
				holder.contentText.setText("" + message.item.content);
				if (EmptyCheckUtil.hasText(message.item.content)) {
					if (EmptyCheckUtil.hasCollectionItems(message.item.links)) {
						SpannableString ss = new SpannableString(message.item.content);
						for (int i = 0; i < message.item.links.size(); i++) {
							final MessageList.LinkItem link = message.item.links.get(i);
							// A link is styled only when 0 <= start < end < content length. Others
							// are skipped, so setSpan is never called out of range.
							if (link.end > link.start &&
									link.start >= 0 &&
									link.end < message.item.content.length()) {
								final int start_index = link.start;
								final int end_index = link.end;
								ForegroundColorSpan redSpan = new ForegroundColorSpan(
										Color.parseColor("#789fdf"));
								ss.setSpan(redSpan, start_index, end_index,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

								ClickableSpan clickableSpan = new ClickableSpan() {
									@Override
									public void updateDrawState(TextPaint ds) {
										// 去掉下划线
										ds.setUnderlineText(false);
									}

									@Override
									public void onClick(View view) {
										jumpAndMarkRead(link.route, message);
									}
								};
								ss.setSpan(clickableSpan, start_index, end_index,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						holder.contentText.setText(ss);
						// Without LinkMovementMethod the ClickableSpans get no taps.
						holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			} else {
				holder.contentText.setVisibility(View.GONE);
				holder.deleteTipView.setVisibility(View.VISIBLE);
			}

			if (message.related_item != null) {
				// For "pic" the content is used as an image URL. A null related_item shows the
				// same tip as "invalid".
				if ("pic".equals(message.related_item.type)) {
					holder.otherContent.setVisibility(View.GONE);
					holder.otherTipView.setVisibility(View.GONE);
					holder.otherPhoto.setVisibility(View.VISIBLE);
					ImageLoader.loadImageDirect(context, message.related_item.content,
						R.drawable.placeholder_100_100, holder.otherPhoto);
				} else if ("string".equals(message.related_item.type)) {
					holder.otherContent.setVisibility(View.VISIBLE);
					holder.otherTipView.setVisibility(View.GONE);
					holder.otherPhoto.setVisibility(View.GONE);
					holder.otherContent.setText("" + message.related_item.content);
				} else if ("invalid".equals(message.related_item.type)) {
					holder.otherContent.setVisibility(View.GONE);
					holder.otherTipView.setVisibility(View.VISIBLE);
					holder.otherPhoto.setVisibility(View.GONE);
				}
			} else {
				holder.otherContent.setVisibility(View.GONE);
				holder.otherTipView.setVisibility(View.VISIBLE);
				holder.otherPhoto.setVisibility(View.GONE);
			}
		} else if ("follow".equals(type) || "notification".equals(type)) {
			holder.contentTimeView.setVisibility(View.GONE);
			holder.otherItem.setVisibility(View.GONE);
			holder.leftTimeView.setVisibility(View.VISIBLE);
			holder.commentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (message.item != null) {
						jumpAndMarkRead(message.item.route, message);
					}
				}
			});
			holder.commentLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showDeleteMenu(message);
					return true;
				}
			});

			if ("1".equals(message.read)) {
				holder.leftRedPoint.setVisibility(View.GONE);
			} else {
				holder.leftRedPoint.setVisibility(View.VISIBLE);
			}

			holder.leftTimeView.setText("" + message.time);
			if (message.item != null
					&& message.item.type != null
					&& message.item.type.equals("string")) {
				holder.contentText.setVisibility(View.VISIBLE);
				holder.deleteTipView.setVisibility(View.GONE);
				holder.contentText.setText("" + message.item.content);
			} else {
				holder.contentText.setVisibility(View.GONE);
				holder.deleteTipView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void notifyLoadingChanged(boolean first) {
		if (activity != null) activity.loadMessages(true, null);
	}

	@Override
	public void notifyLoadingFinished(boolean first) {
		// Paging uses the seq of the last loaded message as the cursor. Nothing is requested while
		// the list is empty.
		if (activity != null
				&& EmptyCheckUtil.hasCollectionItems(activity.listView.getData())) {
			MessageList.MessageItem lastMsg = (MessageList.MessageItem) activity.listView.getData()
					.get(activity.listView.getData().size() - 1);
			activity.loadMessages(false, lastMsg.seq);
		}
	}

	@Override
	public void onItemClick(View view, Object obj) {
		onItemSelected(view, (MessageList.MessageItem) obj);
	}

	public void onItemSelected(View view, MessageList.MessageItem item) {
	}

	@Override
	public MessageViewHolder createHolder(View view, boolean init) {
		return new MessageViewHolder(view, init);
	}

	/**
	 * A null route does nothing. The item is marked read only if jump() returns without throwing;
	 * an exception leaves it unread and is only printed.
	 */
	private void jumpAndMarkRead(JSONObject route, MessageList.MessageItem item) {
		if (route == null){
			return;
		}
		try {
            UnifyJumpHandler.INS.jump(context, route, false);
			item.read = "1";
			if (recyclerView != null) {
				// Rebinds just this row so its unread dot disappears.
				recyclerView.getItemAdapter().notifyItemChanged(recyclerView.getData().indexOf(item));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers a single "delete" entry. The row is removed only after the server answers with state
	 * 200.
	 */
	private void showDeleteMenu(final MessageList.MessageItem message) {
		List<PopStringItem> items = new ArrayList<>();
		items.add(new PopStringItem("delete_item",
				MyApplication.getResString(R.string.delete)));
		CenterPopDialog popDialog = new CenterPopDialog(context);
		popDialog.setItems(items);
		popDialog.setListener(new PopStringDialog.PopItemListener() {
			@Override
			public void onItemClick(PopStringItem item) {
				RetrofitManager.getInstance().getApi().deleteMessage(message.message_id).enqueue(new Callback<BaseResponse<String>>() {

					@Override
					public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
						BaseResponse<String> body = response.body();
						if (body == null) return;
						if (body.state != 200) return;
						if(activity != null) {
							// After removal the remaining list is written back to the cache, so a
							// reload from cache doesn't bring the row back.
							activity.listView.getItemAdapter().removeItem(message);
							MessageList msgList = new MessageList();
							msgList.notices = activity.listView.getData();
							activity.cacheMessages(msgList);
						}
					}

					@Override
					public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
						// On network failure the row stays in the list.
						call.cancel();
					}
				});
			}
		});
		popDialog.show();

	}

	public static class MessageViewHolder extends ItemViewHolder {
		public HeadIconView photo;
		public TextView titleView;

		public TextView leftTimeView;
		public ImageView leftRedPoint;

		public TextView contentText;
		public TextView deleteTipView;
		public TextView contentTimeView;

		public RelativeLayout otherItem;
		public ImageView otherRedPoint;
		public ImageView otherPhoto;
		public TextView otherContent;
		public TextView otherTipView;

		public LinearLayout commentLayout;
		public View topBlank;

		public MessageViewHolder(View view, boolean init) {
			super(view, init);
			if (init) {
				photo = (HeadIconView) view.findViewById(R.id.hiv_photo);
				titleView = (TextView) view.findViewById(R.id.tv_title);

				leftTimeView = (TextView) view.findViewById(R.id.tv_left_time);
				leftRedPoint = (ImageView) view.findViewById(R.id.iv_content_red_point);

				contentText = (TextView) view.findViewById(R.id.tv_content);
				deleteTipView = (TextView) view.findViewById(R.id.tv_delete_tip);
				contentTimeView = (TextView) view.findViewById(R.id.tv_content_time);

				otherItem = (RelativeLayout) view.findViewById(R.id.rl_other_item);
				otherRedPoint = (ImageView) view.findViewById(R.id.iv_red_point);
				otherPhoto = (ImageView) view.findViewById(R.id.iv_other_photo);
				otherContent = (TextView) view.findViewById(R.id.tv_other_content);
				otherTipView = (TextView) view.findViewById(R.id.tv_tip);

				commentLayout = (LinearLayout) view.findViewById(R.id.ll_comment);
				topBlank = view.findViewById(R.id.view_top_blank);
			}
		}
	}
}
