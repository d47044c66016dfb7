/*
 * Lists the groups of posts the user created, followed by those they follow, and opens a post's
 * group chat when a row is tapped. loadGroups fetches both channels in one background task,
 * concatenates created entries first, and records how many there are in createdCount. The adapter
 * uses createdCount to place the two section headers. Tapping a row fetches room info for the
 * post's server id, then either toasts the returned error or passes the room id to a lazily
 * created ChatOpener.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostGroupListActivity extends BaseActivity {

    /**
     * Empty until loading succeeds, so the adapter's count starts at zero. A successful load
     * replaces the reference instead of appending.
     */
    private List<PostBar> groups = new ArrayList<PostBar>();
    private GroupAdapter groupAdapter;
    private ChatOpener chatOpener;
    /**
     * Index of the first followed entry in groups, and 0 when nothing was created. It is written
     * on the background thread before the list is swapped in and read by getView to place headers.
     */
    private int createdCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_group);
        
        ListView listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);
        groupAdapter = new GroupAdapter();
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(groupAdapter);
        
        // Called only here, so the list is loaded once per activity creation.
        loadGroups();
    }

    private void loadGroups() {
        new AsyncTask<String, Object, Integer>() {
            private Dialog progressDialog;
            private List<PostBar> loaded = new ArrayList<PostBar>();
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.getProgressDialog(PostGroupListActivity.this, getString(R.string.load_data));
            }

            @Override
            protected Integer doInBackground(String... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            // The two requests run one after the other on the background thread, and a null or
            // empty list is skipped. For example, 2 created and 3 followed posts give 5 loaded
            // entries, createdCount 2 and a return of 1. Two empty lists return 0.
            protected Integer requestInBackground(String... params) {
                List<PostBar> created = PostApi.getChannelPostsWithIcons("created", null, null, true);
                List<PostBar> followed = PostApi.getChannelPostsWithIcons("followed", null, null, true);
                if (EmptyCheckUtil.hasCollectionItems(created)) {
                	createdCount = created.size();
                	loaded.addAll(created);
                }
                
                if (EmptyCheckUtil.hasCollectionItems(followed)) {
                	loaded.addAll(followed);
                }
                
                if (EmptyCheckUtil.hasCollectionItems(loaded)) {
                    return 1;
                }
                return 0;
            }

            protected void handleResult(Integer msg) {
                super.onPostExecute(msg);
                AppUtil.safeDismiss(progressDialog);
                // On 0 the adapter keeps its previous, initially empty, list.
                if (msg == 1) {
                    groups = loaded;
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    private void enterGroup(final String groupId, final String groupName) {
        new AsyncTask<String, Object, Map<String, String>>() {
            Dialog progressDialog;

            @Override
            protected Map<String, String> doInBackground(String... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                handleResult(result);
            }

            protected Map<String, String> requestInBackground(String... params) {
                return ServerApi.getPostRoomInfo(groupId);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(PostGroupListActivity.this, getString(R.string.check_user_permission));
            }

            // A non-empty error_msg wins over room_id. A null map, or neither key with text, only
            // dismisses the dialog.
            protected void handleResult(Map<String, String> resultInfo) {
                super.onPostExecute(resultInfo);
                AppUtil.safeDismiss(progressDialog);
                if (resultInfo != null) {
                    String roomId = resultInfo.get("room_id");
                    String errorMsg = resultInfo.get("error_msg");
                    if (EmptyCheckUtil.hasText(errorMsg)) {
                        ToastUtil.showToast(PostGroupListActivity.this, errorMsg);
                    } else if (EmptyCheckUtil.hasText(roomId)) {
                        // Created once on first use and reused for later taps.
                        if (chatOpener == null) chatOpener = new ChatOpener(PostGroupListActivity.this);
                        chatOpener.openGroupChat(roomId, groupName, false);
                    }
                }
            }
        }.execute();
    }

    /**
     * 群适配器。
     */
    class GroupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return groups.size();
        }

        public PostBar getPostBar(int position) {
            return groups.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getPostBar(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so header text and visibility are set on every bind rather than only
         * when a row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PostBar group = getPostBar(position);
            GroupViewHolder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(PostGroupListActivity.this)
                        .inflate(R.layout.post_group_list_item, parent, false);
                holder = new GroupViewHolder();
                holder.icon = (RoundRectImageView) convertView.findViewById(R.id.icon);
                holder.head = (TextView) convertView.findViewById(R.id.head);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.name.setText(group.getName());
            ImageLoader.loadImage(holder.icon, group.getIconPath(), null, R.mipmap.mine_unlogin);
            // With createdCount 2, row 0 gets the created header and row 2 the joined header, and
            // every other row hides it. With createdCount 0, row 0 gets the joined header, because
            // this check needs a non-zero count. When every entry was created, no row reaches the
            // joined header.
            if (position == 0 && createdCount != position){
            	holder.head.setText(getString(R.string.my_create_post));
            } else {
            	holder.head.setText(getString(R.string.my_join_post));
            }
            // Both branches matter, because a recycled row that showed a header must hide it
            // again.
            if (createdCount == position || position == 0){
            	holder.head.setVisibility(View.VISIBLE);
            } else {
            	holder.head.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The post's server id, as a string, identifies the group for the room lookup, and the
            // post name becomes the chat title.
            enterGroup(getPostBar(position).getIdInServer().toString(), getPostBar(position).getName());
        }

        /**
         * 群组件封装。
         */
        class GroupViewHolder {
            private TextView head;
            private TextView name;
            private RoundRectImageView icon;
        }
    }
}
