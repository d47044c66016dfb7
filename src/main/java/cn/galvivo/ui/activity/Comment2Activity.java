/*
 * A dialog-style screen for writing a comment or reply, with the option to pick from saved quick
 * answers. onCreate reads the target ids and tracking extras and restores any draft kept in the
 * static savedComment. It then either opens the keyboard or, when "quick_answer" is set, closes it
 * and shows the quick-answer list after a short delay. Quick answers are reloaded from a JSON
 * array in KeyValueDao on each onResume. Sending posts the comment through ServerApi on a pool
 * thread. A 200 state returns the comment in the result intent, posts a CommentEvent, clears
 * plain-text clipboard content and closes the screen, while 401110 opens phone binding. The
 * background, back and send exits all go through saveAndClose, which stores the draft.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.CommentEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment2Activity extends DialogActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener{
    private EditText commentEdit;
    private ImageView sendButton;
    private LinearLayout commentBox;
    private View backgroundView;

    private String hint;

    private Dialog progressDialog;

    private String prefix;
    private Integer commentId;
    private Integer replyId;
    private String replyCommentId;
    private String replyName;
    /**
     * Static, so the draft outlives this activity instance and is restored the next time the
     * screen opens in the same process. A successful send empties the field before saveAndClose,
     * which leaves an empty draft.
     */
    private static String savedComment;

    /**
     * Starts at -1 so the first layout pass always differs from it and applies a margin.
     */
    private int lastKeyboardHeight = -1;

    private List<String> quickAnswers = new ArrayList<String>();
    private ImageView quickAnswerButton;
    private View quickAnswerView;
    private QuickAnswerAdapter quickAnswerAdapter;
    private ListView listView;
    private View addContentView;
    private Handler handler;

    private boolean quickAnswerFlag;

    private TextView controlView;

    private String dmTraceId;
    private String dmSceneId;
    private String dmItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_comment2);
        handler = new Handler();

        // Missing id extras default to 0. A replyId of 0 means a top-level comment, which keeps
        // the plain hint.
        commentId = getIntent().getIntExtra("id", 0);
        quickAnswerFlag=getIntent().getBooleanExtra("quick_answer", false);
        prefix = getIntent().getStringExtra("prefix");
        replyName = getIntent().getStringExtra("replyName");
        replyId = getIntent().getIntExtra("replyId", 0);
        replyCommentId = getIntent().getStringExtra("replyCommentId");
        hint = getIntent().getStringExtra("hint");
        dmTraceId = getIntent().getStringExtra("dm_trace_id");
        dmSceneId = getIntent().getStringExtra("dm_scene_id");
        dmItemId = getIntent().getStringExtra("dm_item_id");

        backgroundView = findViewById(R.id.comment_background);
        backgroundView.setOnClickListener(this);

        commentBox = (LinearLayout) findViewById(R.id.comment_box);
        commentBox.setOnClickListener(this);
        
        commentEdit=(EditText)findViewById(R.id.comment);
        if(hint != null){
            commentEdit.setHint(hint);
        }
        commentEdit.requestFocus();
        if (EmptyCheckUtil.hasText(savedComment)) {
            commentEdit.setText(savedComment);
        }
        commentEdit.setOnClickListener(this);

        quickAnswerButton = (ImageView) findViewById(R.id.quick_answer);
        quickAnswerButton.setOnClickListener(this);

        sendButton=(ImageView)findViewById(R.id.send);
        sendButton.setOnClickListener(this);

        // The reply hint overrides the "hint" extra applied above.
        if (replyId != 0)
            commentEdit.setHint(MyApplication.getResString(R.string.answer)+replyName);

        quickAnswerView = findViewById(R.id.quick_answer_view);
        controlView = (TextView) findViewById(R.id.control);
        controlView.setOnClickListener(this);

        listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);
        addContentView = findViewById(R.id.add_content);
        addContentView.setOnClickListener(this);

        quickAnswerAdapter = new QuickAnswerAdapter();
        listView.setAdapter(quickAnswerAdapter);
        listView.setOnItemClickListener(quickAnswerAdapter);

        View view = getWindow().getDecorView();
        // Global layout callbacks drive the keyboard-height margin in onGlobalLayout; onDestroy
        // removes the listener.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (quickAnswerFlag) {
            // Waits 200 ms after asking to close the keyboard before showing the quick-answer
            // list.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtil.closeKeyBoard(Comment2Activity.this);
                    quickAnswerView.setVisibility(View.VISIBLE);
                }
            }, 200);
        } else {
            toggleKeyboard(commentEdit, true);
        }
    }

    protected void onResume() {
        super.onResume();
        loadQuickAnswers();
        // Exactly ten saved answers hides the add entry; any other count shows it.
        if (quickAnswers.size() == 10){
            addContentView.setVisibility(View.GONE);
        }else {
            addContentView.setVisibility(View.VISIBLE);
        }
    }

    private void loadQuickAnswers() {
        quickAnswers.clear();
        // The stored value is a JSON array, and each element is added through toString. A parse
        // error keeps the items read before it. With no stored value the list stays empty and the
        // adapter is not notified.
        String contentStr = KeyValueDao.getInstance().findByKey("quick_answer_comment_key");
        if (contentStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(contentStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String item = jsonArray.get(i).toString();
                    quickAnswers.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            quickAnswerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping outside the box cancels, but saveAndClose still keeps the draft.
        if(view==backgroundView){
            this.setResult(RESULT_CANCELED);
            saveAndClose();
        }else if(view == sendButton){
            submitComment();
        }else if(view==quickAnswerButton){
            AppUtil.closeKeyBoard(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    quickAnswerView.setVisibility(View.VISIBLE);
                }
            }, 500);
        }else if(view==addContentView){
            // Uses request code 3010. The list is refreshed by onResume when this screen comes
            // back.
            startActivityForResult(new Intent(getApplicationContext(), EditQuickAnswerActivity.class), 3010);
        }else if(view==commentEdit){
            quickAnswerView.setVisibility(View.GONE);
        } else if (view == controlView) {
            startActivity(new Intent(this, QuickAnswerContentActivity.class));
        }
    }

    private void submitComment(){
        final String content = commentEdit.getText().toString();

        if(EmptyCheckUtil.isBlankText(content)){
            ToastUtil.showToast(this, MyApplication.getResString(R.string.comment_null));
        }else {
            // The dialog is shown before the task starts and is dismissed in handleCommentResult
            // whatever the outcome.
            progressDialog = (Dialog) AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit_comments));
            new AsyncTask() {

                // Start time for the elapsed-time log line written when the result arrives.
                long st;

                @Override
                protected void onPreExecute() {
                    st = System.currentTimeMillis();
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return requestComment((Integer[]) params);
                }

                protected void onPostExecute(Object result) {
                    handleCommentResult((Comment) result);
                }

                protected Comment requestComment(Integer... params) {
                    // Sends the prefix, target id, reply ids, text and the three dm tracking
                    // strings; it runs off the UI thread.
                    return ServerApi.postComment(prefix, commentId, replyId, replyCommentId, content,
                            dmTraceId, dmSceneId, dmItemId);
                }

                protected void handleCommentResult(Comment result) {
                    AppUtil.safeDismiss(progressDialog);
                    long time = System.currentTimeMillis()-st;
                    LogController.logInfo(LogModule.MAIN, "评论消耗时间 = "+time);

                    // A null result, or a state other than 200 or 401110, leaves the screen open
                    // with no message; only the dialog is dismissed.
                    if (result != null) {
                        if (result.state == 200) {
                            // Clearing the field first makes saveAndClose store an empty draft.
                            commentEdit.setText("");
                            Intent intent = new Intent();
                            result.setUser(ServerApi.getCurrentUser());
                            intent.putExtra("comment", result);
                            setResult(Activity.RESULT_OK, intent);

                            EventBus.getDefault().post(new CommentEvent(content, result));

                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Only a plain-text primary clip is replaced with an empty one.
                            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                ClipData data = ClipData.newPlainText("data", "");
                                clipboard.setPrimaryClip(data);
                            }
                            saveAndClose();
                            ToastUtil.showToast(Comment2Activity.this, "评论成功");

                            // Video comments are also reported to analytics as event 128 with
                            // action 2, the text and the video id.
                            if ("video".equals(prefix)) {
                                JSONObject eo = new JSONObject();
                                try {
                                    eo.put("comment", content);
                                    eo.put("action", 2);
                                    eo.put("video_id", commentId);
                                    Analytics.reportStatus(128, eo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (result.state == 401110) {
                            BindPhoneActivity.start(Comment2Activity.this, "comment", false);
                        }
                    }
                }


            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        saveAndClose();
    }

    private void saveAndClose() {
        savedComment = commentEdit.getText().toString();

        toggleKeyboard(commentEdit, false);
        finish();
    }

    /**
     * Showing forces the soft input on through a toggle; hiding only acts when the input method is
     * active.
     */
    private void toggleKeyboard(EditText editText, boolean show) {
        Context c = editText.getContext();
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        } else {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // The margin adjustment runs only when AppConfig.isPreview is set.
        if(!AppConfig.isPreview){
            return;
        }
        Rect r = new Rect();
        View view = this.getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(r);
        int screenH = MyApplication.getScreenRect().height();
        // Keyboard height is estimated as screen height minus the bottom of the visible frame. For
        // example, a screen of 1920 with a bottom of 1200 gives 720, which becomes the box's
        // bottom margin. A layout is requested only when this value changes, so the pass it
        // triggers does not keep resetting the margin.
        int diff = screenH - r.bottom;
        if (lastKeyboardHeight != diff) {
            lastKeyboardHeight = diff;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) commentBox.getLayoutParams();
            lp.setMargins(0, 0, 0, diff);
            commentBox.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        View view = this.getWindow().getDecorView();
        // Removes the listener added in onCreate, so it is not called after the activity is
        // destroyed.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroy();
    }

    /**
     * Reads the outer quickAnswers list directly, so loadQuickAnswers must notify this adapter
     * after changing the list.
     */
    class QuickAnswerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return Comment2Activity.this.quickAnswers.size();
        }

        @Override
        public Object getItem(int position) {
            return getQuickAnswer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getQuickAnswer(int position) {
            return Comment2Activity.this.quickAnswers.get(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(Comment2Activity.this.getApplicationContext()).inflate(R.layout.quick_list_item, parent, false);
                holder.deleteButton = (ImageView) view.findViewById(R.id.delete);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.editButton = (ImageView) view.findViewById(R.id.edit);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The delete and edit controls are hidden in this picker, so each row shows only the
            // answer text.
            holder.deleteButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
            if (Comment2Activity.this.quickAnswers.get(position) != null) {
                holder.nameView.setText(Comment2Activity.this.quickAnswers.get(position));
            }
            return view;
        }

        class ViewHolder {
            private ImageView deleteButton;
            private TextView nameView;
            private ImageView editButton;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping replaces the whole field with the chosen answer rather than inserting it at
            // the cursor; the list stays visible.
            commentEdit.setText(quickAnswers.get(position));
        }
    }
}
