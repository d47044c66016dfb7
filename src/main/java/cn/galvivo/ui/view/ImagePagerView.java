/*
 * Pager view with a single page that shows one image path, with the page index hidden. setPath
 * wraps the path in a one-element model list. The base class then calls createItemView to build or
 * reuse an ImageView that loads asynchronously, and calls onItemSelected, which forwards to the
 * onImageBound hook for subclasses.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;

public class ImagePagerView extends PagerDisplayView {
	public ImagePagerView(Context context) {
		super(context);
		setIndexVisible(false);
	}

	public void setPath(String path) {
		ArrayList<String> paths = new ArrayList<>();
		paths.add(path);
		setModels(paths);
	}

	protected View loadImage(View convertView, int position, String model) {
		// Reuses the recycled view when there is one; a new ImageView is made only when
		// convertView is null.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(getContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		ImageLoader.loadImageAsync(imageView, model, null);
		return imageView;
	}

	@Override
	protected View createItemView(View convertView, int position, Object model) {
		return loadImage(convertView, position, (String) model);
	}

	@Override
	protected void onItemSelected(View itemView, int position, Object model) {
		onImageBound(itemView, position, (String) model);
	}

	/**
	 * Empty by default; subclasses override it to react when the image page is selected.
	 */
	protected void onImageBound(View itemView, int position, String path) {

	}
}
