package cn.galvivo.modules.im.model.bean;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import com.tencent.TIMImageElem;
import com.tencent.TIMMessage;

/**
 * 图片消息: a picture from the phone, sent in its original size or compressed.
 */
public class ImageMessage extends Message {

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    public ImageMessage(String path, boolean isOriginalSize) {
        message = new TIMMessage();
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(path);
        // level 0 keeps the original picture, 1 lets it be compressed
        elem.setLevel(isOriginalSize ? 0 : 1);
        message.addElement(elem);
    }

    @Override
    public void showMessage(MessageAdapter.MessageViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        ImageView imageView = new ImageView(MyApplication.getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(AppUtil.dp2px(160));
        imageView.setMaxHeight(AppUtil.dp2px(160));
        ImageLoader.loadImageDirect(context, ((TIMImageElem) message.getElement(0)).getPath(),
                R.drawable.placeholder_100_100, imageView);
        RelativeLayout bubble = getBubbleView(viewHolder);
        bubble.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        bubble.addView(imageView);
        showStatus(viewHolder);
    }

    @Override
    public SpannableStringBuilder getSummary() {
        return new SpannableStringBuilder(MyApplication.getContext().getString(R.string.summary_image));
    }

    @Override
    public void save() {
    }
}
