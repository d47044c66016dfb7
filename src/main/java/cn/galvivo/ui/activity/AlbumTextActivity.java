/*
 * Lets the user type a caption, pick a colour style, a font and a size on a live preview, then
 * saves the caption as a JPEG and returns it as a Photo. All controls write into one shared
 * Subtitle and invalidate the preview, whose draw listener calls drawSubtitle. The first preview
 * draw also creates the off-screen bitmap that saveAndFinish later draws into and writes to disk.
 * Picking any font except the first goes through downloadFont, which fetches, unpacks and checks
 * the file before the selection callback runs.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Font;
import cn.galvivo.bean.Photo;
import cn.galvivo.bean.Subtitle;
import cn.galvivo.bean.TextStyle;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.activity.hanlder.TextDrawHandler;
import cn.galvivo.ui.handler.FontCache;
import cn.galvivo.ui.view.TextPreview;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.event.Analytics;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumTextActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown only while a font is being fetched; downloadFont dismisses it in onPostExecute
     * whatever the outcome.
     */
    private Dialog progressDialog;
    private List<TextStyle> textStyles = new ArrayList<>();
    private List<Font> fonts = new ArrayList<>();
    private StyleAdapter styleAdapter;
    private FontAdapter fontAdapter;
    private TextPreview preview;
    /**
     * The single caption model that every listener changes; it is also attached to the returned
     * photo.
     */
    private Subtitle subtitle;
    /**
     * Created on the preview's first draw at the preview canvas size and reused by saveAndFinish;
     * later draws never resize it.
     */
    private Bitmap bitmap;
    /**
     * Font ticked in the font grid. It can differ from subtitle's font: picking the default entry
     * sets this field but sets subtitle's font to null.
     */
    private Font currentFont;


    /**
     * initData must run before the intent is read, because a new subtitle takes textStyles.get(0)
     * and the adapters need both lists filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_text);
        initData();
        subtitle = (Subtitle) getIntent().getSerializableExtra("subtitle");
        if (subtitle == null) {
            subtitle = new Subtitle();
            subtitle.setTextStyle(textStyles.get(0));
            subtitle.setText(getString(R.string.click_to_edit));
        } else if (subtitle.getFont() != null) {
            // initData has already set currentFont to the default entry; a passed-in subtitle that
            // carries a font replaces it so that font is ticked.
            currentFont = subtitle.getFont();
        }
        //初始化预览
        preview = (TextPreview) findViewById(R.id.top_view);
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        // Sets the preview height to the screen width, and the bitmap made on the first draw takes
        // the canvas size, so saved images have that height too.
        params.height = MyApplication.getScreenRect().width();
        preview.setOnDrawListener(new TextPreview.OnDrawListener() {
            @Override
            public void onPreviewDraw(Canvas canvas) {
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Draws onto the on-screen canvas only; the bitmap is not drawn into until the
                // user saves.
                drawSubtitle(canvas);
            }
        });
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        TwoWayGridView styleBox = (TwoWayGridView) findViewById(R.id.style_box);
        TwoWayGridView textList = (TwoWayGridView) findViewById(R.id.text_grid);
        styleAdapter = new StyleAdapter();
        fontAdapter = new FontAdapter();
        styleBox.setAdapter(styleAdapter);
        textList.setAdapter(fontAdapter);
        styleBox.setOnItemClickListener(styleAdapter);
        textList.setOnItemClickListener(fontAdapter);
        preview.setOnClickListener(this);
        final SeekBar sizeBar = (SeekBar) findViewById(R.id.size_bar);
        // The seek bar range 0..100 maps straight onto subtitle size, and it starts at the
        // subtitle's current size.
        sizeBar.setMax(100);
        sizeBar.setProgress(subtitle.getSize());
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every step of the drag changes the size and redraws, so the preview follows the
                // thumb.
                subtitle.setSize(progress);
                preview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Analytics.reportTimedEventStepOnly(120100, 120105);
            }
        });
    }

    /**
     * Fills textStyles and fonts. Clearing first keeps a repeated call from adding duplicates.
     */
    private void initData() {
        textStyles.clear();
        // Each row holds a display name, the background colour and the text colour as hex, parsed
        // at the two setters below.
        String[][] ss = new String[][]{
            new String[]{"白色", "#FFFFFF", "#FFFFFF"},
            new String[]{"紫色", "#FFFFFF", "#DE00FF"},
            new String[]{"黄色", "#F0D100", "#FFFFFF"},
            new String[]{"红色", "#FF0000", "#FFFFFF"},
            new String[]{"黑色", "#000000", "#FFFFFF"},
            new String[]{"紫红", "#DE00FF", "#FFFFFF"},
            new String[]{"蓝色", "#0060F0", "#FFFFFF"},
            new String[]{"灰色", "#6B6B6B", "#FFFFFF"}
        };
        for (int i = 0; i < ss.length; i++) {
            String[] item = ss[i];
            TextStyle style = new TextStyle();
            // Ids run 10000..10007 by index; StyleAdapter ticks a cell by comparing ids, so they
            // must stay distinct.
            style.setId(10000+i);
            style.setName(item[0]);
            style.setBgColor(Color.parseColor(item[1]));
            style.setTextColor(Color.parseColor(item[2]));
            textStyles.add(style);
        }

        fonts.clear();
        // The default entry always sits at index 0, and FontAdapter treats position 0 specially:
        // stock icon, no download, and a null subtitle font.
        Font defaultFont = new Font();
        defaultFont.setName(getString(R.string.the_default));
        defaultFont.setId(2455);
        fonts.add(defaultFont);
        // Cached fonts follow the default entry, so grid position n maps to fonts.get(n).
        fonts.addAll(FontCache.getInstance().getFonts());
        if (currentFont == null) {
            currentFont = defaultFont;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the preview opens the text editor. The right top-bar button saves and returns a
        // result. The left one closes with no result.
        if (v == preview) {
            showEditDialog();
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            Analytics.reportTimedEventStepOnly(120100, 120107);
            saveAndFinish();
        } else if (v.getId() == R.id.topBarLeftBtn) {
            Analytics.reportTimedEventStepOnly(120100, 120106);
            finish();
        }
    }

    /**
     * Opens a dialog prefilled with the current text and capped at 100 characters, with the cursor
     * at the end. Confirm writes the text and redraws; cancel hides the keyboard and leaves the
     * text unchanged.
     */
    private void showEditDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog2);
        final EditText input = (EditText) dialog.findViewById(R.id.editText);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        input.setText(subtitle.getText() == null?"":subtitle.getText());
        input.setSelection(input.getText().length());
        TextView leftBtn = (TextView) dialog.findViewById(R.id.btn_left);
        TextView rightBtn = (TextView) dialog.findViewById(R.id.btn_right);
        TextView agreement = (TextView) dialog.findViewById(R.id.content);
        agreement.setText(getString(R.string.edit_text_line));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is accepted; drawSubtitle then draws nothing, because hasText fails.
                String text = input.getText().toString();
                subtitle.setText(text);
                dialog.dismiss();
                Analytics.reportTimedEventStepOnly(120100, 120103);
                preview.invalidate();
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.closeKeyBoard(input);
                dialog.dismiss();
            }
        });
        AppUtil.safeShow(dialog);
        // The keyboard request is posted 500 ms after safeShow, giving the dialog time to appear
        // before the input is focused.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.showKeyBoard(input);
            }
        }, 500);
    }

    /**
     * Draws nothing when the text is empty. Otherwise it hands the text, colours, font and size to
     * TextDrawHandler for whichever canvas it is given, preview or bitmap.
     */
    private void drawSubtitle(Canvas canvas) {
        if (EmptyCheckUtil.hasText(subtitle.getText())) {
            // White text on black is used only when no style is set; a new subtitle always starts
            // with style 0.
            int textColor = Color.WHITE, bgColor = Color.BLACK;
            if (subtitle.getTextStyle() != null) {
                textColor = subtitle.getTextStyle().getTextColor();
                bgColor = subtitle.getTextStyle().getBgColor();
            }
            // The font is null for the default entry and is passed through as it is.
            TextDrawHandler.INS.draw(subtitle.getText(), textColor, bgColor, subtitle.getFont(), subtitle.getSize(), canvas);
        }
    }

    /**
     * Draws the caption onto the bitmap made during the first preview draw and saves it at quality
     * 100 under rootDir/textPhoto with a UUID name. A failed save and a null Photo both show the
     * same toast and keep the screen open.
     */
    private void saveAndFinish() {
        Canvas canvas = new Canvas(bitmap);
        drawSubtitle(canvas);

        String toSave = AppConfig.rootDir + "textPhoto/" + AppUtil.getUUID() + ".jpg";
        boolean success = ImageUtil.INS.saveBitmapToFile(bitmap, toSave, 100);
        if (success) {
            // Turns the saved file path into a Photo; the subtitle is attached so the result
            // intent's "photo" extra carries the caption settings.
            Photo photo = SlidePhotoHandler.INS.handleNewPhoto(toSave);
            if (photo != null) {
                photo.setSubtitle(subtitle);
                Intent data = new Intent();
                data.putExtra("photo", photo);
                setResult(RESULT_OK, data);
                finish();
            } else {
                ToastUtil.showToast(this, getString(R.string.save_fail));
            }
        } else {
            ToastUtil.showToast(this, getString(R.string.save_fail));
        }
    }

    /**
     * font.getPath() is relative: the archive lives at rootDir plus that path, and the unpacked
     * file has the same path minus ".gz". If the unpacked file exists, the callback runs at once,
     * with no network or checksum. Otherwise the download runs in the background, and the callback
     * runs only after a successful download, unpack and MD5 match.
     */
    private void downloadFont(final Font font, final ResultCallback callback) {
        final File file = new File(AppConfig.rootDir + font.getPath());
        // For example, "fonts/a.ttf.gz" gives "fonts/a.ttf". replace strips every ".gz" in the
        // path, not just the suffix.
        final File fontFile = new File(file.getPath().replace(".gz", ""));
        if (fontFile.exists()) {
            if (callback != null) {
                callback.onResult();
            }
        } else {
            // The dialog reference is stored in the field so onPostExecute, which runs on the main
            // thread, can dismiss it.
            progressDialog = AppUtil.showProgressDialog(this, getString(R.string.initialization_font));
            new AsyncTask<Integer, Void, Integer>() {
                @Override
                protected Integer doInBackground(Integer... params) {
                    return CloudAdapter.INSTANCE.downloadObject(font.getPath(), AppConfig.rootDir + font.getPath());
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    AppUtil.safeDismiss(progressDialog);
                    // Only a result of 1 counts as a downloaded file; any other value just shows
                    // the failure toast.
                    if (result == 1) {
                        boolean ret = GzipUtils.unzipGzipFile(file);
                        if (ret) {
                            String md5 = Md5Util.fileMd5(fontFile.getPath());
                            // The unpacked file's MD5 must equal the font's etag. On a mismatch
                            // both files are deleted, so the next tap downloads again instead of
                            // reusing a bad file.
                            if (md5.equals(font.getEtag())) {
                                if (callback != null) {
                                    callback.onResult();
                                }
                            } else {
                                ToastUtil.showToast(getApplicationContext(), getString(R.string.initialization_font_fail));
                                fontFile.delete();
                                file.delete();
                            }
                        } else {
                            ToastUtil.showToast(getApplicationContext(), getString(R.string.initialization_font_fail));
                            // Unpacking failed, so the archive is deleted for the same reason.
                            file.delete();
                        }
                    } else {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.initialization_font_fail));
                    }
                }
            }.execute();
        }
    }


    /**
     * Backs the colour-style grid and handles its taps. A tap sets the subtitle's style, redraws,
     * and refreshes the grid so the tick moves.
     */
    class StyleAdapter extends BaseAdapter implements TwoWayAdapterView.OnItemClickListener {

        @Override
        public Object getItem(int i) {
            return getStyle(i);
        }
        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the style's own id is used only for ticking the
            // selection.
            return position;
        }
        public TextStyle getStyle(int position) {
            return textStyles.get(position);
        }
        @Override
        public int getCount() {
            return textStyles.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextStyle style = textStyles.get(position);
            StyleViewHolder viewHolder = null;
            // Reuses a recycled cell's holder from its tag and inflates a new cell only when none
            // is given.
            if (convertView == null) {
                viewHolder = new StyleViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.edit_text_style_item, parent, false);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (StyleViewHolder) convertView.getTag();
            }

            viewHolder.nameView.setText(style.getName());
            viewHolder.nameView.setBackgroundColor(style.getBgColor());
            viewHolder.nameView.setTextColor(style.getTextColor());
            // Three pixels of side padding separate the coloured cells.
            convertView.setPadding(3, 0, 3, 0);

            // With no style set, the first cell is ticked; otherwise the cell whose style id
            // matches the subtitle's is ticked.
            if (subtitle.getTextStyle() == null) {
                if (position == 0) {
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selectIcon.setVisibility(View.GONE);
                }
            } else {
                if (subtitle.getTextStyle().getId().equals(style.getId())) {
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selectIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class StyleViewHolder {
            private TextView nameView;
            private ImageView selectIcon;
        }

        /**
         * notifyDataSetChanged reruns getView for the visible cells, which moves the tick to the
         * tapped style.
         */
        @Override
        public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
            Analytics.reportTimedEventStepOnly(120100, 120104);
            subtitle.setTextStyle(textStyles.get(position));
            preview.invalidate();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Backs the font grid. The holder is kept in a keyed tag (R.id.font_item), and updateSelection
     * reads it back from there.
     */
    class FontAdapter extends BaseAdapter implements TwoWayAdapterView.OnItemClickListener {
        @Override
        public Object getItem(int i) {
            return getFont(i);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public Font getFont(int position) {
            return fonts.get(position);
        }
        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Font font = fonts.get(position);
            FontViewHolder viewHolder;
            if (null == convertView) {
                convertView = LayoutInflater.from(AlbumTextActivity.this.getBaseContext()).inflate(R.layout.scenario_text_style_item, parent, false);
                viewHolder = new FontViewHolder();
                viewHolder.mainIcon = (ImageView) convertView.findViewById(R.id.mat_main_iv);
                viewHolder.blackBgIcon = (ImageView) convertView.findViewById(R.id.mat_black_bg_iv);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.mat_select_iv);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.mat_name_tv);
                convertView.setTag(R.id.font_item, viewHolder);
            } else {
                viewHolder = (FontViewHolder) convertView.getTag(R.id.font_item);
            }
            viewHolder.nameText.setText(font.getName());
            // Position 0 is the default font: stock image, no logo path and no dark backing. Other
            // cells load the font's logo.
            if (position == 0) {
                viewHolder.logoPath = null;
                viewHolder.mainIcon.setImageResource(R.drawable.default_template);
                viewHolder.blackBgIcon.setVisibility(View.GONE);
            } else {
                viewHolder.logoPath = font.getLogoPath();
                cn.galvivo.util.helper.ImageLoader.loadImage(viewHolder.mainIcon, viewHolder.logoPath, null, null);
                viewHolder.blackBgIcon.setVisibility(View.VISIBLE);
            }
            updateSelection(convertView, font);
            return convertView;
        }
        // 更新字体的选中状态
        private void updateSelection(View convertView, Font font) {
            // Ticks the cell whose font id matches currentFont. INVISIBLE keeps the icon's space,
            // so cells keep their layout.
            if (convertView == null || font == null) {
                return;
            }
            boolean select = false;
            if (currentFont.getId().equals(font.getId()) && currentFont != null) {
                select = true;
            }
            FontViewHolder holder = (FontViewHolder) convertView.getTag(R.id.font_item);
            holder.selectIcon.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
        }
        /**
         * The default entry applies at once with a null subtitle font. Any other font applies only
         * inside the download callback, so a failed download leaves the previous choice ticked and
         * in use.
         */
        @Override
        public void onItemClick(TwoWayAdapterView<?> parent, View view, final int position, long id) {
            final Font font = getFont(position);
            if (position == 0) {
                currentFont = fonts.get(position);
                subtitle.setFont(null);
                notifyDataSetChanged();
                preview.invalidate();
            } else {
                downloadFont(font, new ResultCallback() {
                    @Override
                    public void onResult(Object... objects) {
                        // Runs on the main thread from onPostExecute, or at once when the file is
                        // already there, so it can safely refresh the adapter and the preview.
                        currentFont = fonts.get(position);
                        subtitle.setFont(currentFont);
                        notifyDataSetChanged();
                        preview.invalidate();
                    }
                });
            }
        }
        class FontViewHolder {
            public ImageView mainIcon;
            public ImageView blackBgIcon;
            public ImageView selectIcon;
            public TextView nameText;
            /**
             * Records which logo the cell shows; null for the default entry.
             */
            public String logoPath;
        }
    }
}
