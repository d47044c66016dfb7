/*
 * Text chat message made of text and face (emoji) elements. It wraps an existing IM message or
 * builds one from an Editable, where each ImageSpan covers the decimal index of a face. For
 * display and summary, elements are turned back into a SpannableStringBuilder in which each face
 * index is appended as digits and covered by a centered image span. Only Text and Face elements
 * contribute; other types are skipped.
 */
package cn.galvivo.modules.im.model.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.modules.im.ui.views.CenteredImageSpan;
import cn.galvivo.ui.view.TypefaceTextView;
import cn.galvivo.util.EmojiUtils;

import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMFaceElem;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本消息
 */

public class TextMessage extends Message {


    public TextMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Splits the editable at its image spans: "hi", a span over "12", then "yo" becomes Text "hi",
     * Face 12, Text "yo". Each span's covered text must be decimal digits, or parseInt throws.
     */
    public TextMessage(Editable editable) {
        message = new TIMMessage();
        //解析文本和表情
        ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);
        int textEnd = 0;
        for (ImageSpan span : spans) {
            int spanStart =  editable.getSpanStart(span);
            int spanEnd =  editable.getSpanEnd(span);
            // Text between the previous span's end and this span's start becomes its own element;
            // adjacent spans produce no empty text element.
            if (textEnd < spanStart) {
                TIMTextElem text_elem =  new TIMTextElem();
                text_elem.setText(editable.subSequence(textEnd, spanStart).toString());
                message.addElement(text_elem);
            }
            TIMFaceElem tim_elem = new TIMFaceElem();

            tim_elem.setIndex(Integer.parseInt(editable.subSequence(spanStart, spanEnd).toString()));
            message.addElement(tim_elem);
            textEnd = spanEnd;
        }
        // Text after the last span, or the whole text when there are no spans, is added here.
        if (textEnd < editable.length()) {
            TIMTextElem text_elem =  new TIMTextElem();
            text_elem.setText(editable.subSequence(textEnd, editable.length()).toString());
            message.addElement(text_elem);
        }
    }



    @Override
    public void save() {

    }


    /**
     * 展示消息
     * @param viewHolder
     */
    @Override
    public void showMessage(MessageAdapter.MessageViewHolder viewHolder, Context context) {
        // The bubble is cleared before a new text view is built and added, so the views are
        // rebuilt on every call.
        clearView(viewHolder);
        TextView textView = new TypefaceTextView(MyApplication.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.BLACK);
        textView.setLineSpacing(1f, 1.2f);
        boolean hasText = false;
        List<TIMElem> tims =new ArrayList<>();
        for(int i=0;i<message.getElementCount(); i++){
            tims.add(message.getElement(i));
            if(message.getElement(i).getType() == TIMElemType.Text){
                hasText = true;
            }
        }

        SpannableStringBuilder stringBuilder = getString(tims);
        // When the message holds only faces, a single space is placed before them.
        if (!hasText){
            stringBuilder.insert(0," ");
        }
        textView.setText(stringBuilder);
        RelativeLayout rl_bubble = getBubbleView(viewHolder);
        rl_bubble.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rl_bubble.addView(textView);
        showStatus(viewHolder);
    }

    @Override
    public SpannableStringBuilder getSummary() {
        // Same conversion as getString, but it reads the wrapped message's elements directly
        // instead of a list.
        SpannableStringBuilder string_builder = new SpannableStringBuilder();
        for(int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            switch(elem.getType()) {
                case Text:
                    TIMTextElem text =  (TIMTextElem)message.getElement(i);
                    string_builder.append(text.getText());
                    break;
                case Face:
                    appendFace2Text(string_builder, (TIMFaceElem)message.getElement(i), string_builder.length());
                    break;
            }
        }
        return string_builder;
    }


    /**
     * Counts decimal digits: 7 gives 1, 23 gives 2.
     */
    private static int getNumLength(int number) {
        return String.valueOf(number).length();
    }



    /**
     * Builds the displayable text in element order; each face advances the builder by the digit
     * count of its index.
     */
    public SpannableStringBuilder getString(List<TIMElem> mMessage){
        SpannableStringBuilder string_builder = new SpannableStringBuilder();
        for (int i=0;i<mMessage.size();i++){
            TIMElem elem = mMessage.get(i);
            switch(elem.getType()) {
                case Text:
                    TIMTextElem text =  (TIMTextElem)mMessage.get(i);
                    string_builder.append(text.getText());
                    break;
                case Face:
                    appendFace2Text(string_builder, (TIMFaceElem)mMessage.get(i), string_builder.length());
                    break;
            }
        }
        return string_builder;
    }


    private void appendFace2Text(SpannableStringBuilder string_builder, TIMFaceElem elem, int append_position) {

        try {
            // The face index selects a drawable id from the emoji array; an index outside the
            // array throws and is caught below.
            int[] array = EmojiUtils.INS.getEmojis(MyApplication.getContext());
            Bitmap bitmap =
                    BitmapFactory.decodeResource(MyApplication.getContext().getResources(), array[elem.getIndex()]);
            Matrix matrix = new Matrix();
            // Copies the decoded bitmap with an identity matrix before wrapping it in the span.
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            CenteredImageSpan span = new CenteredImageSpan(MyApplication.getContext(), b, 1);

            // The append happens only after the bitmap and span are made, so a failure above
            // leaves the builder unchanged. With builder length 5 and index 23, "23" is appended
            // and the span covers 5 to 7.
            string_builder.append(String.valueOf(elem.getIndex()));
            //当条表情在字符串中的起始点
            int startIndex = append_position;
            //根据所插入表情的图片ID而得的
            int imageID = elem.getIndex();
            //根据图片ID得到所插入表情的字符串长度
            int imageTagLength = getNumLength(imageID);
            //根据当条表情的起始点以及长度来计算终点
            int endIndex = startIndex + imageTagLength;
            //插入表情
            string_builder.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }


}
