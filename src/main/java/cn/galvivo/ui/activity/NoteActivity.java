/*
 * Shows a pull-to-refresh list of notes about one video, each row naming a user and the action
 * they took (make, like, comment or favourite), and leaves the fetching to subclasses. onCreate
 * asks the subclass to prepareData, binds the header counters and action buttons, calls initViews
 * and then loads the first page. A full load calls queryNotes(null) on a background thread and
 * replaces the notes list; a footer load passes the last note's seq and appends the result. The
 * notes field is shared by both loaders and by NoteAdapter, which draws the rows and keeps follow
 * states in step across rows of the same user.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Note;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PullToRefreshView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the data through queryNotes, prepareData, initViews and onHeadIconClicked; the
 * list, paging and button handling stay here.
 */
public abstract class NoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The four action buttons set it to "reference", "like", "comment" or "fav" just before they
     * start a full reload.
     */
    protected String noteKind;

    protected HeadIconView headIcon;
    protected TextView createTime;
    protected TextView playCount; // 播放数量
    protected TextView shareCount; // 分享数量
    protected TextView makeCount; // 制作数量
    protected TextView favCount; // 收藏数量
    protected TextView commentCount; // 评论数量
    protected TextView likeCount; // 赞数量
    protected TextView votesCount; // 投票数量

    private View makeAsButton; // 制作按钮
    private View likeButton; // 赞按钮
    private View commentButton; // 评论按钮
    private View markButton; // 收藏按钮

    /**
     * Sent as the "video_id" extra when the votes count is tapped; this class never assigns it, so
     * it stays null unless a subclass sets it.
     */
    protected Integer videoId;

    private PullToRefreshView refreshLayout;
    private ListView noteList;
    private NoteAdapter noteAdapter;
    /**
     * A full load replaces this list object, while a footer load appends to it in place, which is
     * why loadMoreNotes compares list identity before appending.
     */
    private List<Note> notes = new ArrayList<Note>();

    protected final int pageSize = 20;

    /**
     * Only loadNotes shows and dismisses this dialog; footer loads run without one.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        // prepareData runs before any view field is bound, so those fields are still null there;
        // returning false closes the screen before anything loads.
        if (!prepareData()) {
            finish();
            return;
        }

        headIcon = (HeadIconView) findViewById(R.id.head_icon_view);
        createTime = (TextView) findViewById(R.id.create_time);
        playCount = (TextView) findViewById(R.id.play_count);
        shareCount = (TextView) findViewById(R.id.share_count);
        makeCount = (TextView) findViewById(R.id.make_count);
        favCount = (TextView) findViewById(R.id.fav_count);
        commentCount = (TextView) findViewById(R.id.comment_count);
        likeCount = (TextView) findViewById(R.id.like_count);

        makeAsButton = findViewById(R.id.make_as);
        likeButton = findViewById(R.id.like);
        commentButton = findViewById(R.id.comment);
        markButton = findViewById(R.id.mark);

        makeAsButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        markButton.setOnClickListener(this);

        refreshLayout = (PullToRefreshView) findViewById(R.id.pull_to_refresh_layout);
        // Pulling the header reloads the first page; pulling the footer fetches the page after the
        // last note shown.
        refreshLayout.setOnHeaderRefreshListener(headerRefreshListener);
        refreshLayout.setOnFooterRefreshListener(footerRefreshListener);
        refreshLayout.setHeaderRefreshEnabled(true);
        refreshLayout.setFooterRefreshEnabled(true);

        noteList = (ListView) findViewById(R.id.note_list);
        noteAdapter = new NoteAdapter();
        noteList.setAdapter(noteAdapter);
        // The adapter also handles row taps.
        noteList.setOnItemClickListener(noteAdapter);

        votesCount = (TextView) findViewById(R.id.votes_count);
        votesCount.setOnClickListener(this);

        // initViews runs after every base view field is bound and its listeners are set, and
        // before the first load starts.
        initViews();
        loadNotes();
    }

    @Override
    public void onClick(View v) {
        // headIcon gets no click listener in this class, so this branch runs only if a subclass
        // registers this activity on it.
        if (v == headIcon) {
            onHeadIconClicked();
        } else if (v == makeAsButton) {
            // 制作按钮
            noteKind = "reference";
            // Each action button records its kind and then reloads from the first page instead of
            // appending to the current list.
            loadNotes();
        } else if (v == likeButton) {
            // 赞按钮
            noteKind = "like";
            loadNotes();
        } else if (v == commentButton) {
            // 评论按钮
            noteKind = "comment";
            loadNotes();
        } else if (v == markButton) {
            // 收藏按钮
            noteKind = "fav";
            loadNotes();
        } else if (v == votesCount) {
            Intent i = new Intent(this, RecommendActivity.class);
            i.putExtra("video_id", videoId);
            i.putExtra("topTitle","投票用户");
            startActivity(i);
        }
    }

    /**
     * Fetches the first page in the background behind a progress dialog and swaps it in as the
     * whole list.
     */
    private void loadNotes() {
        progressDialog = AppUtil.showProgressDialog(this, getString(R.string.load_data));
        new AsyncTask<String, Integer, Integer>() {

            private List<Note> loaded;

            @Override
            protected Integer doInBackground(String... params) {
                // The result is always 1 here, so onLoadFinished always replaces the list with
                // whatever queryNotes returned.
                int result = 1;
                // A null seq asks for the first page.
                loaded = queryNotes(null);
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onLoadFinished(result);
            }

            protected void onLoadFinished(Integer result) {
                AppUtil.safeDismiss(progressDialog);
                if (result == 1) {
                    // The list object is replaced rather than cleared, and a pending footer load
                    // sees this through its captured base reference.
                    notes = loaded;
                    noteAdapter.notifyDataSetChanged();
                }
                // The header animation is ended even when the load came from a button rather than
                // a pull.
                refreshLayout.headerRefreshComplete();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the page that follows the last shown note and appends it, unless a full load has
     * replaced the list in the meantime.
     */
    private void loadMoreNotes() {
        new AsyncTask<String, Integer, Integer>() {

            private List<Note> loaded;
            // The list this page continues from. A full load swaps the notes field to a new list.
            private final List<Note> base = notes;

            @Override
            protected Integer doInBackground(String... params) {
                int result = 1;
                // With no notes, or a null last entry, there is no seq to continue from, so result
                // -1 skips the append but the footer animation still ends.
                if (EmptyCheckUtil.isEmptyCollection(notes)) {
                    result = -1;
                } else {
                    Note lastNote = notes.get(notes.size() - 1);
                    if (lastNote == null) {
                        result = -1;
                    } else {
                        // The last note's seq marks where the next page starts.
                        loaded = queryNotes(lastNote.getSeq());
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onLoadFinished(result);
            }

            protected void onLoadFinished(Integer result) {
                // Example: with 20 notes shown, a footer pull captures that list as base; if a
                // header refresh finishes first and puts a new list in notes, notes no longer
                // equals base, so the old page is dropped instead of being appended after the new
                // first page.
                if (result == 1 && notes == base) {
                    notes.addAll(loaded);
                    noteAdapter.notifyDataSetChanged();
                }
                refreshLayout.footerRefreshComplete();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a background thread; lastSeq is null for the first page and the seq of the last
     * shown note for each later page.
     */
    protected abstract List<Note> queryNotes(String lastSeq);

    /**
     * Called from onCreate before any view is bound; returning false finishes the activity.
     */
    protected abstract boolean prepareData();

    protected abstract void initViews();

    /**
     * Runs when headIcon is the clicked view.
     */
    protected abstract void onHeadIconClicked();

    /**
     * Reads the outer notes field on every call, so after notifyDataSetChanged it draws whichever
     * list the last full load put there.
     */
    class NoteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int position) {
            return getNote(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id names a row slot, not a particular note, and
            // changes meaning after a reload.
            return position;
        }

        public Note getNote(int position) {
            return notes.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Note note = getNote(position);
            ViewHolder holder;
            // A new row is inflated and its child views are cached in a ViewHolder under
            // tag_first; recycled rows reuse that holder instead of looking the views up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoteActivity.this).inflate(R.layout.user_item2, parent, false);
                holder = new ViewHolder();
                holder.logoView = (HeadIconView) convertView.findViewById(R.id.logo);
                holder.nameMedalView = (NameMedalView) convertView.findViewById(R.id.name_medal_box);
                holder.optLogo = (ImageView) convertView.findViewById(R.id.opt_logo);
                holder.optText = (TextView) convertView.findViewById(R.id.opt_text);
                holder.followView = (ImageView) convertView.findViewById(R.id.follow);
                convertView.setTag(R.id.tag_first, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }
            User user = note.getUser();
            holder.logoView.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());
            holder.nameMedalView.bindUser(user);

            // Only the four kinds the action buttons use get an icon and label; an empty or other
            // kind leaves these two views as they were.
            String kind = note.getKind();
            if (EmptyCheckUtil.hasText(kind)) {
                if (kind.equals("like")) {
                    holder.optLogo.setImageResource(R.drawable.like_count);
                    holder.optText.setText(MyApplication.getResString(R.string.zan_film));
                } else if (kind.equals("reference")) {
                    holder.optLogo.setImageResource(R.drawable.make_count);
                    holder.optText.setText(MyApplication.getResString(R.string.make_film));
                } else if (kind.equals("comment")) {
                    holder.optLogo.setImageResource(R.drawable.comment_count);
                    holder.optText.setText(MyApplication.getResString(R.string.comment_film));
                } else if (kind.equals("fav")) {
                    holder.optLogo.setImageResource(R.drawable.fav_count);
                    holder.optText.setText(MyApplication.getResString(R.string.collection_film));
                }
            }

            Integer state = user.getFollowState();
            // applyFollowState sets the follow icon from the user's state, and a click listener is
            // attached only when it returns true.
            if (StateIconHelper.applyFollowState(state, holder.followView, user.getIdInServer().intValue())) {
                FollowClickListener clickListener = new FollowClickListener(
                        NoteActivity.this, user, holder.followView, "note");
                clickListener.setListener(new ResultCallback() {
                    @Override
                    public void onResult(Object... params) {
                        // The same user can appear in several notes, so every note whose user has
                        // the server id in params[0] takes the new state from params[1] before the
                        // list is redrawn.
                        for (Note note : notes) {
                            if (note.getUser().getIdInServer().equals(params[0])) {
                                note.getUser().setFollowState((Integer) params[1]);
                            }
                        }
                        noteAdapter.notifyDataSetChanged();
                    }
                });
                holder.followView.setOnClickListener(clickListener);
            }
            return convertView;
        }

        public class ViewHolder {
            public HeadIconView logoView;
            public NameMedalView nameMedalView;
            public ImageView optLogo;
            public TextView optText;
            public ImageView followView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Note note = getNote(position);
            String kind = note.getKind();
            // Only rows of the four known kinds open the user detail page, which gets the user's
            // server id.
            if (EmptyCheckUtil.hasText(kind) &&
                    (kind.equals("like")
                            || kind.equals("reference")
                            || kind.equals("comment")
                            || kind.equals("fav"))
                    ) {
                Intent in = new Intent(NoteActivity.this, NewUserDetailFontActivity.class);
                in.putExtra("user_id", note.getUser().getIdInServer());
                startActivity(in);
            }
        }
    }

    /**
     * Field initialisers run during construction, before onCreate, so both listeners already exist
     * when onCreate registers them.
     */
    private PullToRefreshView.HeaderRefreshListener headerRefreshListener = new PullToRefreshView.HeaderRefreshListener() {

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            loadNotes();
        }
    };

    private PullToRefreshView.FooterRefreshListener footerRefreshListener = new PullToRefreshView.FooterRefreshListener() {

        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            loadMoreNotes();
        }
    };

}
