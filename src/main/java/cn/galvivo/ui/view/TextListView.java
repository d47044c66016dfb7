/*
 * Stacks fixed-height EditTextCellView rows in a FrameLayout, placing each one by top margin, and
 * keeps the texts and photos lists that every row receives. setData fills the lists and
 * rebuildRows creates the rows. After that, the rows' callbacks from createRowListener move focus
 * between rows and add or remove the last row as the user types, within minRowCount and
 * maxRowCount.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import cn.galvivo.bean.Photo;

import java.util.ArrayList;
import java.util.List;

public class TextListView extends FrameLayout {
    /**
     * Converted to pixels once in the constructor; at density 3, 100dp becomes 300 px.
     */
    int rowHeightDp = 100;
    DisplayMetrics displayMetrics;
    int rowHeightPx;
    int minRowCount;
    int maxRowCount;
    private EditTextCellView.TextEventListener rowListener;

    private List<String> texts;
    private List<Photo> photos;
    private List<EditTextCellView> rows;

    public TextListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayMetrics = getResources().getDisplayMetrics();
        rowHeightPx = (int)(rowHeightDp * displayMetrics.density);
        texts = new ArrayList<>();
        photos = new ArrayList<>();
        rows = new ArrayList<>();
    }

    public void setData(List<String> texts_, List<Photo> photos_, boolean isSubtitle) {
        // A null or empty photo list ignores the whole call, so the previous texts and rows stay.
        if (photos_ == null || photos_.size() == 0) {
            return;
        }
        texts.clear();
        if(texts_ != null) {
            texts.addAll(texts_);
        }
        photos.clear();
        if(photos_ != null) {
            photos.addAll(photos_);
        }

        // Outside subtitle mode there is exactly one row per photo.
        if(!isSubtitle) {
            minRowCount = photos.size();
            maxRowCount = photos.size();
        } else {
            minRowCount = photos.size() + 1;
            minRowCount = Math.min(minRowCount, maxRowCount);
        }
        rebuildRows();
    }

    /**
     * Returns the field itself, so the caller sees later edits.
     */
    public List<String> getTexts() {
        return texts;
    }

    private void rebuildRows() {
        for(int i = 0; i < rows.size(); ++i) {
            removeView(rows.get(i));
        }
        rows.clear();
        createRowListener();
        // One row more than the larger of the photo and text counts, capped at maxRowCount; 3
        // photos, 2 texts and a max of 3 give min(4, 3) = 3.
        int requiredRows = Math.min(Math.max(photos.size(),texts.size()) + 1, maxRowCount);
        for(int i = 0; i < requiredRows; ++i) {
            addRow();
        }
    }

    // Appends a row below the existing ones
    private void addRow() {
        // The row's position in rows also sets its vertical slot; with 300 px rows, row 2 sits 600
        // px down.
        int rowIndex = rows.size();
        EditTextCellView row = new EditTextCellView(getContext());
        row.setData(texts, photos);
        row.setOnTextChangedListener(rowListener);
        row.setIndex(rowIndex);
        row.refresh();
        rows.add(row);
        addView(row);
        // FrameLayout.addView without params gives the child default FrameLayout params, so this
        // cast holds.
        LayoutParams lp = (LayoutParams) row.getLayoutParams();
        lp.leftMargin = 0;
        lp.topMargin = rowHeightPx * rowIndex;
        lp.height = rowHeightPx;
        row.setLayoutParams(lp);
    }

    private void removeLastRow() {
        // Assumes at least one row exists.
        EditTextCellView lastRow = rows.get(rows.size() - 1);
        removeView(lastRow);
        rows.remove(lastRow);
    }

    private void createRowListener() {
        rowListener = new EditTextCellView.TextEventListener() {
            @Override
            public void onNewLine(int rowIndex) {
                // Enter moves to the next row and drops the newline; on the last row nothing
                // happens.
                if(rowIndex < rows.size() - 1) {
                    rows.get(rowIndex + 1).focusAtEnd();
                    rows.get(rowIndex).stripTrailingNewline();
                }
            }

            @Override
            public void onTextChanged(int rowIndex, String text) {
                // Typing into the last row adds a row below it while under maxRowCount.
                if(rowIndex == rows.size() - 1) {
                    if (text.length() > 0 && rows.size() < maxRowCount) {
                        addRow();
                    }
                }
                if(rows.size() > minRowCount) {
                    // Clearing the second-to-last row removes the last row too, if its text is
                    // empty. This needs texts to hold an entry for that last row.
                    if (rowIndex == rows.size() - 2 && text.length() <= 0) {
                        if (TextUtils.isEmpty(texts.get(rowIndex + 1))) {
                            removeLastRow();
                            texts.remove(rowIndex + 1);
                        }
                    }
                }
            }

            @Override
            public void onOverflow(int rowIndex, String overflowText) {
                // Overflow goes to the next row, created if needed and allowed, and is written
                // only if that row is empty. On the last row at maxRowCount it is dropped.
                if((rows.size() <= rowIndex + 1) && (rows.size() < maxRowCount)) {
                    addRow();
                }
                if(rowIndex + 1 < rows.size()) {
                    rows.get(rowIndex + 1).focusAtEnd();
                    rows.get(rowIndex + 1).setTextIfEmpty(overflowText);
                }
            }

            @Override
            public void onBackspaceEmpty(int rowIndex) {
                // Backspace on an empty first row does nothing.
                if(rowIndex > 0) {
                    rows.get(rowIndex - 1).focusAtEnd();
                }
            }
        };
    }

}
