/*
 * Abstract base for user-list screens that adds a header above the list and routes header taps.
 * onCreate inflates the contact header into the list's item adapter and wires its count, post and
 * help views to the same onClick, which also handles the inherited right button by opening
 * UserSearchActivity with the kind and contact values. refreshEmptyView shows the header with a
 * highlighted count once the list has items; subclasses supply the unit text and must have set
 * userCollection before it is called with true.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.UserCollection;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.main.ui.activity.H5Activity;

public abstract class UserListExActivity extends UserListActivity {
    protected String kind = "none";

    protected UserCollection userCollection;

    protected boolean forward;

    protected boolean contact;
    protected TextView userCountView;
    protected View postView;
    protected View headerView;
    protected View helpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rightButton.setVisibility(View.VISIBLE);
        forward = getIntent().getBooleanExtra("forward", false);

        // Passing the list's parent with attachToRoot false gives the header matching layout
        // params without adding it to that parent; it is handed to the item adapter instead.
        headerView = getLayoutInflater().inflate(R.layout.view_contact_header, (ViewGroup) listView.getParent(), false);
        listView.getItemAdapter().setHeaderView(headerView, listView.getRecyclerView());

        userCountView = (TextView) headerView.findViewById(R.id.user_count);
        postView = headerView.findViewById(R.id.post_view);
        postView.setOnClickListener(this);
        helpView = headerView.findViewById(R.id.help);
        helpView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The search screen gets kind and contact so it searches the same kind and, in contact
        // mode, returns the tapped user as a result.
        if (view == rightButton) {
            Intent intent = new Intent(UserListExActivity.this, UserSearchActivity.class);
            intent.putExtra("kind", kind);
            intent.putExtra("contact", contact);
            startActivityForResult(intent, 4014);

        } else if (view == helpView) {
            H5Activity.start(this, WebUrls.amityHelpUrl, true);

        } else if (view == postView) {
            startActivity(new Intent(UserListExActivity.this, PostGroupListActivity.class));
        }
    }

    @Override
    protected void refreshEmptyView(boolean has) {
        super.refreshEmptyView(has);

        // Only the has case touches the header; with no items its visibility is left as it was.
        if (has) {
            if(userCollection.getUserNumber() != null) {
                headerView.setVisibility(View.VISIBLE);

                String numText = "" + userCollection.getUserNumber();
                String text = numText + getUnitText();
                SpannableString ss = new SpannableString(text);
                // Only the number is colored: for a count of 125 the span runs from 0 to 3, so the
                // unit text after it keeps its default color.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F55A45")), 0, numText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                userCountView.setText(ss);

            } else {
                headerView.setVisibility(View.GONE);
            }
        }
    }

    protected abstract String getUnitText();
}
