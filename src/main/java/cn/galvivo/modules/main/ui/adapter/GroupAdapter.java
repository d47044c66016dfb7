/*
 * Binds Group records into rows of a list loader: a logo, title, description and a row of tag
 * labels that stops growing once the tags' measured widths would reach the screen width minus
 * 80dp. The base loader supplies the layout, holder and click plumbing, and bindItem hands each
 * row to bindGroup. In selectable mode, item clicks go to the listener's onGroupClick and no route
 * jumps are attached. Otherwise the logo and right-hand container jump to the group's routes.
 * Loading-state callbacks from the base class are forwarded to the same optional listener.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.model.bean.Group;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class GroupAdapter extends BaseListLoader{
	/**
	 * Fixed once, when the class is first loaded, from the screen width at that moment; every tag
	 * row in every adapter instance shares this limit.
	 */
	private static final int maxTagWidth = MyApplication.getScreenRect().width()
			- AppUtil.dp2px(80);
	/**
	 * Decides between two click modes: listener-driven selection when true, route jumps from the
	 * logo and right-hand container when false.
	 */
	private boolean selectable = false;
	/**
	 * Only affects the row at position 0; every other row always shows its divider.
	 */
	private boolean showTopBorder = false;//是否顶部显示分割线
	/**
	 * May stay null; every use checks for null first, so without a listener clicks and loading
	 * events are dropped.
	 */
	private GroupActionListener listener;
	private Context context;

	public interface GroupActionListener {
		void onGroupClick(Group group);

		void onLoadingChanged(boolean isLoading);

		void onLoadingFinished(boolean succ);
	}

	public GroupAdapter(Context c, boolean selectable) {
		this.context = c;
		this.selectable = selectable;
	}

	public void setShowTopBorder(boolean showTopBorder) {
		this.showTopBorder = showTopBorder;
	}

	public void setListener(GroupActionListener listener) {
		this.listener = listener;
	}

	@Override
	protected Context getLoaderContext() {
		return context;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_user_group;
	}

	@Override
	public void bindItem(Object vh, int position, Object group, int total) {
		// Throws ClassCastException if the base loader passes an item that is not a Group or a
		// holder not made by createHolder.
		final Group groupInfo = (Group) group;
		bindGroup((GroupViewHolder)vh, position, groupInfo, total);
	}

	public void bindGroup(GroupViewHolder vh, int position, final Group group, int total){
		// When a URL has no text the view is left untouched rather than cleared, so it keeps
		// whatever it showed before.
		if (EmptyCheckUtil.hasText(group.logo_url)) {
			ImageLoader.loadImageDirect(context, group.logo_url,
					R.drawable.placeholder_100_100, vh.groupPic);
		}
		if (EmptyCheckUtil.hasText(group.mark_url)) {
			ImageLoader.loadImageDirect(context, group.mark_url, 0, vh.markView);
		}
		if (EmptyCheckUtil.hasText(group.group_active_mark)) {
			ImageLoader.loadImageDirect(context, group.group_active_mark, 0,
                    vh.activeIconView);
		}
		// String concatenation turns a null title or description into the text "null" rather than
		// throwing.
		vh.titleView.setText("" + group.title);
		vh.descView.setText("" + group.desc);
		// Tags are rebuilt from scratch on every bind, so old labels must go before the width
		// count starts at zero.
		vh.tagLayout.removeAllViews();
		// Running width: each tag adds its measured width plus 10dp, matching the right margin
		// createTagView gives it.
		int totalWidth = 0;
		// The active tag always comes first and gets its own colour, so it claims width before any
		// normal tag.
		if (EmptyCheckUtil.hasText(group.group_active)) { // 活动标签
			TextView tagView = createTagView(group.group_active);
			tagView.setTextColor(context.getResources().getColor(
					R.color.v4_active));
			totalWidth += tagView.getMeasuredWidth();
			totalWidth += AppUtil.dp2px(10);
			// 限制显示范围
			if (totalWidth >= maxTagWidth) {
				return;
			} else {
				vh.tagLayout.addView(tagView);
			}
		}
		if (EmptyCheckUtil.hasCollectionItems(group.tag)) { // 普通标签
			for (int i = 0; i < group.tag.size(); i++) {
				String tag = group.tag.get(i);
				// Blank tags are skipped and add no width.
				if (EmptyCheckUtil.hasText(tag)) {
					TextView tagView = createTagView(tag);
					tagView.setTextColor(context.getResources().getColor(
                            R.color.v4_normal));
					totalWidth += tagView.getMeasuredWidth();
					totalWidth += AppUtil.dp2px(10);
					// 限制显示范围
					if (totalWidth >= maxTagWidth) {
						break;
					} else {
						vh.tagLayout.addView(tagView);
					}
				}
			}
		}

		// A listener is only set here, never removed, and only when the route is non-null and the
		// adapter is not selectable.
		if (group.icon_route != null && !selectable) {
			vh.groupPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UnifyJumpHandler.INS.jump(context, group.icon_route, false);
				}
			});
		}
		if (group.group_route != null && !selectable) {
			vh.rightContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    UnifyJumpHandler.INS.jump(context, group.group_route, false);
				}
			});
		}

		// The first row swaps the divider for plain padding unless setShowTopBorder(true) was
		// called.
		if (position == 0 && !this.showTopBorder){
			vh.border.setVisibility(View.GONE);
			vh.borderPadding.setVisibility(View.VISIBLE);
		} else{
			vh.border.setVisibility(View.VISIBLE);
			vh.borderPadding.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyLoadingChanged(boolean isLoading) {
		if (listener != null) {
			listener.onLoadingChanged(isLoading);
		}
	}

	@Override
	public void notifyLoadingFinished(boolean first) {
		if (listener != null) {
			// Forwards the flag unchanged to the listener's onLoadingFinished.
			listener.onLoadingFinished(first);
		}
	}

	@Override
	public GroupViewHolder createHolder(View view, boolean init) {
		return new GroupViewHolder(view, init);
	}

	@Override
	public void onItemClick(View view, Object obj) {
		onItemSelected(view, (Group) obj);
	}

	public void onItemSelected(View view, Group group) {
		// Clicks reach the listener only in selectable mode; otherwise they do nothing here.
		if (selectable && listener != null) {
			listener.onGroupClick(group);
		}
	}

	/**
	 * Measuring with UNSPECIFIED specs gives the label its natural width before layout, which is
	 * 5dp of padding on each side plus the 11sp text. bindGroup relies on this for
	 * getMeasuredWidth.
	 */
	private TextView createTagView(String content) {
		TextView tag = new TextView(context);
		tag.setPadding(AppUtil.dp2px(5), AppUtil.dp2px(2), AppUtil.dp2px(5),
				AppUtil.dp2px(2));
		tag.setGravity(Gravity.CENTER);
		tag.setText(content);
		tag.setTextSize(11);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, AppUtil.dp2px(4), AppUtil.dp2px(10),
				AppUtil.dp2px(4));
		tag.setLayoutParams(lp);
		tag.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		return tag;
	}

	/**
	 * Views are looked up only when init is true; with init false every field stays null.
	 */
	public static class GroupViewHolder extends ItemViewHolder {
		public RoundRectImageView groupPic;
		public TextView titleView;
		public TextView descView;
		public LinearLayout tagLayout;
		public LinearLayout rightContainer;

		public View border;
		public View borderPadding;
		public ImageView markView;
		public ImageView activeIconView;

		public GroupViewHolder(View view, boolean init) {
			super(view, init);
			if (init) {
				groupPic = (RoundRectImageView) view.findViewById(
						R.id.rriv_group_pic);
				titleView = (TextView) view.findViewById(R.id.tv_group_title);
				descView = (TextView) view.findViewById(R.id.tv_group_desc);
				tagLayout = (LinearLayout) view.findViewById(
						R.id.ll_group_tag);
				rightContainer = (LinearLayout) view.findViewById(
						R.id.ll_right_continer);
				border = view.findViewById(R.id.border);
				borderPadding = view.findViewById(R.id.border_padd);

				markView = (ImageView) view.findViewById(R.id.iv_group_mark);
				activeIconView = (ImageView) view.findViewById(R.id.iv_active_icon);
			}
		}
	}
}
