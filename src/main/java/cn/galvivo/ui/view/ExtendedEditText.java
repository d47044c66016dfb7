/*
 * Records every TextWatcher added through this EditText in its own list, next to the platform
 * registration. Removing a watcher deletes its first matching entry from that list before the
 * platform removal.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * 记录已添加的TextWatcher对象
 */
public class ExtendedEditText extends EditText {

    /**
     * Stays null until the first watcher is added, so a view that never gets a watcher allocates
     * no list.
     */
    private ArrayList<TextWatcher> watchers = null;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if( watchers ==null ){
            watchers = new ArrayList<TextWatcher>();
        }
        // Duplicates are kept: a watcher added twice is stored twice and needs two removals to
        // leave the list.
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if(watchers !=null ){
            int i = watchers.indexOf(watcher);
            if( i >=0 ){
                watchers.remove(i);
            }
        }
        super.removeTextChangedListener(watcher);
    }

}
