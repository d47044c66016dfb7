/*
 * A compound header bar for the video detail editing screen. It inflates its own layout into
 * itself, keeps the return, delete, confirm and title views, and hands them out so the host screen
 * can attach its own click handling and set the title text.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;

public class VideoDetailEditTopBar extends LinearLayout {

    private Context context;
    private ImageView returnButton;
    private TextView deleteButton;
    private TextView ensureButton;
    private TextView titleText;

    public VideoDetailEditTopBar(Context context){
        this(context,null);
    }

    public VideoDetailEditTopBar(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    /**
     * Both shorter constructors funnel here. The context is stored before initViews because
     * inflation reads it.
     */
    public VideoDetailEditTopBar(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews(){
        // Attaching to this bar (true) makes the layout's children direct children of this
        // LinearLayout, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.video_detail_edit_top_bar,this,true);
        returnButton = (ImageView)findViewById(R.id.left_btn);
        deleteButton = (TextView)findViewById(R.id.delete_btn);
        ensureButton = (TextView)findViewById(R.id.right_btn);
        titleText = (TextView)findViewById(com.moxin.caipai.R.id.title_text);
    }

    /**
     * The getters return the live views and this class sets no listeners, so all click behaviour
     * belongs to the caller.
     */
    public TextView getTopBarDeleteButton(){
        return this.deleteButton;
    }

    public TextView getTopBarEnsureButton(){
        return this.ensureButton;
    }

    public ImageView getTopBarReturnButton(){
        return this.returnButton;
    }

    public void setTitle(String title){
        this.titleText.setText(title);
    }
}
