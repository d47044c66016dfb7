/*
 * Lets the user pick tags from a list the server provides, up to that list's max, and returns the
 * picks. onCreate reads the title, list id and any already selected tags from the intent, then
 * loadTags fetches the list; on success it marks tags whose id matches a passed-in one and
 * collects them in chosenTags. The adapter's item click toggles a tag, keeps chosenTags in step
 * and refuses new picks at the limit, and the top-bar right button returns chosenTags under
 * "tags".
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.UserInfo;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserTagListActivity extends BaseActivity implements View.OnClickListener {

    private String listId;
    /**
     * Adapter and click listener in one; it reads the activity's tagList, so it shows nothing
     * until loadTags has stored a response.
     */
    class UserTagAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public Object getItem(int pos) {
            return getTag(pos);
        }

        @Override
        public int getCount() {
            // Zero rows while tagList or its tags are null or empty, so getView and getTag run
            // only once tags exist.
            return tagList != null && EmptyCheckUtil.hasCollectionItems(tagList.tags) ? tagList.tags.size() : 0;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        public UserInfo.UserTag getTag(int pos) {
            return tagList.tags.get(pos);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            UserInfo.UserTag tag = getTag(pos);

            ViewHolder viewHolder;
            if(convertView == null) {
                convertView = LayoutInflater.from(UserTagListActivity.this).inflate(R.layout.user_tag_item, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.checkView = (ImageView) convertView.findViewById(R.id.gou);

                // The holder is stored under a resource-id key, which leaves the view's plain tag
                // slot free.
                convertView.setTag(R.id.tag_first, viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }

            viewHolder.nameView.setText(tag.name);
            // Selected rows get the darker text and the check mark; unselected rows hide the
            // check, so a recycled row does not keep it.
            viewHolder.nameView.setTextColor(Color.parseColor(tag.selected ? "#444444" : "#707070"));
            viewHolder.checkView.setVisibility(tag.selected ? View.VISIBLE : View.GONE);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            UserInfo.UserTag tag = (UserInfo.UserTag) parent.getAdapter().getItem(pos);
            // Deselecting is always allowed; only a new selection is blocked once chosenTags holds
            // max entries. With max 3 and three chosen, tapping a fourth shows the toast with
            // {value} replaced by 3 and leaves the tag unselected.
            if (!tag.selected && chosenTags.size() >= tagList.max) {
                ToastUtil.showToast(UserTagListActivity.this,getString(R.string.tag_max_select)
                        .replace("{value}", "" + tagList.max));
                return;
            }
            // The selected flag and chosenTags change together, so the count checked above matches
            // what the rows show.
            tag.selected = !tag.selected;
            if(tag.selected) {
                chosenTags.add(tag);
            } else {
                chosenTags.remove(tag);
            }
            notifyDataSetChanged();
        }

        class ViewHolder {
            public TextView nameView;
            public ImageView checkView;
        }
    }

    /**
     * Response payload: the tags on offer and the most that may be selected at once.
     */
    public static class UserTagList implements BaseBean {
        public List<UserInfo.UserTag> tags;
        public int max;
    }

    private UserTagList tagList;
    private UserTagAdapter adapter;
    private List<UserInfo.UserTag> selectedTags;
    private List<UserInfo.UserTag> chosenTags;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tag);

        String title = getIntent().getStringExtra("title");
        listId = getIntent().getStringExtra("id");
        if(EmptyCheckUtil.hasText(title)) {
            TopBar topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
            topBar.setTitle(title);
        }

        selectedTags = (List<UserInfo.UserTag>) getIntent().getSerializableExtra("select_list");

        if(selectedTags == null) {
            // Without a select_list extra, nothing starts out selected.
            selectedTags = new ArrayList<>();
        }
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        ListView listView = findViewById(com.moxin.caipai.R.id.list_view);
        adapter = new UserTagAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        loadTags();
    }

    private void loadTags() {
        RetrofitManager.getInstance().getApi().getUserTags(listId).enqueue(new Callback<BaseResponse<UserTagList>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserTagList>> call, Response<BaseResponse<UserTagList>> response) {
                // A missing body or data leaves tagList null and the list empty; onFailure does
                // nothing, so a failed request also leaves it empty.
                if(response.body() != null && response.body().data != null) {
                    tagList = response.body().data;
                    // chosenTags is rebuilt on each response, so it holds only tags from the
                    // current list.
                    chosenTags = new ArrayList<>();

                    // Mark the tags that were passed in as already selected
                    for (int i = 0; tagList.tags != null && i < selectedTags.size(); i++) {
                        UserInfo.UserTag selectedTag = selectedTags.get(i);
                        for(int j = 0; j < tagList.tags.size(); j++) {
                            UserInfo.UserTag tag = tagList.tags.get(j);
                            // Matching is by id, and the list's own tag object is marked and
                            // stored, so later toggles in the adapter act on the same objects the
                            // rows draw; a passed-in id missing from the list is skipped.
                            if(selectedTag.id.equals(tag.id)) {
                                tag.selected = true;
                                chosenTags.add(tag);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserTagList>> call, Throwable t) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            Intent intent = new Intent();
            // The cast holds because loadTags only ever assigns chosenTags a new ArrayList.
            intent.putExtra("tags", (ArrayList<UserInfo.UserTag>) chosenTags);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
