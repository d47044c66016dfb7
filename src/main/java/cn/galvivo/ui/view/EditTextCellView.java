/*
 * Each cell pairs a text box of at most two lines with a photo thumbnail and keeps its text in one
 * slot of a shared list, chosen by index. The host calls setData and setIndex, then refresh to
 * load the slot's text and a photo picked by index modulo the photo count. Every edit first passes
 * an input filter that limits Enter and the first line's length. The TextWatcher then cuts
 * anything past two 15-character lines and hands that overflow to the TextEventListener. The
 * listener also hears about Enter on a full box and Backspace on an empty one.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.Photo;
import cn.galvivo.util.helper.AsynImageLoader;

import java.util.List;

public class EditTextCellView extends RelativeLayout {

    int index; //格子显示的编号，0，1，2，...，n-1
    private List<String> texts;
    private List<Photo> photos;
    private EditText editText;
    private ImageView imageView;
    private TextEventListener listener;

    public EditTextCellView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.edit_text_cell_view, this, true);
        imageView = (ImageView) findViewById(R.id.textCellImage);
        editText = (EditText) findViewById(R.id.textCellEdit);
        editText.setMaxLines(2);
        setupListeners();
        imageView.setBackgroundColor(Color.GRAY);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Keeps the caller's lists themselves, so edits land in the caller's texts. This must run
     * before refresh or any typing, since both read texts.
     */
    public void setData(List<String> texts, List<Photo> photos) {
        this.texts = texts;
        this.photos = photos;
    }

    /** 数据更新后，自行刷新显示 */
    public void refresh() {
        // getTmpTexts pads the list so that index is valid. The setText below fires the
        // TextWatcher, so refresh also stores the text through commitText and calls onTextChanged.
        List<String> texts = getTmpTexts();
        editText.setText(texts.get(index));
        editText.setSelection(editText.getText().length());

        List<Photo> photos = this.photos;
        if(photos.size() <= 0) return;
        // Indexes wrap over the photos: with 3 photos, index 4 gives row 1 and col 1, the second
        // photo, shown at 0.6 alpha because it is past the first row.
        int row = index / photos.size();
        int col = index % photos.size();
        Photo p = photos.get(col);
        String noCropImgPath = p.getCropedSquarePath();
        // The tag holds the path last loaded into this view, so the loader runs only when the path
        // changes. An unset tag concatenates to the string "null".
        if(!("" + imageView.getTag(R.id.tag_imgPath)).equals(noCropImgPath)) {
            imageView.setTag(R.id.tag_imgPath, noCropImgPath);
            AsynImageLoader.INS.displayImage(noCropImgPath, imageView, 100, 100);
        }
        imageView.setAlpha(row > 0 ? 0.6f : 1.0f);
    }

    public void setTextIfEmpty(String text) {
        if(TextUtils.isEmpty(editText.getText().toString())){
            editText.setText(text);
            editText.setSelection(editText.getText().length());
        }
    }

    public void focusAtEnd() {
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

    public void stripTrailingNewline() {
        String txt = editText.getText().toString();
        if(txt.endsWith("\n")) {
            txt = txt.substring(0, txt.length() - 1);
            editText.setText(txt);
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Returning null accepts an edit as typed; any other value replaces the inserted text.
     */
    private InputFilter onlyOneNewlineFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Input that starts with Enter is dropped in an empty box and accepted while the box
            // is one line of at most 15 chars. Otherwise it is cancelled and reported through
            // onNewLine.
            if(source.length() > 0 && source.charAt(0) == '\n') {
                if(dest.toString().length() <= 0) return ""; // no newline in empty text
                if(dest.toString().indexOf('\n') < 0 && dest.length() <= 15) return null;// don't intercept if text box still has room
                if(listener != null)
                    listener.onNewLine(index); // newline occurred
                // Returning the span being replaced makes the edit a no-op, so the text stays as
                // it was.
                return dest.subSequence(dstart, dend);
            }
            // split drops trailing empty strings, so "abc\n" yields one element and is treated as
            // a single line with no cap.
            String[] es = dest.toString().split("\n");
            if(es.length < 2) return null; // single line: no limit here
            // Only edits that end inside the first line are capped at 15 chars. With a 13-char
            // first line, inserting "12345" with nothing replaced gives 13 + 5 = 18, so only "12"
            // is kept.
            int kept = es[0].length() - (dend - dstart);
            if(dend <= es[0].length() && kept + end - start > 15)
                return source.subSequence(start, Math.max(start, Math.min(15 - kept + start, end)));
            return null;
        }
    };


    private void setupListeners() {
        InputFilter[] ifs = new InputFilter[1];
        ifs[0] = onlyOneNewlineFilter;
        // setFilters replaces any filters already on the EditText, such as a maximum length set in
        // the layout.
        editText.setFilters(ifs);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                commitText(editText);
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                // A Delete key-down on an empty box notifies the listener and is consumed. Any
                // other key returns false and gets default handling.
                if(editText.getText().length() <= 0 && listener != null){ // field is empty
                    listener.onBackspaceEmpty(index); // backspace occurred, handle empty
                    return true;
                }
                return false;
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                return false;
            }
        });
    }

    // save in memory
    private void commitText(EditText editText) {
        // When overflow is cut, the setText in moveOverflow fires afterTextChanged again. That
        // nested call stores the trimmed text and calls onTextChanged, so this call returns
        // without storing.
        if(moveOverflow(editText)) return;
        List<String> texts = getTmpTexts();
        texts.set(index, editText.getText().toString());
        // 响应回调方法
        if(listener != null)
            listener.onTextChanged(index, editText.getText().toString());
    }

    private boolean moveOverflow(EditText view) {
        String[] ss = splitText(view.getText().toString());
        String overflow = ss[1];
        if(!TextUtils.isEmpty(overflow)) {
            view.setText(ss[0]);
            view.setSelection(view.getText().length());
            if(listener != null)
                listener.onOverflow(index, overflow);
            return true;
        }
        return false;
    }

    /**
     * Leading newlines are dropped, including from the kept text. A break is counted at every 15th
     * character, or at a newline that follows at least one character. A newline straight after a
     * 15-character wrap adds no break. Everything after the second break goes to overflow: 31 plain
     * characters give 30 and 1, while 20 give all 20 and "".
     */
    private String[] splitText(String origin) {
        String kept, overflow = "";
        int newLineAtBegin = 0;
        for(int i = 0; i < origin.length() && origin.charAt(i) == '\n'; i++) {
            newLineAtBegin++;
        }
        if(newLineAtBegin > 0) {
            return splitText(origin.substring(newLineAtBegin));
        }
        // 从头开始满15个字换新行，两行之后的文本拆分出去
        int bPtr = 0, newLines = 0, countAfterNewLine = 0;
        kept = origin;
        while(bPtr < origin.length()) {
            char a = origin.charAt(bPtr);
            countAfterNewLine++;
            // For "abc\ndef\nghi" both newlines count as breaks, so kept is "abc\ndef\n" and
            // overflow is "ghi".
            if((a == '\n' && countAfterNewLine > 1) || countAfterNewLine == 15) {
                newLines++;
                countAfterNewLine = 0;
            }
            if(a == '\n') countAfterNewLine = 0;
            if(newLines >= 2) {
                // kept includes the character that made the second break. So "abc\ndef\n" ends the
                // loop with an empty overflow and nothing is moved.
                kept = origin.substring(0, bPtr + 1);
                overflow = origin.substring(bPtr + 1, origin.length());
                break;
            }
            bPtr++;
        }
        return new String[] { kept, overflow };
    }
    private List<String> getTmpTexts() {
        List<String> texts = this.texts;
        // Pads with empty strings up to index: with 2 items and index 4 the loop adds 3, for size
        // 5. An empty list with index 0 gets one item.
        if(index < texts.size()) return texts;
        // when add new text item, concat empty text items
        for(int i = texts.size() - 1; i < index; i++)
            texts.add("");
        return texts;
    }

    public void setOnTextChangedListener (TextEventListener listener) {
        this.listener = listener;
    }
    public interface TextEventListener {
        void onTextChanged(int index, String text);
        void onOverflow(int index, String text);
        void onNewLine(int index);
        void onBackspaceEmpty(int index);
    }
}
