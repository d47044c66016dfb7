/*
 * Shows the current user's level screen: avatar, current score, the current and next level
 * thresholds, a progress bar between them, and three lists of tasks, privileges and score entries.
 * onCreateView binds the views and gives each ListView its own LevelItemAdapter, which also
 * handles that list's item clicks. loadData calls loadLevelInfo, which fetches LevelInfo on a
 * background thread behind a progress dialog and, on success, fills the texts, progress and lists
 * in onPostExecute. The buttons open rule and history pages in H5Activity.
 */
package cn.galvivo.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.LevelInfo;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.activity.MakeActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class LevelFragment extends BaseFragment implements View.OnClickListener {

    private Activity mContext;
    private TextView currentScoreText;
    private TextView levelText;
    private TextView upgradeScoreText;
    private ProgressBar levelProgress;
    private TextView dailyScoreText;

    private ListView taskList;
    private ListView privilegeList;
    private ListView scoreList;


    private View scoreButton;
    private View historyButton;

    private LevelItemAdapter taskAdapter;
    private LevelItemAdapter privilegeAdapter;
    private LevelItemAdapter scoreAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        View layout = LayoutInflater.from(mContext).inflate(R.layout.fragment_level, container, false);

        // The avatar is set only when a current user exists. Otherwise the head icon keeps its
        // layout default.
        User user = ServerApi.getCurrentUser();

        HeadIconView headIconView = (HeadIconView) layout.findViewById(R.id.head_icon_view);
        if (user != null) {
            headIconView.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());
        }

        currentScoreText = (TextView) layout.findViewById(R.id.current_score);
        levelText = (TextView) layout.findViewById(R.id.level_score);
        upgradeScoreText = (TextView) layout.findViewById(R.id.upgrade_score);
        levelProgress = (ProgressBar) layout.findViewById(R.id.level_progress);

        scoreButton = layout.findViewById(R.id.score_btn);
        historyButton = layout.findViewById(R.id.history_btn);
        View howScore = layout.findViewById(R.id.how_score);
        View getMore = layout.findViewById(R.id.get_more);

        // All four buttons share this fragment as their listener, and onClick tells them apart by
        // reference or by id.
        howScore.setOnClickListener(this);
        getMore.setOnClickListener(this);
        scoreButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);

        dailyScoreText = (TextView) layout.findViewById(R.id.daily_score);

        taskList = (ListView) layout.findViewById(R.id.task_list);
        taskAdapter = new LevelItemAdapter();
        taskList.setAdapter(taskAdapter);
        // Each adapter is also its list's click listener, so every list handles taps on its own
        // rows.
        taskList.setOnItemClickListener(taskAdapter);

        privilegeList = (ListView) layout.findViewById(R.id.privilege_list);
        privilegeAdapter = new LevelItemAdapter();
        privilegeList.setAdapter(privilegeAdapter);
        privilegeList.setOnItemClickListener(privilegeAdapter);

        scoreList = (ListView) layout.findViewById(R.id.score_list);
        scoreAdapter = new LevelItemAdapter();
        scoreList.setAdapter(scoreAdapter);
        scoreList.setOnItemClickListener(scoreAdapter);

        return layout;
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean isLoadFromLocal, boolean isSilent) {
        super.loadData(resultCallback, isLoadFromLocal, isSilent);
        loadLevelInfo();
    }

    /**
     * Each call creates and executes a new task. Its results are written into the views bound in
     * onCreateView, so this must run after onCreateView.
     */
    private void loadLevelInfo() {
        new AsyncTask<String, Void, Boolean>() {

            // Kept on the task so that onPostExecute dismisses the same dialog that onPreExecute
            // showed.
            private Dialog progressDialog;
            private LevelInfo info;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.getProgressDialog(mContext, getString(R.string.loading));
                AppUtil.safeShow(progressDialog);
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Fetched off the UI thread. A null result makes the task report false, which
                // skips every view update and leaves the previous values on screen.
                info = ServerApi.getLevelInfo();

                return info != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                AppUtil.safeDismiss(progressDialog);

                if (result) {
                    currentScoreText.setText("" + info.getCurrentScore());
                    levelText.setText("Lv." + info.getLevel().getLevel() + "(" + info.getLevel().getScore() + ")");
                    upgradeScoreText.setText("Lv." + info.getNextLevel().getLevel() + "(" + info.getNextLevel().getScore() + ")");

                    // total is the score span of the current level. The guard keeps the division
                    // below from running when the two thresholds are equal or inverted.
                    int total = info.getNextLevel().getScore() - info.getLevel().getScore();
                    if (total > 0) {
                        // Multiplying by 100 before dividing keeps integer precision. For example,
                        // level 100, next 300 and current 250 give 100 * 150 / 200 = 75 percent.
                        int value = 100 * (info.getCurrentScore() - info.getLevel().getScore()) / (info.getNextLevel().getScore() - info.getLevel().getScore());
                        levelProgress.setProgress(value);
                    } else {
                        levelProgress.setProgress(0);
                    }

                    taskAdapter.setItems(info.getTasks());
                    privilegeAdapter.setItems(info.getPrivileges());
                    scoreAdapter.setItems(info.getScores());

                    // The daily score is the sum of the score entries; entries of 5 and 10 show
                    // 15. With no entries, the text is not touched and keeps whatever it showed
                    // before.
                    int score = 0;
                    if (EmptyCheckUtil.hasCollectionItems(info.getScores())) {
                        for (LevelInfo.Item item : info.getScores()) {
                            score += item.getScore();
                        }

                        dailyScoreText.setText("" + score);
                    }

                }

            }

        }.execute();
    }

    @Override
    public void onClick(View v) {
        // The score button and the "how score" view both open the score rules page.
        if(v == scoreButton || v.getId()==R.id.how_score){
            H5Activity.start(mContext, WebUrls.scoreRulesUrl, true);
        } else if (v == historyButton) {
            String url = WebUrls.scoreListUrl;
            Integer userId = ServerApi.getCurrentUserId();
            if(userId != null){
                // The history URL carries a {user_id} placeholder that is replaced with the
                // current id; an id of 42 turns "{user_id}" into "42". Without a current user id,
                // the URL is opened unchanged.
                url = url.replace("{user_id}", userId.toString());
            }
            H5Activity.start(getContext(), url, true);
        }else if (v.getId() == R.id.get_more) {
            H5Activity.start(mContext, WebUrls.privilegeRulesUrl, true);
        }
    }

    /**
     * Shared by the three lists. Each row's layout is chosen by the item's own type, not by which
     * list the item sits in.
     */
    class LevelItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List<LevelInfo.Item> items = new ArrayList<>();

        class ItemViewHolder {
            public TextView titleText;
            public TextView scoreText;
            public TextView actionText;
        }

        public void setItems(List<LevelInfo.Item> items) {

            // A null list is ignored and the previous items stay. Otherwise the given list is kept
            // by reference and the view is told to redraw.
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public LevelInfo.Item getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            LevelInfo.Item item = getItemAt(position);
            ItemViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.level_item, parent, false);

                holder = new ItemViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.text_left);
                holder.scoreText = (TextView) convertView.findViewById(R.id.score);
                holder.actionText = (TextView) convertView.findViewById(R.id.to_do);

                // The holder is stored under a keyed tag, so recycled rows reuse the child views
                // already looked up instead of searching again.
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag(R.id.tag_first);
            }

            // The action text is set for every item, though only task rows make it visible below.
            if(item.getCompleted()) {
                holder.actionText.setText(getString(R.string.completed));
            }else{
                holder.actionText.setText(getString(R.string.to_do));
            }

            // Each branch sets the visibility of both the score view and the action view, because
            // a recycled row may come from an item of another type. For example, a task row reads
            // as its description followed by " +5" and the score suffix.
            if (item.getType() == LevelInfo.ITEM_TYPE.task) {
                holder.titleText.setText(item.getDes() + " +" + item.getScore() + getString(R.string.score));
                holder.scoreText.setVisibility(View.GONE);
                holder.actionText.setVisibility(View.VISIBLE);
            } else if (item.getType() == LevelInfo.ITEM_TYPE.privilege) {
                holder.titleText.setText(item.getDes());
                holder.scoreText.setVisibility(View.GONE);
                holder.actionText.setVisibility(View.GONE);
            } else if (item.getType() == LevelInfo.ITEM_TYPE.score) {
                holder.titleText.setText(item.getDes());
                holder.scoreText.setVisibility(View.VISIBLE);
                holder.scoreText.setText("+" + item.getScore());
                holder.actionText.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read through the parent's adapter at the clicked position.
            LevelInfo.Item item = (LevelInfo.Item)parent.getAdapter().getItem(position);


            // Only task rows navigate, and only for the options "user_info", which opens the
            // current user's info, and "make", which opens MakeActivity. Any other type or option
            // does nothing.
            if (item.getType() == LevelInfo.ITEM_TYPE.task) {
                if (EmptyCheckUtil.hasText(item.getOption())) {
                    if (item.getOption().equals("user_info")) {
                        UserInfoActivity.start(mContext, ServerApi.getCurrentUserId());
                    } else if (item.getOption().equals("make")) {
                        Intent intent = new Intent(mContext, MakeActivity.class);
                        startActivity(intent);
                    }
                }

            }


        }
    }
}
