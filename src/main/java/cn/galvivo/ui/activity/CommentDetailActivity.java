/*
 * Shows a pull-to-refresh list of comments for one item, named by the launching intent's "id" and
 * "kind" extras, and fetches pages of 20 from ServerApi on a background AsyncTask. A null lastId
 * reloads from the start and replaces the adapter's contents. A non-null lastId comes from the
 * adapter through onResult with "load_more" and appends the next page. The send-comment button
 * opens Comment2Activity, and comments or replies returned through onActivityResult are inserted
 * into the adapter without a reload.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.CommentCollection;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ui.adapter.CommentListAdapter;
import cn.galvivo.ui.view.PullToRefreshView;
import cn.galvivo.ui.view.SlideListView;
import cn.galvivo.ui.view.VerticalPullToRefreshView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.List;

public class CommentDetailActivity extends BaseActivity implements
        View.OnClickListener,
        PullToRefreshView.HeaderRefreshListener,
        ResultCallback
{
    private VerticalPullToRefreshView refreshView;
    private CommentListAdapter adapter;
    private SlideListView listView;

    private Integer commentId;
    private String kind;
    private String sort;
    private View sendCommentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);

        commentId = getIntent().getIntExtra("id", 0);
        kind = getIntent().getStringExtra("kind");
        // A missing id falls back to 0. The sort order is read from the "race" extra and defaults
        // to "latest" when that extra is absent.
        sort = getIntent().getStringExtra("race");
        if (sort == null) {
            sort = "latest";
        }
        //init fields
        refreshView = (VerticalPullToRefreshView) findViewById(R.id.pull_list);
        listView = (SlideListView) findViewById(com.moxin.caipai.R.id.list_view);
        //init listeners
        refreshView.setHeaderRefreshEnabled(true);
        //set data
        adapter = new CommentListAdapter(this);
        listView.setAdapter(adapter);
        adapter.setEventId(commentId);
        adapter.setKind(kind);
        //register listeners
        adapter.setActionListener(this);
        refreshView.setOnHeaderRefreshListener(this);

        sendCommentView = findViewById(R.id.send_comment);
        sendCommentView.setOnClickListener(this);

        loadComments(null);
    }

    /**
     * A null lastId means the first page or a pull-to-refresh; otherwise it is the cursor the
     * adapter passed for the next page. Results are applied on the UI thread in onPostExecute.
     */
    private void loadComments(String lastId) {
        AsyncTask<String, Integer, List<Comment>> task = new AsyncTask<String, Integer, List<Comment>>() {
            @Override
            protected List<Comment> doInBackground(String... params) {
                CommentCollection cc = ServerApi.getComments(kind, commentId, sort, lastId, 20);
                if (cc != null) {
                    return cc.getLastList();
                }
                // A failed request yields null, and both branches treat that like an empty page,
                // leaving the list unchanged.
                return null;
            }

            @Override
            protected void onPostExecute(List<Comment> comments) {
                if (lastId == null) {
                    // The adapter's record of requested loads is cleared before a full reload. The
                    // header refresh is completed even when nothing came back, so a failed refresh
                    // does not leave the header spinning.
                    adapter.clearRequestedLoads();
                    if (EmptyCheckUtil.hasCollectionItems(comments)) {
                        adapter.setComments(comments);
                    }
                    refreshView.headerRefreshComplete();
                } else {
                    if (EmptyCheckUtil.hasCollectionItems(comments)) {
                        adapter.appendComments(comments);
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        Comment comment = null;
        switch(requestCode) {
        // Both request codes carry a reply in the "comment" extra, which the adapter adds as a
        // reply rather than as a top-level comment.
        case 3012:
        case 1061:
            if (data == null) break;
            comment = (Comment) data.getSerializableExtra("comment");
            adapter.addReply(comment);
            break;
        // 1005 is the code used when Comment2Activity is opened below. The new comment is added
        // and the list scrolls back to position 0 so it is visible.
        case 1005:
            if (data == null) break;
            comment = (Comment) data.getSerializableExtra("comment");
            adapter.addComment(comment);
            listView.setSelection(0);
            break;
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        loadComments(null);
    }

    @Override
    public void onResult(Object... results) {
        // Expects results[0] to be the action name and results[1] the last id. Only "load_more"
        // triggers a fetch; for example, ("load_more", "57") loads the page after id 57.
        if (results[0] != null && results[0] instanceof String) {
            String result = (String) results[0];
            if (results[1] != null && results[1] instanceof String) {
                String arg = (String) results[1];
                if (result.equals("load_more")) {
                    loadComments(arg);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == sendCommentView) {
            // Passes kind as "prefix" together with the same id, so the new comment attaches to
            // this item; the result comes back under 1005.
            Intent intent = new Intent(this, Comment2Activity.class);
            intent.putExtra("prefix", kind);
            intent.putExtra("id", commentId);
            startActivityForResult(intent, 1005);
        }
    }
}
