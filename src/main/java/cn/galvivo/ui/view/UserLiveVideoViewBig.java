/*
 * Profile section with a horizontal list of a user's live videos, a count label and a
 * manage/cancel button. It starts hidden, and updateVideos shows it only when there are items,
 * with the button shown only for the current user. Tapping the button toggles the adapter's edit
 * mode and the label together, and appendVideos adds items without touching visibility or the
 * count.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.model.bean.UserWorks;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.adapter.LiveAdapter;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class UserLiveVideoViewBig extends LinearLayout implements View.OnClickListener {
  private Context context;
  public LiveAdapter adapter;
  private TextView optionView;
  private TextView countView;
  private boolean manageMode;

  public UserLiveVideoViewBig(Context context) {
    super(context);
    init(context);
  }

  public UserLiveVideoViewBig(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public UserLiveVideoViewBig(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    // Inflates with attach set to true, so the layout's views become children of this
    // LinearLayout.
    View root = LayoutInflater.from(context).inflate(R.layout.live_video_view_big, this, true);

    RecyclerView videoList = (RecyclerView) root.findViewById(R.id.rcv_live_videos);
    MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(context,
        LinearLayoutManager.HORIZONTAL, false);
    videoList.setLayoutManager(layoutManager);
    // The adapter gets the big item layout for each video.
    adapter = new LiveAdapter(context,R.layout.live_video_item_big);
    videoList.setAdapter(adapter);

    optionView = (TextView) root.findViewById(R.id.tv_option);
    countView = (TextView) root.findViewById(R.id.tv_live_count);

    optionView.setOnClickListener(this);

    // Stays hidden until updateVideos receives a non-empty list.
    setVisibility(GONE);
  }

  /**
   * A count of zero or less leaves the previous count text unchanged, and an empty list hides the
   * whole section.
   */
  public void updateVideos(List<UserWorks.UserLive> lives, Integer userId, int liveCount) {
    // 课时数目
    if (liveCount > 0) {
      countView.setText("(" + liveCount + ")");
    }
    // 直播列表
    if (EmptyCheckUtil.hasCollectionItems(lives)) {
      setVisibility(VISIBLE);
      // 设置管理按钮
      if (userId.equals(ServerApi.getCurrentUserId())) { // 自己，显示管理按钮
        optionView.setVisibility(VISIBLE);
      } else {
        optionView.setVisibility(GONE);
      }
      adapter.setLives(lives);
    } else {
      setVisibility(GONE);
    }
  }

  /**
   * Only the adapter changes, and the count label keeps its old value.
   */
  public void appendVideos(List<UserWorks.UserLive> lives) {
    adapter.appendLives(lives);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.tv_option) {
      // 管理、取消
      manageMode = !manageMode;

      adapter.setEditMode(manageMode);
      if (manageMode) {
        optionView.setText(MyApplication.getResString(R.string.cancel));
      } else {
        optionView.setText(MyApplication.getResString(R.string.manage));
      }
    }
  }
}
