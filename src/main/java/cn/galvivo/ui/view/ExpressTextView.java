/*
 * Holds cellCount ExpressTextViewCell inputs in this LinearLayout, each with a 20-character limit,
 * a hint and a keyboard Next action. setTexts fills cells in order, and getTexts returns the
 * non-empty cell texts as a list.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView控件，可以是多行，可以输入内容
 */
public class ExpressTextView extends LinearLayout {

    /**
     * Read only by initCells; field initialisers run before the constructor body, so these values
     * are in place when the cells are built.
     */
    private int cellCount = 1;
    /**
     * Passed to each cell, replacing the cell's own default of 15.
     */
    private int maxLength = 20;
    private String hint = "添加标签";
    private List<ExpressTextViewCell> cells;

    public ExpressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCells();
    }

    private void initCells() {
        cells = new ArrayList<>();
        for(int i=0; i<cellCount; i++) {
            addCell();
        }
    }

    /**
     * 设置多行文字
     * @param texts
     */
    public void setTexts(List<String> texts) {
        // A null or empty list leaves every cell unchanged. Extra strings are ignored, and cells
        // beyond the list keep their text.
        if(texts == null || texts.size() <= 0)
            return;

        for(int i=0; i<Math.min(texts.size(), cells.size()); i++) {
            cells.get(i).setText(texts.get(i));
        }
    }

    /**
     * 获取多行文字
     * @return
     */
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for(ExpressTextViewCell cell : cells) {
            texts.add(cell.getText());
        }
        // Walks backwards so each removal does not shift indices not yet visited. Positions are
        // not kept: cells holding "" and "b" yield ["b"].
        for(int i=texts.size()-1; i>=0; i--) {
            if(texts.get(i).length() == 0)
                texts.remove(i);
        }
        return texts;
    }

    private ExpressTextViewCell addCell() {
        ExpressTextViewCell cell = new ExpressTextViewCell(getContext());
        cell.setMaxLength(maxLength);
        cell.getEditTextView().setHint(hint);
        // The keyboard shows a Next action that moves focus onward from each cell.
        cell.getEditTextView().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        cells.add(cell);
        addView(cell);
        return cell;
    }
}
