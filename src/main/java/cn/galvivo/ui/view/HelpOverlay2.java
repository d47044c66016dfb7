/*
 * Shows one of two tutorial hints over the activity. Four click-absorbing mask images frame a
 * cell-sized rectangle below the top bar, and a description image is placed near it. The host sets
 * editHintPending or dragHintPending and calls showStep, which measures the screen and builds a
 * Help rectangle for drawHelpOverlay. handleBackPressed and dismissDragHint clear a flag and hide
 * the help_m layer, which the activity's layout is expected to contain.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import cn.galvivo.bean.Help;

import com.moxin.caipai.R;

public class HelpOverlay2 {
    //编辑提示、拖放提示是否待显示
	public boolean editHintPending = false;
    public boolean dragHintPending = false;
	
	private Activity activity;
	private DisplayMetrics metrics;

	public HelpOverlay2(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns true only while the drag hint is pending, so the caller can consume Back. A pending
	 * edit hint is cleared and hidden, but the method still returns false.
	 */
	public boolean handleBackPressed() {
        if(editHintPending) {
            editHintPending = false;
            hideOverlay();
        } else if (dragHintPending) {
            return true;
        }
        return false; 
	}

    public void dismissDragHint() {
        // Has no effect while the edit hint is pending, so only the drag hint can be dismissed
        // here.
        if(!editHintPending && dragHintPending) {
            dragHintPending = false;
            hideOverlay();
        }
    }

	/**
	 * Reads the top bar's current height, which is 0 until it has been laid out, so this should
	 * run after layout.
	 */
	public void showStep(int index) {
		// find top_bar height in px
		int topBarHeight = activity.findViewById(R.id.top_bar).getHeight();
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The screen width minus 4dp padding on each side is split into four cells. At 1080px and
		// density 3 this gives padding 12 and cells of (1080 - 24) / 4 = 264.
		int padding4dp = Float.valueOf(4 * metrics.density).intValue();
		// draw with padding after dp to px
		final int W = metrics.widthPixels;
		final int tmp = W - 2 * padding4dp;
		final int shw = tmp / 4;

        //各个提示项目
        final int cellSize = shw;
        // One hint is drawn per call, and the edit hint wins when both flags are true.
        if(editHintPending) {
            //照片编辑提示
            if(index > 0) {
                Help help = new Help(padding4dp, topBarHeight + padding4dp, cellSize, cellSize);
                help.setDescription(cn.galvivo.R.drawable.description_photo_edit);
                help.setDx(2 * padding4dp + cellSize);
                help.setDy(topBarHeight * 5 / 4 + padding4dp);
                drawHelpOverlay(help);
            }
        } else if(dragHintPending){
                if(index > 1) {

                    Help help = new Help(padding4dp + shw, padding4dp + topBarHeight, cellSize, cellSize);
                    help.setDescription(cn.galvivo.R.drawable.description_photo_drag);
                    help.setDx(cellSize * 1 / 2 + 2 * padding4dp);
                    help.setDy(topBarHeight + 2 * padding4dp + cellSize);
                    drawHelpOverlay(help);
                }
        }
	}

	/** 绘制帮助遮罩 */
	private void drawHelpOverlay(Help help) {
		// metrics is filled by showStep, so this only works after showStep has run.
		final int W = metrics.widthPixels;
		final int H = metrics.heightPixels;
		AbsoluteLayout root = (AbsoluteLayout) activity.findViewById(cn.galvivo.R.id.help_m);
		ImageView m1_1 = (ImageView) activity.findViewById(cn.galvivo.R.id.help_m1);
		ImageView m1_2 = (ImageView) activity.findViewById(cn.galvivo.R.id.help_m2);
		ImageView m1_3 = (ImageView) activity.findViewById(cn.galvivo.R.id.help_m3);
		ImageView m1_4 = (ImageView) activity.findViewById(cn.galvivo.R.id.help_m4);
		ImageView descriptionImageView = (ImageView) activity.findViewById(cn.galvivo.R.id.help_description);
		descriptionImageView.setImageResource(help.getDescription());
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) descriptionImageView.getLayoutParams();
		layoutParams.x = help.getDx();
		layoutParams.y = help.getDy();
		descriptionImageView.setLayoutParams(layoutParams);
		root.setVisibility(View.VISIBLE);

		// 抵挡蒙板下的点击事件
		View.OnClickListener giveUpClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 啥事都不干
			}
		};
		m1_1.setOnClickListener(giveUpClick);
		m1_2.setOnClickListener(giveUpClick);
		m1_3.setOnClickListener(giveUpClick);
		m1_4.setOnClickListener(giveUpClick);

		// The four masks cover the area above, left of, right of and below the help rectangle,
		// leaving the rectangle itself uncovered.
		m1_1.setLayoutParams(new AbsoluteLayout.LayoutParams(W, help.getY(), 0, 0));
		m1_2.setLayoutParams(new AbsoluteLayout.LayoutParams(help.getX(), help.getHeight(), 0, help.getY()));
		m1_3.setLayoutParams(new AbsoluteLayout.LayoutParams(W - help.getX() - help.getWidth(), help.getHeight(),
				help.getX() + help.getWidth(), help.getY()));
		m1_4.setLayoutParams(new AbsoluteLayout.LayoutParams(W, H - help.getY() - help.getHeight(), 0, help.getY()
				+ help.getHeight()));
	}

	public void hideOverlay() {
		View root = activity.findViewById(cn.galvivo.R.id.help_m);
		root.setVisibility(View.INVISIBLE);
	}

}
