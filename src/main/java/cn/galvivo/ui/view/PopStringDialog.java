/*
 * Base for title-less dialogs that hold a list of PopStringItem entries and a PopItemListener for
 * subclasses to use. setItems keeps the caller's list in place of the initial empty one.
 * requestWindowFeature runs in the constructor, before any content is set, as Dialog requires.
 */
package cn.galvivo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import cn.galvivo.bean.PopStringItem;

import java.util.ArrayList;
import java.util.List;

public abstract class PopStringDialog extends Dialog{
	public interface PopItemListener {
		void onItemClick(PopStringItem item);
	}
	protected List<PopStringItem> items = new ArrayList<>();
	protected Context context;
	protected PopItemListener listener;
	
	public PopStringDialog(Context context){
		super(context) ;
		initDialog(context);
	}
	private void initDialog(Context ctx) {
		context=ctx;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	public void setItems(List<PopStringItem> items){
		this.items=items;
	}
	public void setListener(PopItemListener listener){
		this.listener=listener;
	}
}
