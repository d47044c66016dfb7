/*
 * Holds a list of text cells, one by default, each limited to 60 characters and showing the
 * works-description hint. setTexts fills the cells in order and getTexts reads them back with
 * blanks removed. The constructors set lineCount, maxLength and hint before initCells, because
 * addCell reads all three.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑作品描述的view
 */
public class MyExpressTextView extends LinearLayout {
    private List<MyExpressTextViewCell> cells;

    private int lineCount;

    private int maxLength;
    private String hint;

    public MyExpressTextView(Context context) {
        super(context);
        lineCount = 1;
        maxLength = 60;
        hint = MyApplication.getResString(R.string.input_works_description);
        initCells();
    }

    public MyExpressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineCount = 1;
        maxLength = 60;
        hint = MyApplication.getResString(R.string.input_works_description);
        initCells();
    }

    private void initCells() {
        cells = new ArrayList<MyExpressTextViewCell>();
        for (int i = 0; i < lineCount; i++) {
            addCell();
        }
    }

    public void setTexts(List<String> texts) {
        if (texts != null && texts.size() > 0) {
            // Only the first min(texts, cells) cells are filled; extra strings are ignored. A null
            // or empty list leaves every cell unchanged.
            for (int i = 0; i < Math.min(texts.size(), cells.size()); i++) {
                MyExpressTextViewCell cell = cells.get(i);
                cell.setText(texts.get(i));
            }
        } else {
            return;
        }
    }

    public List<String> getTexts() {
        List<String> texts = new ArrayList<String>();
        for (MyExpressTextViewCell cell : cells) {
            texts.add(cell.getText());
        }
        // Walking backwards keeps removals from shifting entries not yet checked. For example,
        // ["a", "", "b"] becomes ["a", "b"], so result indices need not match cell indices.
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (texts.get(i).length() == 0) {
                texts.remove(i);
            }
        }
        return texts;
    }

    private MyExpressTextViewCell addCell() {
        MyExpressTextViewCell cell = new MyExpressTextViewCell(getContext());
        cell.setMaxLength(maxLength);
        cell.getEditTextView().setHint(hint);
        // Each cell's keyboard action is set to "next" instead of "done".
        cell.getEditTextView().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        cells.add(cell);
        addView(cell);
        return cell;
    }
}
