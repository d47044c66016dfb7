/*
 * Lists pending applications to a post in a RecyclerView and lets a manager agree to or reject
 * each one. setUsers supplies the rows. setHint supplies a label that is shown as the description
 * hint and is also passed as the action that picks which server calls the buttons make. A button
 * tap runs handleApply, which calls PostApi off the main thread and, on success, records the
 * user's server id in agreedMap or rejectedMap. onBindViewHolder reads those maps to swap the
 * button box for a result icon. setHint empties both maps, so results recorded under one label
 * don't carry over to the next.
 */
package cn.galvivo.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostApplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private PostBar post;
    private List<User> users = new ArrayList<>();
    /**
     * Server ids of users whose application was agreed to. A missing key counts as not agreed, and
     * if an id is in both maps the agreed state is shown.
     */
    private Map<Integer, Boolean> agreedMap = new HashMap<>();
    private Map<Integer, Boolean> rejectedMap = new HashMap<>();
    /**
     * Serves both as the description hint and as the action label compared in handleApply.
     */
    private String hint;

    public PostApplyAdapter(Context context, PostBar post) {
        this.context = context;
        this.post = post;
    }

    public void setUsers(List<User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.post_apply_message, parent, false);
        return new ApplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ApplyViewHolder sh = (ApplyViewHolder) holder;
        final User user = users.get(position);
        // Only the first row shows the head line. The else branch is needed because a recycled
        // holder may still carry VISIBLE from row 0.
        if (position == 0) {
            sh.headLine.setVisibility(View.VISIBLE);
        } else {
            sh.headLine.setVisibility(View.GONE);
        }
        sh.headIcon.setHeadIcon(user.getUserId(), user.getIcon(), user.getVip());
        sh.nameText.setText(user.getName());
        sh.nameText.setMaxEms(10);
        sh.applyDescription.setHint(hint);
        sh.applyDescription.setText(user.getInfo());
        sh.timeText.setText(JsonFieldUtils.getMySringTime(user.getPostApplyTime()));
        // Map.get returns null for users never handled, so null is turned into false before
        // unboxing.
        boolean agreed = agreedMap.get(user.getIdInServer())==null?false:agreedMap.get(user.getIdInServer());
        boolean rejected = rejectedMap.get(user.getIdInServer())==null?false:rejectedMap.get(user.getIdInServer());
        // A decided row hides the agree/cancel box and shows which way it went. Undecided rows
        // must reset both views because holders are reused.
        if (agreed) {
            sh.applyBox.setVisibility(View.GONE);
            sh.resultIcon.setVisibility(View.VISIBLE);
            sh.resultIcon.setImageResource(R.mipmap.post_apply_agree_select);
        } else if (rejected) {
            sh.applyBox.setVisibility(View.GONE);
            sh.resultIcon.setVisibility(View.VISIBLE);
            sh.resultIcon.setImageResource(R.mipmap.post_apply_cancel_select);
        } else {
            sh.applyBox.setVisibility(View.VISIBLE);
            sh.resultIcon.setVisibility(View.GONE);
        }
        sh.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hint captured at bind time is the action label that handleApply compares
                // against its two known labels.
                handleApply(user, hint, false);
            }
        });
        sh.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleApply(user, hint, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setHint(String hint) {
        this.hint = hint;
        clearStates();
    }

    /**
     * Sends one agree or reject request on an AsyncTask. The result code is 1 for a successful
     * agree, 2 for a successful reject, and 0 for a failed call or an action matching neither
     * label; only 1 and 2 change any state. Example: agree with the second label and approveJoin
     * returning true gives 1, so the user's id goes into agreedMap and the list redraws with the
     * agree icon.
     */
    private void handleApply(final User user, final String action, final boolean agree) {
        new AsyncTask<String, Void, Integer>() {
            Dialog dialog;
            int result = 0;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is shown on the main thread before the request and dismissed in
                // onPostExecute whatever the result.
                dialog = AppUtil.showProgressDialog(context, context.getString(R.string.loading_data));
            }
            @Override
            protected Integer doInBackground(String... params) {
                // The first label selects the admin approve/reject pair and the second the join
                // pair. Any other action leaves result at 0.
                if (agree) {
                    if (action.equals("\u7533\u8bf7\u7ba1\u7406\u5458")) {
                        result = PostApi.approveAdmin(post.getIdInServer(), user.getIdInServer())?1:0;
                    } else if (action.equals("\u7533\u8bf7\u52a0\u5165\u5267\u7ec4")) {
                        result = PostApi.approveJoin(post.getIdInServer(), user.getIdInServer())?1:0;
                    }
                } else {
                    if (action.equals("\u7533\u8bf7\u7ba1\u7406\u5458")) {
                        result = PostApi.rejectAdmin(post.getIdInServer(), user.getIdInServer())?2:0;
                    } else if (action.equals("\u7533\u8bf7\u52a0\u5165\u5267\u7ec4")) {
                        result = PostApi.rejectJoin(post.getIdInServer(), user.getIdInServer())?2:0;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(dialog);
                if (result == 1) {
                    agreedMap.put(user.getIdInServer(), true);
                    notifyDataSetChanged();
                } else if (result == 2) {
                    rejectedMap.put(user.getIdInServer(), true);
                    notifyDataSetChanged();
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Only empties the maps. Rows already on screen keep their look until they are next bound.
     */
    private void clearStates() {
        agreedMap.clear();
        rejectedMap.clear();
    }

    /**
     * Caches the child views of one inflated row so the lookups happen once per row, not once per
     * bind.
     */
    class ApplyViewHolder extends RecyclerView.ViewHolder {
        private View headLine;
        private HeadIconView headIcon;
        private TextView nameText;
        private TextView applyDescription;
        private TextView timeText;
        private View applyBox;
        private ImageView cancelButton;
        private ImageView agreeButton;
        private ImageView resultIcon;

        public ApplyViewHolder(View itemView) {
            super(itemView);
            headLine = itemView.findViewById(R.id.head_line);
            headIcon = (HeadIconView) itemView.findViewById(R.id.head_icon_view);
            nameText = (TextView) itemView.findViewById(R.id.name);
            applyDescription = (TextView) itemView.findViewById(R.id.apply_description);
            timeText = (TextView) itemView.findViewById(R.id.time);
            applyBox = itemView.findViewById(R.id.apply_box);
            cancelButton = (ImageView) itemView.findViewById(R.id.cancel);
            agreeButton = (ImageView) itemView.findViewById(R.id.agree);
            resultIcon = (ImageView) itemView.findViewById(R.id.apply_result);
        }
    }
}
