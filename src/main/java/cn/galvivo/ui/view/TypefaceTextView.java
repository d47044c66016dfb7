/*
 * A TextView that uses the application-wide default typeface from MyApplication when it is built.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.widget.TextView;

import cn.galvivo.application.MyApplication;

public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
        this.setTypeface(MyApplication.sDefaultTypeface);
    }
	
}
