/*
 * Shows the saved quick-reply texts, which are kept as one JSON array of strings under a single
 * key in KeyValueDao, and lets the user delete, edit or add entries, with at most 10 allowed.
 * onResume reloads the list from storage and then refreshes the add button. Deleting a row writes
 * the remaining list back, refreshes the button and posts an EditQuickAnswerEvent. CommentAdapter
 * reads the activity's comments list directly, so the adapter and the activity share one list.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.eventbus.EditQuickAnswerEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 快捷回复编辑内容页面
 */
public class QuickAnswerContentActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;

    private CommentAdapter adapter;

    private BlankView blankView;

    /**
     * Single list shared by the activity and CommentAdapter. reloadComments refills it from
     * storage, the delete handler changes it in place, and its size sets the add button's state.
     */
    private List<String> comments = new ArrayList<>();

    private View addButton;

    private TextView addText;

    private Drawable addDrawable;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_answer);

        blankView = (BlankView) findViewById(R.id.blank_view);
        blankView.setImageResource(R.drawable.none_small);

        listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);

        addButton = findViewById(R.id.add_content);
        addButton.setOnClickListener(this);
        addDrawable = activity.getDrawable(R.drawable.quick_answer_add);

        // setCompoundDrawables draws a drawable at its own bounds, so the add icon is given a
        // fixed 20dp square here. Without bounds it would not show.
        int dp2px = AppUtil.dp2px(20);
        addDrawable.setBounds(0, 0, dp2px, dp2px);

        addText = (TextView) findViewById(R.id.text);

        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload runs on every resume, so entries changed in the editor appear on return. It
        // must run before updateAddButton, which reads the fresh list size.
        reloadComments();
        updateAddButton();
    }

    private void reloadComments() {
        // The list is cleared first, so a missing key or unparseable JSON leaves it empty rather
        // than holding old entries. A parse failure throws in the JSONArray constructor before any
        // item is added, so the blank view is then shown.
        comments.clear();

        String value = KeyValueDao.getInstance().findByKey("quick_answer_comment_key");
        if (value != null) {
            try {
                JSONArray a = new JSONArray(value);
                for (int i = 0; i < a.length(); i++) {

                    // toString turns a non-string element into text, e.g. a stored number 5
                    // becomes "5".
                    String item = a.get(i).toString();
                    comments.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
        if (EmptyCheckUtil.hasCollectionItems(comments)) {
            blankView.setVisibility(View.GONE);
        } else {
            blankView.setVisibility(View.VISIBLE);
            blankView.setInfo(PromoteHandler.getInstance().getPromote(
                    PromoteHandler.PROMOTE_KEY.quick_reply_none));
        }
    }

    private void saveComments(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        // A null or empty list still saves "[]", so the key always holds an array. For example,
        // the entries hi and ok are saved as ["hi","ok"].
        if (EmptyCheckUtil.hasCollectionItems(list)) {
            for (String item : list) {
                jsonArray.put(item);
            }
        }
        String value = jsonArray.toString();
        KeyValueDao.getInstance().save("quick_answer_comment_key", value);
        // The button is refreshed because a delete can drop the count below the limit. The event,
        // posted with an empty string, tells subscribers that the quick replies changed.
        updateAddButton();

        //发布通知
        EventBus.getDefault().post(new EditQuickAnswerEvent(""));
    }

    private void updateAddButton() {
        // At exactly 10 entries the icon is removed and the text turns grey to show the list is
        // full. Any other size shows the add icon with dark text.
        if (comments.size() == 10) {
            addText.setCompoundDrawables(null, null, null, null);
            addText.setText("条目已满,不可再添加");
            addText.setTextColor(Color.parseColor("#999999"));
        } else {
            addText.setCompoundDrawables(addDrawable, null, null, null);
            addText.setText("添加快捷回复内容");
            addText.setTextColor(Color.parseColor("#333333"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            // The editor opens only below 10 entries, which matches the full state that
            // updateAddButton shows. 3010 is the request code passed with it.
            if (comments.size() < 10) {
                Intent intent = new Intent(this, EditQuickAnswerActivity.class);
                startActivityForResult(intent, 3010);
            }
        }
    }

    class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getComment(int position) {
            return comments.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CommentHolder holder;
            // Rows are inflated once and their child views are cached in a CommentHolder tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                holder = new CommentHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.quick_list_item, parent, false);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.editView = (ImageView) convertView.findViewById(R.id.edit);

                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }
            if (comments.get(position) != null) {

                holder.nameView.setText(comments.get(position));
            }
            // Listeners are set again on every bind, so a recycled row's buttons act on the
            // position that row now shows.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //remove from list
                    comments.remove(position);
                    // The whole remaining list is saved immediately after the removal, then the
                    // rows are redrawn.
                    saveComments(comments);
                    notifyDataSetChanged();
                }
            });
            holder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the editor with this entry's index and text so that the entry can be
                    // edited.
                    EditQuickAnswerActivity.start(
                            activity, position, comments.get(position), false);
                }
            });
            return convertView;
        }

        class CommentHolder {
            private TextView nameView;
            private ImageView deleteView;
            private ImageView editView;
        }
    }
}
