/*
 * Shows a chat-style feedback thread between the signed-in user and support, and lets the user
 * post text or a single picture into it. loadQuestions pages messages from the server into
 * questionList, which QaAdapter renders. A top reload replaces the list and scrolls to its end,
 * while stopping a scroll near the start prepends older pages. Both the send button and a finished
 * picture upload go through sendQuestion, and a successful send triggers a top reload. The loading
 * flag keeps one page request in flight at a time, and a picture path passed in the arguments is
 * uploaded once, on the first resume.
 */
package cn.galvivo.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.FeedQuestionList;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.PictureShowActivity;
import cn.galvivo.ui.activity.slide.PhotoAlbumActivity;
import cn.galvivo.ui.handler.RichTextHandler;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.StreamUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.ormlite.JsonFieldUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedBackFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Held in display order. loadQuestions reads the seq of index 0 as the cursor for the next
     * older page, and a top reload swaps in a new list object rather than filling this one.
     */
    private List<FeedQuestionList.FeedQuestionItem> questionList = new ArrayList<>();
    private RecyclerView recyclerView;
    private QaAdapter adapter;
    private BlankView blankView;
    private LinearLayout commentBox;
    private EditText commentEdit;
    private ImageView sendButton;
    private ImageView addPicButton;
    private Context context;
    /**
     * Set while a page request is in flight and cleared in both Retrofit callbacks. loadQuestions
     * returns at once while it is set, so repeated scroll events can't stack requests.
     */
    private boolean loading;
    /**
     * Picture path taken from the "path" argument; it is consumed on the first onResume and then
     * cleared.
     */
    private String photoPath;
    /**
     * Longest side, in pixels, of a picture bubble; bindItem scales the other side to keep the
     * aspect ratio.
     */
    private int maxImageSize = AppUtil.dp2px(160);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            photoPath = b.getString("path");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wraps the path in the same "photos" extra that the album result carries, so it is
        // uploaded by the same code as a picked photo.
        if (EmptyCheckUtil.hasText(photoPath)) {
            Intent data = new Intent();
            ArrayList<String> photos = new ArrayList<>();
            photos.add(photoPath);
            data.putExtra("photos", photos);
            handleSelectedPhotos(data);
            // The argument is removed as well as the field cleared, because onCreate reads the
            // arguments again if the fragment is recreated, and the picture would otherwise be
            // uploaded a second time.
            photoPath = null;
            if (getArguments() != null) {
                getArguments().remove("path");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fqa, container, false);
        this.context = getActivity();

        commentEdit = (EditText) rootView.findViewById(R.id.comment);
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focusing the box while signed out opens login, so the user is sent there as soon
                // as they try to type.
                if (b && !ServerApi.isLoggedIn()) {
                    RegisterAndLoginActivity.start(FeedBackFragment.this.getContext(), true, false);
                }
            }
        });
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String comment = s.toString();
                boolean hasText = EmptyCheckUtil.hasText(comment);
                // The send icon's selected state mirrors whether the box holds non-empty text.
                sendButton.setSelected(hasText);

            }
        });

        sendButton = (ImageView) rootView.findViewById(R.id.iv_send);
        sendButton.setOnClickListener(this);

        addPicButton = (ImageView) rootView.findViewById(R.id.add_pic);
        addPicButton.setOnClickListener(this);

        blankView = (BlankView) rootView.findViewById(R.id.blank_view);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_view);
        MyLinearLayoutManager llm = new MyLinearLayoutManager(getContext(), MyLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        commentBox = (LinearLayout) rootView.findViewById(R.id.comment_box);

        adapter = new QaAdapter();
        recyclerView.setAdapter(adapter);

        // Signed-out users get no initial load; onActivityResult reloads from the top on request
        // 1002.
        if (ServerApi.isLoggedIn()) {
            loadQuestions(true, true);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads an older page when scrolling stops with one of the first ten rows fully on
                // screen. For example, stopping with row 3 fully visible at the top prepends up to
                // 20 older messages. NO_POSITION (-1), returned when no row is fully visible, also
                // passes this test.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem < 10) {
                    loadQuestions(false, false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Despite its name, lastVisibleItem holds the first completely visible position,
                // refreshed on every scroll delta.
                lastVisibleItem = llm.findFirstCompletelyVisibleItemPosition();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the photo album started from onClick; its result carries the chosen paths
        // under "photos".
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1) {
            handleSelectedPhotos(data);
        } else if (requestCode == 1002
                && resultCode == Activity.RESULT_OK) {
            loadQuestions(true, true);
        }

    }

    /**
     * Uploads only the first selected photo. The photo is copied under AppConfig.rootDir at a path
     * built from its MD5 and pixel size, then pushed with CloudAdapter. On success it is posted as
     * an "[image]path[/image]" message through sendQuestion. A progress dialog covers the
     * background work and is dismissed whatever the outcome.
     */
    private void handleSelectedPhotos(Intent data) {
        List<String> photos = data.getStringArrayListExtra("photos");

        if (EmptyCheckUtil.hasCollectionItems(photos)) {
            final String path = photos.get(0);
            new AsyncTask<String, Void, Integer>() {
                private String uploadPath;
                private Dialog progressDialog;

                protected void onPreExecute() {
                    progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.uploading));
                }

                @Override
                protected Integer doInBackground(String... params) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating the
                    // bitmap; those sizes become part of the upload path.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    uploadPath = AppConfig.buildUserImagePath(Md5Util.fileMd5(path), options.outWidth, options.outHeight);

                    try {
                        // The local copy sits at the same relative path that is uploaded, so the
                        // picture can later be loaded from under rootDir. Parent folders are
                        // created first so the copy has a directory to land in.
                        File localPath = new File(AppConfig.rootDir + uploadPath);
                        localPath.getParentFile().mkdirs();
                        StreamUtils.copyFile(new File(path), localPath);
                        boolean uploaded = CloudAdapter.INSTANCE.writeFile(uploadPath);
                        if (uploaded) {
                            return 1;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // 0 covers both an IOException during the copy and a failed upload; either way
                    // no message is sent.
                    return 0;
                }

                protected void onPostExecute(Integer status) {
                    onUploadResult(status);
                }

                protected void onUploadResult(Integer status) {
                    AppUtil.safeDismiss(progressDialog);
                    if (status == 1) {
                        // Going through sendQuestion applies the login check. It also clears the
                        // comment box, restoring its text if this send fails.
                        sendQuestion("[image]" + uploadPath + "[/image]");
                    }
                }
            }.execute();
        }
    }

    /**
     * Requests up to 20 messages. With isTop, or with an empty list, seq stays null and "newest"
     * is asked for. Otherwise the seq of the first shown message (index 0) is sent with "oldest".
     */
    private void loadQuestions(final boolean isTop, boolean showDialog) {
        if (loading) {
            return;
        }
        loading = true;
        String seq = null;
        if (EmptyCheckUtil.hasCollectionItems(questionList) && !isTop) {
            seq = questionList.get(0).seq;
        }
        RetrofitManager.getInstance().getApi().getFeedQuestions(seq, 20, seq == null ? "newest" : "oldest").enqueue(new Callback<FeedQuestionList>() {
            @Override
            public void onResponse(Call<FeedQuestionList> call, Response<FeedQuestionList> response) {
                loading = false;
                FeedQuestionList questions = response.body();
                if (questions != null && EmptyCheckUtil.hasCollectionItems(questions.feedQuestionItems)) {
                    ServerApi.clearQaUnread();
                    // The page is reversed before it is merged, turning the server's order into
                    // the list's display order for both the replacement and the prepend below.
                    Collections.reverse(questions.feedQuestionItems);
                    // If every returned item is already shown, judged by the items' equals,
                    // nothing changes. This keeps repeated idle scrolls from re-inserting the same
                    // page and stops an unchanged top reload from redrawing the thread.
                    if (questionList.containsAll(questions.feedQuestionItems)) {
                        return;
                    }
                    if (isTop) {
                        // Replacing the list drops any older pages prepended earlier. With 40
                        // shown and one new message, the list becomes the 20 newest and the view
                        // jumps to the last one.
                        questionList = questions.feedQuestionItems;
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(questionList.size() -1);
                    } else {
                        // Older messages go in front, and notifyItemRangeInserted keeps the
                        // existing rows in place rather than rebinding them all.
                        questionList.addAll(0, questions.feedQuestionItems);
                        adapter.notifyItemRangeInserted(0, questions.feedQuestionItems.size());
                    }
                }
            }

            @Override
            public void onFailure(Call<FeedQuestionList> call, Throwable t) {
                // Only the flag is reset; the list and view stay as they were, so the next scroll
                // or reload can retry.
                loading = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String content = commentEdit.getText().toString();
            sendQuestion(content);
        } else if (v == addPicButton) {
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(new Intent(getContext(), PhotoAlbumActivity.class), 1);
        }
    }

    /**
     * Checks run in order: login, then blank text. The box is cleared and the keyboard hidden
     * before the send result is known, and the box text is put back if the send fails.
     */
    private void sendQuestion(String content) {
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(getContext(), true, false);
        } else if (EmptyCheckUtil.isBlankText(content)) {
            ToastUtil.showToast(getActivity(), getString(R.string.please_input_fqa));
        } else {
            // typed is the box text, which differs from content when an image message is sent; it
            // is what gets restored on failure.
            final String typed = commentEdit.getText().toString();
            commentEdit.setText("");
            toggleKeyboard(commentEdit, false);
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... params) {
                    String questionText = params[0];
                    // The text is checked again off the main thread; -1 means nothing was sent.
                    if (EmptyCheckUtil.isBlankText(questionText)) {
                        return -1;
                    }

                    boolean success = ServerApi.sendFeedback(questionText);

                    return success ? 1 : -1;
                }

                @Override
                protected void onPostExecute(Integer status) {
                    onSendResult(status);
                }

                protected void onSendResult(Integer status) {
                    if (status == 1) {
                        // A successful send reloads the newest page so the new message shows up.
                        loadQuestions(true, false);
                    } else if (commentEdit.length() == 0) {
                        commentEdit.setText(typed);
                    }
                }
            }.execute(content);
        }
    }

    /**
     * Does nothing before onCreateView has run. Otherwise it sets only the bottom margin, casting
     * to RelativeLayout params, and requestLayout applies the change.
     */
    public void setCommentBoxBottomMargin(int bottom) {
        if (commentBox == null) {
            return;
        }
        ((RelativeLayout.LayoutParams) commentBox.getLayoutParams()).setMargins(0, 0, 0, bottom);
        commentBox.requestLayout();
    }

    /**
     * show toggles the soft input. hide asks only when the input method is active, and passes the
     * box's window token.
     */
    private void toggleKeyboard(EditText editText, boolean show) {
        InputMethodManager imm = (InputMethodManager) editText
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);


        if (show) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Renders questionList as chat bubbles from the single qa_item layout, choosing the side by
     * sender and the body by action; getItemCount also drives the blank view.
     */
    public class QaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent,viewType);
        }

        public QaViewHolder inflateHolder(ViewGroup parent, int viewType) {

            return new QaViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.qa_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindItem((QaViewHolder)holder,position);
        }

        public void bindItem(QaViewHolder holder, int position) {
            // Holders are recycled, so visibility and layout params are set again on each bind.
            // Messages from anyone but the current user sit on the left with avatar and name, and
            // the user's own sit on the right without a name. The action field then picks the
            // body: 1 is plain text, 2 an image, and 3 a page card with title, logo and detail.
            FeedQuestionList.FeedQuestionItem qaItem = questionList.get(position);
            if (!ServerApi.getCurrentUserId().equals(qaItem.userId)) { // 反馈
                holder.logoLeft.setVisibility(View.VISIBLE);
                holder.logoRight.setVisibility(View.INVISIBLE);
                holder.nameLeft.setVisibility(View.VISIBLE);
                holder.nameLeft.setText(qaItem.name);
                holder.content.setBackgroundResource(R.drawable.chat_item_left_bg);
                holder.pageLayout.setBackgroundResource(R.drawable.chat_item_left_bg);
                // One params object is shared by content and pageLayout, and ALIGN_PARENT_LEFT
                // pushes whichever of them is visible to the left edge.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.content.setLayoutParams(lp);
                holder.pageLayout.setLayoutParams(lp);

                cn.galvivo.util.helper.ImageLoader.loadImage(holder.logoLeft, qaItem.icon, null, null,false);
            } else { // 问题
                holder.logoLeft.setVisibility(View.INVISIBLE);
                holder.logoRight.setVisibility(View.VISIBLE);
                holder.nameLeft.setVisibility(View.GONE);
                holder.pic.setVisibility(View.GONE);
                holder.pageLayout.setBackgroundResource(R.drawable.chat_item_right_bg);
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setBackgroundResource(R.drawable.chat_item_right_bg);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.content.setLayoutParams(lp);
                holder.pageLayout.setLayoutParams(lp);
                cn.galvivo.util.helper.ImageLoader.loadImage(holder.logoRight, qaItem.icon, null,null, false);
            }
            if (qaItem.action == 1) {
                holder.pic.setVisibility(View.GONE);
                holder.pageLayout.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText(qaItem.content.optString("text"));
            } else if (qaItem.action == 2) {
                String imagePath = qaItem.content.optString("image_path");
                if (EmptyCheckUtil.hasText(imagePath)) {
                    holder.pic.setVisibility(View.VISIBLE);
                    holder.content.setVisibility(View.GONE);
                    holder.pageLayout.setVisibility(View.GONE);
                    // Sizes come from the message JSON. optInt gives 0 when a key is missing,
                    // which skips resizing and leaves the view's current params.
                    int width = qaItem.content.optInt("image_width");
                    int height = qaItem.content.optInt("image_height");
                    LinearLayout.LayoutParams lp;
                    if (width > 0 && height > 0) {
                        // The longer side is pinned to maxImageSize and the other side is scaled.
                        // With maxImageSize 480, 800x400 gives 480 wide and (400/800)*480 = 240
                        // high, and 300x600 gives 240 wide and 480 high. A square image takes the
                        // else branch and is 480x480.
                        if (width > height) {
                            int picHeight = (int)((1.0f * height / width) * maxImageSize);
                            lp = new LinearLayout.LayoutParams(maxImageSize, picHeight);
                            holder.pic.setLayoutParams(lp);
                        } else {
                            int picWidth = (int)((1.0f * width / height) * maxImageSize);
                            lp = new LinearLayout.LayoutParams(picWidth, maxImageSize);
                            holder.pic.setLayoutParams(lp);
                        }
                    }
                    // The path is resolved with rootDir, where handleSelectedPhotos stores its
                    // copies, and a placeholder shows until the image loads.
                    ImageLoader.loadImageFileOrUrl(getContext(), AppConfig.rootDir, imagePath, R.drawable.placeholder_100_100, holder.pic);
                }
            } else if (qaItem.action == 3) {
                holder.pageLayout.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                holder.pic.setVisibility(View.GONE);
                holder.title.setText(qaItem.content.optString("title"));
                ImageLoader.loadImageDirect(getContext(),  qaItem.content.optString("logo_url") , R.drawable.placeholder_100_100, holder.photo);
                holder.detail.setText(qaItem.content.optString("detail"));
            }
            // A fresh listener on each bind ties the three clickable views to this row's item, and
            // the clicked view decides the action.
            ItemClickListener listener = new ItemClickListener(qaItem);
            holder.pic.setOnClickListener(listener);
            holder.content.setOnClickListener(listener);
            holder.pageLayout.setOnClickListener(listener);
            holder.time.setText(JsonFieldUtils.getMySringTime(qaItem.createdAt));
        }

        @Override
        public int getItemCount() {

            // As a side effect, each call shows the blank view with the feed_back_none promote
            // text when the list is empty and hides it otherwise, so the empty state follows every
            // adapter query.
            int questionNum = questionList.size();
            if (questionNum <= 0) {
                blankView.setVisibility(View.VISIBLE);
                blankView.setInfo(PromoteHandler.getInstance().getPromoteInfo(PromoteHandler.PROMOTE_KEY.feed_back_none));
            } else {
                blankView.setVisibility(View.GONE);
            }

            return questionNum;
        }

        /**
         * Holds the views of one qa_item row, looked up once when the holder is created.
         */
        public class QaViewHolder extends RecyclerView.ViewHolder {
            public ImageView logoLeft;
            public ImageView logoRight;
            public TextView content;
            public TextView time;
            public ImageView pic;
            public TextView nameLeft;
            public LinearLayout pageLayout;
            public TextView title;
            public TextView detail;
            public ImageView photo;

            public QaViewHolder(View itemView) {
                super(itemView);
                logoLeft = (ImageView) itemView.findViewById(R.id.logo_left);
                logoRight = (ImageView) itemView.findViewById(R.id.logo_right);
                content = (TextView) itemView.findViewById(R.id.content);
                time = (TextView) itemView.findViewById(R.id.time);
                pic = (ImageView) itemView.findViewById(R.id.pic);
                nameLeft = (TextView) itemView.findViewById(R.id.name_left);
                pageLayout = (LinearLayout) itemView.findViewById(R.id.ll_page);
                title = (TextView) itemView.findViewById(R.id.tv_title);
                detail = (TextView) itemView.findViewById(R.id.tv_detial);
                photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            }
        }

        public class ItemClickListener implements View.OnClickListener {

            private FeedQuestionList.FeedQuestionItem item;

            public ItemClickListener(FeedQuestionList.FeedQuestionItem qaItem) {
                this.item = qaItem;
            }

            @Override
            public void onClick(View view) {
                // Dispatches on the clicked view's id. A picture opens the full-screen viewer on
                // its file under rootDir. A text bubble opens its parsed rich text in H5Activity,
                // if parsing yields any text. A page card follows its "route" JSON through
                // UnifyJumpHandler.
                if (view.getId() == R.id.pic) {
                    String imagePath = item.content.optString("image_path");
                    if (EmptyCheckUtil.hasText(imagePath)) {
                        Intent intent = new Intent(getActivity(), PictureShowActivity.class);
                        intent.putExtra("loacPath",AppConfig.rootDir + imagePath);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }
                } else if (view.getId() == R.id.content) {
                    String parsedRichText = RichTextHandler.parseRichText(item.content.optString("text"));
                    if (EmptyCheckUtil.hasText(parsedRichText)) {
                        H5Activity.start(getContext(), parsedRichText, true);
                    }
                } else if (view.getId() == R.id.ll_page) {
                    JSONObject route = item.content.optJSONObject("route");
                    if (route != null) {
                        UnifyJumpHandler.INS.jump(getContext(), route, false);
                    }
                }
            }
        }
    }

}
