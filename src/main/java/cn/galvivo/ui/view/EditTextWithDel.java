/*
 * EditText that shows a clear icon on its right while it holds text, and empties itself when a
 * touch ends in the rightmost 50 px of its visible area. The icon is managed only after
 * addClearWatcher registers the watcher, which calls setDrawable with the new length after each
 * edit; callers may also call setDrawable directly.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.galvivo.R;

/**
 * TextView + 删除按钮的组合View
 */
public class EditTextWithDel extends EditText {

    /**
     * Set by the first non-empty setDrawable and never set back to null, so from then on
     * onTouchEvent checks the clear zone even when the icon is hidden.
     */
    private Drawable clearDrawable;
    private Context context;

    public EditTextWithDel(Context context) {
        super(context);
        this.context = context;
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void addClearWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setDrawable(editable.toString().length());
            }
        });
    }

    public void setDrawable(int length) {
        if (length < 1) {
            // Clears all four compound drawables, not only the clear icon.
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            Resources res = context.getResources();
            // The drawable is fetched again on every non-empty call, so each edit that leaves text
            // re-sets the icon.
            clearDrawable = res.getDrawable(R.drawable.material_recommend_de);
            this.setCompoundDrawablesWithIntrinsicBounds(null,null, clearDrawable,null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearDrawable != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Rect bound = new Rect();
                int eventX = (int) event.getRawX();
                int eventY = (int) event.getRawY();
                this.getGlobalVisibleRect(bound);
                // Narrows the rect to its rightmost 50 px. The touch's raw coordinates are tested
                // against it only on ACTION_UP.
                bound.left = bound.right - 50;
                if (bound.contains(eventX, eventY)) {
                    setText("");
                }
            }
        }
        // The event is always passed on, so normal focus and cursor handling still runs after a
        // clear.
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
