/*
 * Lists deleted videos and albums (Slide objects) with a countdown of days left, and lets the user
 * restore them or mark them as selected. BaseListLoader drives item creation through createHolder
 * and binding through bindItem, which forwards to bindHolder. Each holder owns one
 * RubbishClickListener that bindHolder points at the current slide. The public selectMode flag
 * decides at bind time whether a row shows the select icon or the recover button. Restoring clears
 * the delete state on a background AsyncTask, saves the slide through the DAO that matches its
 * type, and then reports to RubbishListener.
 */
package cn.galvivo.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.Date;

public class RubbishAdapter extends BaseListLoader<Slide, RubbishAdapter.RubbishViewHolder> {

    private Context context;

    public RubbishAdapter(Context context){
        this.context = context;
    }

    @Override
    protected Context getLoaderContext() {return this.context; }

    /**
     * Read by bindHolder on each bind; changing it affects rows only as they are rebound.
     */
    public boolean selectMode;

    /**
     * A Video with a non-null duration shows formatDuration text, and every other slide hides the
     * length view. The head line appears only above the first row, and the bottom line is hidden
     * only under the last one, position datasize - 1.
     */
    public void bindHolder(final RubbishViewHolder holder, int position, Slide slide, int datasize) {
        ImageLoader.loadImage(holder.cover, slide.getLogoPath(), slide.getLogoEtag()
                , R.drawable.placeholder_100_100);
        holder.name.setText(slide.getName());
        if(slide instanceof Video){
            Video video = (Video) slide;
            if(video.getDuration() != null){
                holder.length.setVisibility(View.VISIBLE);
                holder.length.setText(formatDuration(video.getDuration().intValue()));
            }else{
                holder.length.setVisibility(View.GONE);
            }
        }else{
            holder.length.setVisibility(View.GONE);
        }
        // A slide without a delete time is stamped with now, in memory only, so its countdown
        // starts at 7 days; the stamp is not saved here.
        if(slide.getDeleteAt() == null){
            slide.setDeleteAt(new Date());
        }
        holder.timeRemaining.setText(getRemainingText(slide));
        // Holders are reused, so the shared click listener is retargeted to this row's slide on
        // every bind.
        holder.clickListener.setSlide(slide);
        holder.headLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.bottomLine.setVisibility(position == datasize - 1 ? View.GONE : View.VISIBLE);
        // Select mode swaps the recover button for the select icon, whose selected state mirrors
        // slide.getSelected().
        if (selectMode) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.recoverButton.setVisibility(View.GONE);
            holder.selectIcon.setSelected(slide.getSelected());
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.recoverButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RubbishViewHolder createHolder(View view, boolean byViewId) { return new RubbishViewHolder(view, byViewId);}

    public class RubbishViewHolder extends ItemViewHolder {
        private View headLine;
        private View bottomLine;
        private RoundRectImageView cover;
        private TextView name;
        private TextView length;
        private ImageView selectIcon;
        private TextView timeRemaining;
        private TextView recoverButton;

        private RubbishClickListener clickListener;

        /**
         * Only holders built with byViewId true get views and a click listener for bindHolder to
         * fill; otherwise those fields stay null.
         */
        public RubbishViewHolder(View view, boolean byViewId) {
            super(view, byViewId);
            if (byViewId) {
                headLine = view.findViewById(R.id.head_line);
                bottomLine = view.findViewById(R.id.bottom_line);
                cover = (RoundRectImageView) view.findViewById(R.id.cover);
                length = (TextView) view.findViewById(R.id.length);
                name = (TextView) view.findViewById(R.id.name);
                selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                timeRemaining = (TextView) view.findViewById(R.id.time_remaining);
                recoverButton = (TextView) view.findViewById(R.id.recover);
                // One listener serves the recover button, the cover and the select icon; onClick
                // tells them apart by view id.
                clickListener = new RubbishClickListener();
                recoverButton.setOnClickListener(clickListener);
                cover.setOnClickListener(clickListener);
                selectIcon.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Counts whole days since deleteAt: elapsed time under 86,400,000 ms (one day) shows 7, and
     * each further full day lowers the number by one. Example: 30 hours is 108,000,000 ms, which
     * lies between one and two days, so the text says 6. Elapsed times that land exactly on a day
     * boundary, or reach seven days or more, match no branch and give the empty string.
     */
    private String getRemainingText(Slide slide) {
        String text = "";
        if(slide.getDeleteAt() != null){
            long millisecond = System.currentTimeMillis() - slide.getDeleteAt().getTime();
            if (millisecond < 86400000) {
                text = MyApplication.getResString(R.string.shengyu) + "7" + MyApplication.getResString(R.string.day);//剩余7天
            } else if (millisecond > 86400000 && millisecond < 86400000 * 2) {
                text = MyApplication.getResString(R.string.shengyu) + "6" + MyApplication.getResString(R.string.day);//剩余6天
            } else if (millisecond > 86400000 * 2 && millisecond < 86400000 * 3) {
                text = MyApplication.getResString(R.string.shengyu) + "5" + MyApplication.getResString(R.string.day);//剩余5天
            } else if (millisecond > 86400000 * 3 && millisecond < 86400000 * 4) {
                text = MyApplication.getResString(R.string.shengyu) + "4" + MyApplication.getResString(R.string.day);//剩余4天
            } else if (millisecond > 86400000 * 4 && millisecond < 86400000 * 5) {
                text = MyApplication.getResString(R.string.shengyu) + "3" + MyApplication.getResString(R.string.day);//剩余3天
            } else if (millisecond > 86400000 * 5 && millisecond < 86400000 * 6) {
                text = MyApplication.getResString(R.string.shengyu) + "2" + MyApplication.getResString(R.string.day);//剩余2天
            } else if (millisecond > 86400000 * 6 && millisecond < 86400000 * 7) {
                text = MyApplication.getResString(R.string.shengyu) + "1" + MyApplication.getResString(R.string.day);//剩余一天
            }
        }
        return text;
    }

    /**
     * Zero-pads both parts to two digits: the first is duration / 60 and the second is duration %
     * 60. Example: 125 gives 02:05, while 6000 gives 100:00, since only single digits are padded.
     */
    private String formatDuration(int duration) {
        String hour = (duration / 60) + "";
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = (duration % 60) + "";
        minute = minute.length() == 1 ? "0" + minute : minute;
        return hour + ":" + minute;
    }

    /**
     * Holds the slide of the row it is attached to; setSlide runs on each bind, and clicks act on
     * whatever slide was set last.
     */
    private class RubbishClickListener implements View.OnClickListener {
        private Slide slide;

        public void setSlide(Slide slide) { this.slide = slide; }

        @Override
        public void onClick(View v) {
            // The recover button asks for confirmation in a two-button dialog before restoring.
            if (v.getId() == R.id.recover) {
                final Dialog dialog = new Dialog(context
                        , R.style.CustomDialogTheme);
                dialog.setContentView(R.layout.custom_dialog);

                final TextView buttonCancel = (TextView) dialog.findViewById(R.id.btn_left);
                TextView buttonSure = (TextView) dialog.findViewById(R.id.btn_right);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(MyApplication.getResString(R.string.is_ok));
                TextView content = (TextView) dialog.findViewById(R.id.content);
                content.setText(MyApplication.getResString(R.string.is_ok_return));

                buttonSure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        recoverSlide(slide);
                        dialog.dismiss();
                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                AppUtil.safeShow(dialog);
            } else if (v.getId() == R.id.cover) {
                // Tapping the cover opens a single-button hint dialog whose button restores the
                // slide.
                final Dialog dialog = new Dialog(context
                        , R.style.CustomDialogTheme);
                dialog.setContentView(R.layout.custom_dialog3);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(MyApplication.getResString(R.string.hint));
                TextView content = (TextView) dialog.findViewById(R.id.content);
                content.setText(MyApplication.getResString(R.string.hyzh));
                TextView btn = (TextView) dialog.findViewById(R.id.btn);
                btn.setText(MyApplication.getResString(R.string.recover));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        recoverSlide(slide);
                    }
                });
                AppUtil.safeShow(dialog);
            } else if (v.getId() == R.id.iv_select) {
                // Toggles the flag on the slide itself, so the choice survives rebinding, then
                // updates the icon directly instead of waiting for a rebind.
                slide.setSelected(!slide.getSelected());
                v.setSelected(slide.getSelected());
                if (listener != null) {
                    listener.onSelectChanged();
                }
            }
        }

        /**
         * Shows a progress dialog, then on a background thread clears the delete flag and delete
         * time and saves the slide through VideoDao or AlbumDao by its runtime type; a Slide of
         * any other type is changed in memory but not saved. doInBackground returns true on every
         * path, so onPostExecute, on the main thread, calls onRecover and then dismisses the
         * progress dialog.
         */
        private void recoverSlide(final Slide slide) {
            final Dialog progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.huanyuan));
            new AsyncTask<String, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {

                    slide.setDeleteFlag(false);
                    slide.setDeleteAt(null);
                    if (slide instanceof Video) {
                        VideoDao.getInstance().createOrUpdate((Video)slide);
                    } else if(slide instanceof Album){
                        AlbumDao.getInstance().createOrUpdate((Album)slide);
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        listener.onRecover();
                    } else {
                        ToastUtil.showToast(context
                                , MyApplication.getResString(R.string.hysb));
                    }
                    AppUtil.safeDismiss(progressDialog);
                }
            }.execute();
        }
    }

    /**
     * Receives onRecover after a restore finishes and onSelectChanged after each select-icon
     * toggle.
     */
    private RubbishListener listener;

    public void setListener(RubbishListener listener) {
        this.listener = listener;
    }

    public interface RubbishListener {
        void onRecover();
        void onSelectChanged();
    }

    /**
     * Row layout; it must contain every view id RubbishViewHolder looks up.
     */
    @Override
    public int getLayoutId() {
        return R.layout.new_rubbish_item;
    }

    @Override
    public void onItemClick(View view, Slide slide) {
        // A row opens nothing: a slide comes back through its cover or its recover button.
    }

    /**
     * Entry point the base loader calls for each row; it passes datasize through so bindHolder can
     * recognize the last row.
     */
    @Override
    public void bindItem(RubbishViewHolder rubbishViewHolder, int position, Slide slide, int datasize) {
        bindHolder(rubbishViewHolder,  position, slide,  datasize);
    }

    /**
     * Returns the holder typed as Object; it is the same object createHolder builds.
     */
    public Object newViewHolder(View convertView, boolean byViewId) {
        return createHolder(convertView, byViewId);
    }

    /**
     * Left empty, so a bound slide gets no handling beyond bindItem.
     */
    public void onSlideBound(View view, Slide slide) {

    }
}
