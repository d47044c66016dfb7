/*
 * Compound view that shows up to three of a user's groups or posts in fixed slots, with a count
 * label and a more link. init inflates the layout, gathers each slot's views into a
 * UserGroupViewHolder in slot order and hides the whole view. refreshUI later stores the list and
 * the user id, then reveals and fills the slots. Group items get a width-limited row of tag chips,
 * and post items get a post info line. onClick maps clicked view ids back to list indexes 0 to 2,
 * so it relies on the groups stored by the latest refreshUI.
 */
package cn.galvivo.modules.main.model.bean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserGroupViewBig extends LinearLayout implements View.OnClickListener{

    /**
     * Width budget for one tag row, fixed at class load as screen width minus 120dp; if dp2px(120)
     * is 240px on a 720px screen, the budget is 720 - 240 = 480px.
     */
    private static final int LLWIDTH = MyApplication.getScreenRect().width() - AppUtil.dp2px(120);
    /**
     * Items from the latest refreshUI; onClick indexes into this list by slot.
     */
    private List<UserWorks.UserGroup> groups;
    private Context context;
    /**
     * Owner id kept for the more link.
     */
    private Integer userId;
    private TextView moreGroup;
    /**
     * Slot views in order 0, 1, 2, matching the list indexes used by refreshUI and onClick.
     */
    private List<UserGroupViewHolder> holders;
    private TextView textViewGroupCount;


    /**
     * Every constructor routes to init, so the view is built the same way from code or from XML.
     */
    public UserGroupViewBig(Context context) {
        super(context);
        init(context);
    }

    public UserGroupViewBig(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserGroupViewBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Must run once per instance before refreshUI, since refreshUI reads the holders and dividers
     * gathered here.
     */
    private void init(Context context) {
        this.context = context;
        // Inflates into this view with attachToRoot true, so the findViewById calls below search
        // the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_user_group_big, this, true);
        holders = new ArrayList<UserGroupViewHolder>();
        View groupItem;

        // Slot 0 uses the unsuffixed ids; slots 1 and 2 repeat the same pattern with the suffixes
        // 2 and 3.
        groupItem = findViewById(R.id.group_layout);
        ImageView iconGroup = (ImageView) findViewById(R.id.item_icon);
        ImageView iconGroupMark = (ImageView) findViewById(R.id.item_tag);
        TextView textViewGroupName = (TextView) findViewById(R.id.group_name);
        TextView textViewGroupDesc = (TextView) findViewById(R.id.group_desc);
        LinearLayout linearLayoutTags = (LinearLayout) findViewById(R.id.tags_box);
        TextView textViewPostInfo = (TextView) findViewById(R.id.post_info);

        UserGroupViewHolder holder = new UserGroupViewHolder();
        holder.box = (groupItem);
        holder.groupIcon = (iconGroup);
        holder.groupMark = (iconGroupMark);
        holder.groupName = (textViewGroupName);
        holder.groupDesc = (textViewGroupDesc);
        holder.tagBox = (linearLayoutTags);
        holder.postInfoText = (textViewPostInfo);
        // Adding holders in this order keeps holders.get(i) aligned with groups.get(i).
        holders.add(holder);

        groupItem = findViewById(R.id.group_layout2);
        iconGroup = (ImageView) findViewById(R.id.item_icon2);
        iconGroupMark = (ImageView) findViewById(R.id.item_tag2);
        textViewGroupName = (TextView) findViewById(R.id.group_name2);
        textViewGroupDesc = (TextView) findViewById(R.id.group_desc2);
        linearLayoutTags = (LinearLayout) findViewById(R.id.tags_box2);
        textViewPostInfo = (TextView) findViewById(R.id.post_info2);

        holder = new UserGroupViewHolder();
        holder.box = (groupItem);
        holder.groupIcon = (iconGroup);
        holder.groupMark = (iconGroupMark);
        holder.groupName = (textViewGroupName);
        holder.groupDesc = (textViewGroupDesc);
        holder.tagBox = (linearLayoutTags);
        holder.postInfoText = (textViewPostInfo);
        holders.add(holder);

        groupItem = findViewById(R.id.group_layout3);
        iconGroup = (ImageView) findViewById(R.id.item_icon3);
        iconGroupMark = (ImageView) findViewById(R.id.item_tag3);
        textViewGroupName = (TextView) findViewById(R.id.group_name3);
        textViewGroupDesc = (TextView) findViewById(R.id.group_desc3);
        linearLayoutTags = (LinearLayout) findViewById(R.id.tags_box3);
        textViewPostInfo = (TextView) findViewById(R.id.post_info3);

        holder = new UserGroupViewHolder();
        holder.box = (groupItem);
        holder.groupIcon = (iconGroup);
        holder.groupMark = (iconGroupMark);
        holder.groupName = (textViewGroupName);
        holder.groupDesc = (textViewGroupDesc);
        holder.tagBox = (linearLayoutTags);
        holder.postInfoText = (textViewPostInfo);
        holders.add(holder);

        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        divider3 = findViewById(R.id.divider3);
        moreGroup = (TextView) findViewById(R.id.more_group);
        textViewGroupCount = (TextView) findViewById(R.id.tv_group_count);
        // Only the more link gets its listener here; slot boxes and icons are wired in refreshUI.
        moreGroup.setOnClickListener(this);
        // Starts hidden so nothing shows until refreshUI receives items.
        setVisibility(View.GONE);

    }

    /**
     * Separators revealed in refreshUI according to the item count.
     */
    private View divider1, divider2, divider3;

    /**
     * Fills the slots from groupList in order; the count label uses groupCount, which may differ
     * from the list size, and a groupCount of zero or less leaves the label unchanged.
     */
    public void refreshUI(List<UserWorks.UserGroup> groupList, int groupCount, final Integer userId) {
        this.userId = userId;
        if(groupCount>0){
            textViewGroupCount.setText("(" + groupCount + ")");
        }
        if (EmptyCheckUtil.hasCollectionItems(groupList)) {
            this.groups = groupList;
            setVisibility(View.VISIBLE);
            // The divider checks add up: two items reveal divider1 and divider2.
            if (groups.size() >= 1) {
                divider1.setVisibility(View.VISIBLE);
            }
            if (groups.size() >= 2) {
                divider2.setVisibility(View.VISIBLE);
            }
            if (groups.size() >= 3) {
                divider3.setVisibility(View.VISIBLE);
            }

            // Item i fills slot i; the box and the icon both listen, so onClick can send icon taps
            // to icon_route and box taps to route.
            for (int i = 0; i < groups.size(); i++) {
                UserWorks.UserGroup item = groups.get(i);
                final UserGroupViewHolder holder = holders.get(i);
                holder.box.setOnClickListener(this);
                holder.box.setVisibility(View.VISIBLE);

                holder.groupIcon.setOnClickListener(this);

                ImageLoader.loadImageDirect(context, item.logo_url, R.drawable.placeholder_100_100, holder.groupIcon);
                if (EmptyCheckUtil.hasText(item.mark_url)) {
                    holder.groupMark.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, item.mark_url, R.drawable.placeholder_100_100, holder.groupMark);
                } else {
                    holder.groupMark.setVisibility(View.GONE);
                }
                holder.groupName.setText(item.title);
                holder.groupDesc.setText(item.desc);
                // The tag row and post line are hidden first and reopened by type, so a type other
                // than group or post shows neither.
                holder.tagBox.setVisibility(View.GONE);
                holder.postInfoText.setVisibility(View.GONE);
                TextView tagTextView;
                if (item.type.equals("group")) {
                    if (EmptyCheckUtil.hasCollectionItems(item.tags)) {
                        holder.tagBox.setVisibility(View.VISIBLE);
                        int w = 0;
                        // Blank tags are skipped without adding to the width.
                        for (int j = 0; j < item.tags.size(); j++) {
                            String tag = item.tags.get(j);
                            if (EmptyCheckUtil.hasText(tag)) {
                                tagTextView = new TextView(context);
                                // Chip style: 5dp by 2dp padding, 11sp centred text, the tag
                                // background and a 10dp right margin.
                                tagTextView.setPadding(AppUtil.dp2px(5), AppUtil.dp2px(2), AppUtil.dp2px(5), AppUtil.dp2px(2));
                                tagTextView.setGravity(Gravity.CENTER);
                                tagTextView.setText(tag);
                                tagTextView.setTextSize(11);
                                tagTextView.setTextColor(context.getResources().getColor(R.color.v4_normal));
                                tagTextView.setBackground(context.getResources().getDrawable(R.drawable.shape_group_tag_bg));
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(0, 0, AppUtil.dp2px(10), 0);
                                tagTextView.setLayoutParams(layoutParams);
                                // Unspecified measure specs give the chip's natural width before
                                // it is attached, which the running width sum needs.
                                tagTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                        MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));

                                // stop adding tags once the row would exceed the available width
                                w += tagTextView.getMeasuredWidth() + AppUtil.dp2px(10);
                                // Example: with a 480px budget and chips 150px wide plus a 20px
                                // margin, w runs 170, 340, 510, so the third chip is dropped and
                                // the loop stops even if later tags are shorter.
                                if (w >= LLWIDTH) {
                                    break;
                                } else {
                                    holder.tagBox.addView(tagTextView);
                                }
                            }
                        }
                    }
                } else if (item.type.equals("post")) {
                    // Post items show only their post_info text.
                    holder.postInfoText.setVisibility(View.VISIBLE);
                    holder.postInfoText.setText(item.post_info);
                }
            }

        } else {
            // A null or empty list hides the view, and groups keeps its previous value.
            setVisibility(View.GONE);
        }
    }

    /**
     * Turns the clicked view id into a slot index and jumps through UnifyJumpHandler with a third
     * argument of false; icons use icon_route, boxes use route.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_icon:
                UnifyJumpHandler.INS.jump(context, groups.get(0).icon_route, false);
                break;

            case R.id.group_layout:
                UnifyJumpHandler.INS.jump(context, groups.get(0).route, false);
                break;

            case R.id.item_icon2:
                UnifyJumpHandler.INS.jump(context, groups.get(1).icon_route, false);
                break;

            case R.id.group_layout2:
                UnifyJumpHandler.INS.jump(context, groups.get(1).route, false);
                break;

            case R.id.item_icon3:
                UnifyJumpHandler.INS.jump(context, groups.get(2).icon_route, false);
                break;

            case R.id.group_layout3:
                UnifyJumpHandler.INS.jump(context, groups.get(2).route, false);
                break;
            // Opens PostAndGroupActivity for the userId saved by the latest refreshUI.
            case R.id.more_group:
                PostAndGroupActivity.launchShared(context, false, userId);
                break;
        }
    }

    /**
     * Holds one slot's views; the enclosing class reads its private fields directly.
     */
    public class UserGroupViewHolder {
        private View box;
        private ImageView groupIcon;
        private TextView groupName;
        private TextView groupDesc;
        private LinearLayout tagBox;
        private TextView postInfoText;
        private ImageView groupMark;
    }
}
