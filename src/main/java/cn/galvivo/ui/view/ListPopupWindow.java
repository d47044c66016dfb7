/*
 * Dropdown popup that lists PopStringItem rows (optional icon, badge, coloured name) and reports
 * the tapped item. While it is shown, the host Activity window is dimmed to 50% alpha, and
 * dismiss() restores it to full. The context must be an Activity, because its window attributes
 * are taken in the constructor. Each show overload does nothing when the popup is already showing.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.util.AppUtil;

import java.util.List;

public class ListPopupWindow extends PopupWindow implements View.OnKeyListener {

	//	数据管理
	private List<PopStringItem> items;
	private LayoutInflater inflater;

	//	窗口管理
	private Window window;
	/**
	 * The host window's attribute object, changed in place and reapplied on every show and dismiss
	 * to dim and restore the window.
	 */
	private final WindowManager.LayoutParams windowParams;

	private OnPopItemClickListener listener;

	public ListPopupWindow(Context context, List<PopStringItem> items,
						   OnPopItemClickListener listener) {
		super(context);
		initPopupSize(context);
		this.window = ((Activity) context).getWindow();
		this.windowParams = this.window.getAttributes();
		this.items = items;
		this.listener = listener;

		inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.list_pop_window, null);
		setContentView(contentView);
		ListView listView = (ListView) contentView.findViewById(R.id.pop_list);
		// With one row there is nothing to separate, so the divider is removed.
		if(items.size() == 1) {
			listView.setDividerHeight(0);
		}
		PopItemAdapter adapter = new PopItemAdapter();
		listView.setAdapter(adapter);
		// Any key event on the list closes the popup; see onKey.
		listView.setOnKeyListener(this);
		listView.setOnItemClickListener(adapter);
	}

	private void initPopupSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		// Fixed 100dp width and content height; focusable and outside-touchable, so touches
		// outside the popup can close it.
		setWidth(AppUtil.dp2px(100f));
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		setOutsideTouchable(true);
		update();
		// Gives the popup a non-null, empty background drawable.
		BitmapDrawable bg = new BitmapDrawable();
		setBackgroundDrawable(bg);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every key, including its up and down events, dismisses the popup and is consumed.
		dismiss();
		return true;
	}

	@Override
	public void showAsDropDown(View anchor) {
		if (!isShowing()) {
			this.windowParams.alpha = 0.5f;
			this.window.setAttributes(this.windowParams);
			super.showAsDropDown(anchor);
		}
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		if (!isShowing()) {
			this.windowParams.alpha = 0.5f;
			this.window.setAttributes(this.windowParams);
			super.showAsDropDown(anchor, xoff, yoff);
		}
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
		if (!isShowing()) {
			this.windowParams.alpha = 0.5f;
			this.window.setAttributes(this.windowParams);
			super.showAsDropDown(anchor, xoff, yoff, gravity);
		}
	}

	@Override
	public void dismiss() {
		// Restores full window alpha before the popup itself closes; this is also reached from
		// onKey and from item clicks.
		this.windowParams.alpha = 1f;
		this.window.setAttributes(this.windowParams);
		super.dismiss();
	}

	class PopItemAdapter extends BaseAdapter implements
												   AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// A null list shows no rows instead of failing.
			return items != null ? items.size() : 0;
		}

		public PopStringItem getPopItem(int position) {
			return items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getPopItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopStringItem item = getPopItem(position);
			ViewHolder holder;
			// ViewHolder pattern: the child views are found once per inflated row and kept in the
			// row's tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pop_list, parent,
					false);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.image);
				holder.nameView = (TextView) convertView.findViewById(R.id.text);
				holder.badgeView = (ImageView) convertView.findViewById(R.id.new_message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int imageRsc = item.getIcon();
			// An icon resource of 0 means no icon, so the view is hidden rather than left showing
			// a recycled row's icon.
			if (imageRsc == 0) {
				holder.iconView.setVisibility(View.GONE);
			} else {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(imageRsc);
			}


			// The badge is only an on/off marker; the count itself is not displayed.
			if(item.getMessageCount() > 0){
				holder.badgeView.setVisibility(View.VISIBLE);
			} else {
				holder.badgeView.setVisibility(View.GONE);
			}

			holder.nameView.setTextColor(item.getColor());
			holder.nameView.setText(item.getName());
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView nameView;
			ImageView badgeView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// The popup closes and the window is restored before the listener runs.
			dismiss();
			PopStringItem item = getPopItem(position);
			if (listener != null) {
				listener.onClick(item);
			}
		}
	}

	public interface OnPopItemClickListener {
		void onClick(PopStringItem item);
	}

}
