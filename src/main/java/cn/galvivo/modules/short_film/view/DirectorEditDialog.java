/*
 * Lets the user edit the author and star names of a film head in a small dialog. Both fields start
 * with the head's Chinese values and are capped at seven characters. Pressing OK stores the
 * Chinese text and a pinyin form on the head, and copies the same four values to the tail data
 * when it exists. When the owning activity is a VideoDetailEditActivity, it then saves on a worker
 * thread and posts the preview refresh back through the handler. The dialog closes without waiting
 * for that save.
 */
package cn.galvivo.modules.short_film.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.util.PinyinUtil;
import cn.galvivo.util.ViewStyleHelper;

public class DirectorEditDialog extends Dialog {

    private EditText authorEdit;
    private EditText starEdit;
    private TextView cancelButton;
    private TextView okButton;

    /**
     * Both caps become LengthFilters in setupViews, so typed or pasted text beyond seven
     * characters is cut off.
     */
    private int authorMaxLength = 7;
    private int starMaxLength = 7;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the dialog, so
     * refreshPreview runs back on that thread and not on the save thread.
     */
    private Handler handler = new Handler();
    private TextView titleText;

    public DirectorEditDialog(Context context, ScenariosJSONBean.HeadJSONBean head) {
        // The dialog can be cancelled with back or an outside touch, and no cancel listener is
        // set, so cancelling leaves head untouched like the cancel button does.
        super(context, true, (DialogInterface.OnCancelListener) null);
        setContentView(R.layout.dialog_director_edit);
        setupViews(head);
    }

    private void setupViews(final ScenariosJSONBean.HeadJSONBean head) {
        authorEdit = (EditText) findViewById(R.id.author_edit_text);
        starEdit = (EditText) findViewById(R.id.star_edit_text);
        titleText = (TextView)findViewById(com.moxin.caipai.R.id.title_text);
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        okButton = (TextView) findViewById(R.id.ok_btn);

        ViewStyleHelper.Companion.applyStyle(titleText, true);
        ViewStyleHelper.Companion.applyStyle(okButton, true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are static flags on the activity, and ignoreKeyboardEvent is raised only
                // when the keyboard is currently shown.
                if (VideoDetailEditActivity.keyboardVisible) {
                    VideoDetailEditActivity.ignoreKeyboardEvent = true;
                }

                String author = authorEdit.getText().toString();
                String star = starEdit.getText().toString();

                // The English fields are always derived from the Chinese input through PinyinUtil,
                // so an empty field clears both forms of that name.
                head.author_zh = author;
                head.author_en = PinyinUtil.toPinyin(author, false, true);
                head.star_zh = star;
                head.star_en = PinyinUtil.toPinyin(star, false, true);
                TailJSONBean tailJSONBean = ShortFilmJSONManager.INS.getTailData();

                // The tail gets exactly the head's four values so both records carry the same
                // names; when no tail data exists only the head changes.
                if ( tailJSONBean != null) {
                    tailJSONBean.author_zh = head.author_zh;
                    tailJSONBean.author_en = head.author_en;
                    tailJSONBean.star_zh = head.star_zh;
                    tailJSONBean.star_en = head.star_en;
                }

                final Activity ownerActivity = getOwnerActivity();
                // A null or other kind of owner fails instanceof, so nothing is saved or refreshed
                // here and the edits stay only in the in-memory beans.
                if (ownerActivity instanceof VideoDetailEditActivity) {
                    // saveAll runs on a new thread, and refreshPreview is posted only after
                    // saveAll returns, so the preview reflects the saved state.
                    new Thread(new Runnable() {
                        public void run() {
                            ((VideoDetailEditActivity) ownerActivity).saveAll();
                            handler.post(new Runnable() {
                                public void run() {
                                    ((VideoDetailEditActivity) ownerActivity).refreshPreview();
                                }
                            });
                        }
                    }).start();
                }
                // This runs right after the thread starts, so the dialog is already gone while the
                // save may still be running.
                dismiss();
            }
        });
        authorEdit.setText(head.author_zh);
        starEdit.setText(head.star_zh);
        // The filters are set after the initial setText, so prefilled names longer than seven
        // characters are shown in full and only later edits are limited.
        authorEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(authorMaxLength)});
        starEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(starMaxLength)});
    }

}
