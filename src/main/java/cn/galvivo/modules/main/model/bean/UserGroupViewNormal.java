/*
 * Shows up to three of a user's groups or posts in a profile header, with a total count and a link
 * to the full list. init inflates the layout once, collects each slot's views into a holder in
 * slot order, and hides the whole view. refreshUI later fills slot i from data item i and shows
 * the view only when data has items. onClick maps each slot's icon or row id to the group at that
 * same index, so it reads the list stored by the last refreshUI call that had data.
 */
package cn.galvivo.modules.main.model.bean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Acts as its own click listener for the three slot rows, their icons and the "more" link, so
 * every click goes through one switch on view id.
 */
public class UserGroupViewNormal extends LinearLayout
        implements View.OnClickListener{

    private TextView moreGroup;
    private View divider1,divider2,divider3;
    private TextView textViewGroupCount;

    private Context context;

    private List<UserWorks.UserGroup> groups;
    private List<UserGroupViewHolder> holders;
    private Integer userId;

    /**
     * The widest a row of tags may grow: screen width minus 120dp. It is computed once when the
     * class loads, so it stays fixed to the screen size at that moment.
     */
    private static final int LLWIDTH = MyApplication.getScreenRect().width()- AppUtil.dp2px(120);

    public UserGroupViewNormal(Context context) {
        super(context);
        init(context);
    }

    public UserGroupViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserGroupViewNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the holders and views exist before refreshUI or onClick can
     * run.
     */
    private void init(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_user_group_normal, this, true);
        holders = new ArrayList<UserGroupViewHolder>();


        // Slot 0's views. Holders are added in slot order, so holders index i matches data index i
        // in refreshUI and the groups index used in onClick.
        View layout1 = findViewById(R.id.group_layout);
        ImageView icon1 = (ImageView)findViewById(R.id.item_icon);
        ImageView tag1 = (ImageView)findViewById(R.id.item_tag);
        TextView name1 = (TextView)findViewById(R.id.group_name);
        TextView profile1 = (TextView)findViewById(R.id.group_desc);
        LinearLayout tags1 = (LinearLayout)findViewById(R.id.tags_box);
        TextView postInfo1 = (TextView)findViewById(R.id.post_info);
        UserGroupViewHolder holder1 = new UserGroupViewHolder();
        holder1.box = layout1;
        holder1.groupIcon = icon1;
        holder1.groupMark = tag1;
        holder1.groupName = name1;
        holder1.groupDesc = profile1;
        holder1.tagBox = tags1;
        holder1.postInfoText = postInfo1;
        holders.add(holder1);

        View layout2 = findViewById(R.id.group_layout2);
        ImageView icon2 = (ImageView)findViewById(R.id.item_icon2);
        ImageView tag2 = (ImageView)findViewById(R.id.item_tag2);
        TextView name2 = (TextView)findViewById(R.id.group_name2);
        TextView profile2 = (TextView)findViewById(R.id.group_desc2);
        LinearLayout tags2 = (LinearLayout)findViewById(R.id.tags_box2);
        TextView postInfo2 = (TextView)findViewById(R.id.post_info2);
        UserGroupViewHolder holder2 = new UserGroupViewHolder();
        holder2.box = layout2;
        holder2.groupIcon = icon2;
        holder2.groupMark = tag2;
        holder2.groupName = name2;
        holder2.groupDesc = profile2;
        holder2.tagBox = tags2;
        holder2.postInfoText = postInfo2;
        holders.add(holder2);

        View layout3 = findViewById(R.id.group_layout3);
        ImageView icon3 = (ImageView)findViewById(R.id.item_icon3);
        ImageView tag3 = (ImageView)findViewById(R.id.item_tag3);
        TextView name3 = (TextView)findViewById(R.id.group_name3);
        TextView profile3 = (TextView)findViewById(R.id.group_desc3);
        LinearLayout tags3 = (LinearLayout)findViewById(R.id.tags_box3);
        TextView postInfo3 = (TextView)findViewById(R.id.post_info3);
        UserGroupViewHolder holder3 = new UserGroupViewHolder();
        holder3.box = layout3;
        holder3.groupIcon = icon3;
        holder3.groupMark = tag3;
        holder3.groupName = name3;
        holder3.groupDesc = profile3;
        holder3.tagBox = tags3;
        holder3.postInfoText = postInfo3;
        holders.add(holder3);

        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        divider3 = findViewById(R.id.divider3);

        moreGroup = (TextView) findViewById(R.id.more_group);
        textViewGroupCount = (TextView) findViewById(R.id.tv_group_count);
        moreGroup.setOnClickListener(this);
        // The view stays hidden until refreshUI receives a list that has items.
        setVisibility(GONE);
    }

    /**
     * userId is stored before the empty check, so the "more" link uses the latest user even when
     * no groups are shown.
     */
    public void refreshUI(List<UserWorks.UserGroup> data, int groupCount, Integer userId) {
        this.userId = userId;
        // A count of zero or less leaves the label's current text in place.
        if (groupCount > 0){
            textViewGroupCount.setText("("+groupCount+")");
        }
        // When data has no items the view is hidden and groups keeps the list from the previous
        // call.
        if(!EmptyCheckUtil.hasCollectionItems(data)) {
            setVisibility(GONE);
            return;
        }else{
            groups = data;
        }
        setVisibility(VISIBLE);
        // Divider n is shown when there are at least n items. For example, two items show divider1
        // and divider2.
        if(groups.size()>=1){
            divider1.setVisibility(VISIBLE);
        }
        if(groups.size()>=2){
            divider2.setVisibility(VISIBLE);
        }
        if(groups.size()>=3){
            divider3.setVisibility(VISIBLE);
        }
        // Item i fills holder i, and holders has three entries, one per slot.
        for(int i=0;i<data.size();i++){
            final UserWorks.UserGroup group = groups.get(i);
            UserGroupViewHolder holder = holders.get(i);

            // The row and the icon both send clicks to onClick, which tells them apart by their
            // view ids.
            holder.box.setOnClickListener(this);
            holder.box.setVisibility(VISIBLE);
            holder.groupIcon.setOnClickListener(this);
            ImageLoader.loadImageDirect(context,
                    group.logo_url,
                    R.drawable.placeholder_100_100,
                    holder.groupIcon);

            // The mark appears only when mark_url has text. Otherwise it is set to GONE, so a slot
            // filled earlier does not keep its old mark.
            if(EmptyCheckUtil.hasText(group.mark_url)){
                holder.groupMark.setVisibility(VISIBLE);
                ImageLoader.loadImageDirect(context,
                        group.mark_url,
                        R.drawable.placeholder_100_100,
                        holder.groupMark);
            }else{
                holder.groupMark.setVisibility(GONE);
            }

            holder.groupName.setText(group.title);
            holder.groupDesc.setText(group.desc);

            // Tags and post info both start hidden. Only the branch that matches type shows one of
            // them, and any other type leaves both hidden.
            holder.tagBox.setVisibility(GONE);
            holder.postInfoText.setVisibility(GONE);

            if(group.type.equals("group")){
                if(EmptyCheckUtil.hasCollectionItems(group.tags)){
                    holder.tagBox.setVisibility(VISIBLE);

                    // tags are added only while they fit into the available row width
                    int curWidth = 0;
                    for(int j=0;j<group.tags.size();j++){
                        String tagStr = group.tags.get(j);
                        // Tag strings without text are skipped and add nothing to the running
                        // width.
                        if(EmptyCheckUtil.hasText(tagStr)){
                            TextView t = new TextView(context);
                            t.setPadding(AppUtil.dp2px(5), AppUtil.dp2px(2), AppUtil.dp2px(5), AppUtil.dp2px(2));
                            t.setGravity(Gravity.CENTER);
                            t.setText(tagStr);
                            t.setTextSize(11);
                            t.setTextColor(context.getResources().getColor(R.color.v4_normal));
                            t.setBackground(context.getResources().getDrawable(R.drawable.shape_group_tag_bg));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, AppUtil.dp2px(10), 0);
                            t.setLayoutParams(params);
                            // UNSPECIFIED specs let the TextView measure at its natural size,
                            // which gives the width it needs before it is added to the row.
                            int w = View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED);
                            int h = View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED);
                            t.measure(w, h);
                            // The running width counts each tag plus its 10dp right margin. The
                            // tag that reaches LLWIDTH is not added, and neither is any later tag.
                            // For example, with LLWIDTH 720px and tags of 150px plus a 30px
                            // margin, the sums are 180, 360, 540 and 720, so three tags are added
                            // and the fourth causes the break.
                            curWidth+=(t.getMeasuredWidth()+AppUtil.dp2px(10));
                            if(curWidth>=LLWIDTH){
                                break;
                            }
                            holder.tagBox.addView(t);
                        }
                    }
                }
            }else if(group.type.equals("post")){
                // Post items show post_info in place of tags.
                holder.postInfoText.setVisibility(VISIBLE);
                holder.postInfoText.setText(group.post_info);
            }

        }
    }

    /**
     * Slot clicks index groups by the slot's fixed position: the icon opens icon_route and the row
     * opens route. The count link opens the shared post-and-group screen for the stored userId.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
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
            case R.id.more_group:
                PostAndGroupActivity.launchShared(context, false, userId);
                break;
        }
    }

    /**
     * Holds one slot's views. The fields are set once in init and read by the outer class in
     * refreshUI.
     */
    public class UserGroupViewHolder{
        private View box;
        private ImageView groupIcon;
        private ImageView groupMark;
        private TextView groupName;
        private TextView groupDesc;
        private LinearLayout tagBox;
        private TextView postInfoText;
    }

}
