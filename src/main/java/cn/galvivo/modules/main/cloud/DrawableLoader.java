/*
 * Opens the URL and decodes its stream into a Drawable on the calling thread. The call blocks on
 * network I/O, and it returns null when the URL is malformed or reading fails.
 */
package cn.galvivo.modules.main.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URL;

public class DrawableLoader {

    private Context context;

    public DrawableLoader(Context context) {
        this.context = context;
    }

    public Drawable loadDrawable(String url) {
        try {
            return Drawable.createFromResourceStream(context.getResources(), null, new URL(url).openStream(), "src");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
