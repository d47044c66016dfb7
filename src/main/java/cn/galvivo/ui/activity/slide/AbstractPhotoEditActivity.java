/*
 * Base screen for editing one photo received in the intent under "photo": rotating it, adding
 * copies up to the "max_copy_count" cap, or deleting it. Subclasses supply the layout, draw the
 * rotation, validate the result and decide whether leaving needs confirmation. Confirming returns
 * RESULT_OK with the photo, its rotation updated, and the copy count under "copy". Deleting
 * returns RESULT_OK with option "delete" only.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Photo;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

public abstract class AbstractPhotoEditActivity extends BaseActivity implements View.OnClickListener {

    protected Bitmap bitmap;
    protected Photo photo;

    private ImageView rotaButton;
    private ImageView deleteButton;
    private ImageView copyButton;
    /**
     * Cleared once the cap is hit and never reset, so later copy clicks are ignored without
     * repeating the toast.
     */
    private boolean canCopy = true;
    private TextView copyNumText;
    /**
     * Extra copies requested so far; starts at 0 and never exceeds maxCopyCount.
     */
    private int copyCount;
    private int maxCopyCount;
    private RelativeLayout copyNumBorder;

    /**
     * 图片旋转的累计角度
     */
    private int rotateAngle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must contain every id looked up below, or the casts and listener
        // calls fail.
        setContentView(getLayoutResId());
        copyNumBorder = (RelativeLayout) findViewById(R.id.photo_edit_copy_num_border);
        // The copy badge stays hidden until the first copy is added.
        copyNumBorder.setVisibility(View.INVISIBLE);
        copyButton = (ImageView) findViewById(R.id.photo_edit_copy);
        copyButton.setOnClickListener(this);
        rotaButton = (ImageView) findViewById(R.id.photo_edit_rota);
        rotaButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.photo_edit_delete);
        deleteButton.setOnClickListener(this);
        copyNumText = (TextView) findViewById(R.id.photo_edit_copy_num);
        photo = (Photo) getIntent().getSerializableExtra("photo");
        // Defaults to 0 when the extra is missing, so the first copy click already hits the cap.
        maxCopyCount = getIntent().getIntExtra("max_copy_count", 0);

        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            if (validateResult()) {
                // Adds the accumulated clicks to the photo's existing rotation and wraps to 0–359,
                // e.g. 270 plus three clicks (270) gives 540 % 360 = 180.
                photo.setRotate((photo.getRotate() + rotateAngle) % 360);
                Intent intent = new Intent();
                intent.putExtra("copy", copyCount);
                intent.putExtra("photo", photo);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (v.getId() == R.id.topBarLeftBtn) {
            // When the subclass reports no exit dialog is needed, the left button does nothing and
            // the screen stays open.
            if (shouldShowExitDialog()) {
                //弹出退出窗口
                final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
                dialog.setContentView(R.layout.custom_dialog);
                TextView btnLeft = (TextView) dialog.findViewById(R.id.btn_left);
                TextView btnRight = (TextView) dialog.findViewById(R.id.btn_right);
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Finishes without setResult, so the caller receives the default
                        // RESULT_CANCELED.
                        AbstractPhotoEditActivity.this.finish();
                    }
                });

                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                AppUtil.safeShow(dialog);
            }
        } else if (v == copyButton) {
            addCopy();
        } else if (v == rotaButton) {
            // The subclass turns the displayed image first; the angle recorded next is applied to
            // the photo only on confirm.
            rotatePhoto();
            rotateAngle += 90;
        } else if (v == deleteButton) {
            confirmDelete();
        }
    }

    private void addCopy() {
        if (canCopy) {
            // With a cap of 2, the first two clicks show +1 and +2; the third shows the limit
            // toast and disables copying.
            if (copyCount >= maxCopyCount) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.p_sx));
                canCopy = false;
                return;
            }
            copyCount++;
            copyNumBorder.setVisibility(View.VISIBLE);
            copyNumText.setText("+" + copyCount);
        }
    }

    /**
     * Only the right dialog button reports the deletion; the left one just closes the dialog and
     * keeps the editor open.
     */
    private void confirmDelete() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);
        TextView dialogMsg = (TextView) dialog.findViewById(R.id.content);
        dialogMsg.setText(MyApplication.getResString(R.string.is_d_p));
        TextView btnLeft = (TextView) dialog.findViewById(R.id.btn_left);
        TextView btnRight = (TextView) dialog.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //通知调用方删除这张图片
                Intent intent = new Intent();
                intent.putExtra("option", "delete");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppUtil.safeShow(dialog);
    }

    protected abstract int getLayoutResId();

    protected abstract boolean validateResult();

    protected abstract boolean shouldShowExitDialog();

    protected abstract void rotatePhoto();
}
