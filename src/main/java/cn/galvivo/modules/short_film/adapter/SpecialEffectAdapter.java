/*
 * Backs a list of effect templates laid out in rows of four. It reads templates from the template
 * manager, and reads and writes selection and download bookkeeping on the owning fragment. The row
 * holding the fragment's selected index also shows a panel with the allowed photo range and the
 * current photo count; tapping that panel opens the secondary photo editing screen. Tapping a
 * template that isn't downloaded enqueues its config download and records it in the fragment's
 * task map under the download id. Tapping a downloaded template makes it the selected index,
 * rebinds all rows and asks the fragment to apply it.
 */
package cn.galvivo.modules.short_film.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.activity.SecondaryPhotosEditActivity;
import cn.galvivo.modules.short_film.bean.FilmDownloadHashBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.fragment.VideoDetailEditSpecialEffectFragment;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.DownloadUtil;
import cn.galvivo.modules.short_film.view.DownloadProgressCircleView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.RoundedCornersTransformation;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class SpecialEffectAdapter extends BaseAdapter {

    /**
     * Owner whose selectedIndex and downloadTasks fields this adapter reads and writes directly.
     */
    private VideoDetailEditSpecialEffectFragment fragment;
    private LayoutInflater inflater;
    private ShortFilmTemplateManager manager;

    public SpecialEffectAdapter(VideoDetailEditSpecialEffectFragment fragment,ShortFilmTemplateManager manager) {
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getActivity());
        this.manager = manager;
    }

    @Override
    public int getCount() {
        // Rows of four, rounded up: 9 templates give 2 full rows plus 1 partial row, so 3; 8 give
        // 2; 0 give 0.
        int templateCount = manager.getTemplateCount();
        int count = templateCount / 4;
        return templateCount % 4 > 0 ? count + 1 : count;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no backing object, so this always returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its GroupHolder in its tag, so view lookups happen once per
        // inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_album_edit_special_effect, parent, false);
        }
        GroupHolder groupHolder = getGroupHolder(convertView);
        // Integer division finds the selected template's row: index 6 falls in row 1.
        if(fragment.selectedIndex / 4 == position){
            groupHolder.selectorView.setVisibility(View.VISIBLE);
            RangeHolder rangeHolder = getRangeHolder(groupHolder.selectorView);
            String minCount;
            String maxCount;
            // Index 0 uses a fixed 1–200 range instead of reading the template's own min and max
            // counts.
            if(fragment.selectedIndex == 0){
                minCount = "1";
                maxCount = "200";
            }else{
                minCount = manager.getTemplateItem(fragment.selectedIndex).photo_min_count;
                maxCount = manager.getTemplateItem(fragment.selectedIndex).photo_max_count;
            }
            // Casts the current scenario's data to PhotoJSONBean; the shown count is the size of
            // its photo list.
            int selectedCount = ((PhotoJSONBean)VideoDetailEditManager.INS.getScenario().data).photos.size();
            rangeHolder.rangeText.setText("可选" + minCount + "-" + maxCount + "张");
            rangeHolder.selectedText.setText("已选"+selectedCount+"张");
            // The listener is replaced on every bind, so rebinding doesn't stack handlers.
            groupHolder.selectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatUtils.recordEvent(20422);
                    SecondaryPhotosEditActivity.LAUNCHER.start(fragment.getActivity());
                }
            });
        }else{
            groupHolder.selectorView.setVisibility(View.GONE);
        }



        // The last row may be partial; slots whose index reaches the template count are hidden.
        for (int i = 0; i < 4; i++) {
            // Flat template index for slot i; for example, row 2, slot 3 gives index 11.
            int index = position * 4 + i;
            if (index >= manager.getTemplateCount()) {
                // INVISIBLE keeps the slot's space in the layout.
                groupHolder.itemViews[i].setVisibility(View.INVISIBLE);
                continue;
            }
            groupHolder.itemViews[i].setVisibility(View.VISIBLE);
            // getGroupHolder stored this ItemHolder in the slot's tag when the row was first
            // bound.
            ItemHolder itemHolder = (ItemHolder) groupHolder.itemViews[i].getTag();
            bindItem(index, itemHolder);

            // index is captured per slot, so a tap acts on the template bound there at bind time.
            groupHolder.itemViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortFilmTemplateListBean.ShortFilmTemplateItemBean itemBean = manager.getTemplateItem(index);
                    // A template whose download is already running is not enqueued again.
                    if(itemBean.isDownLoading){
                        ToastUtil.showToast(fragment.getActivity(),"正在下载中");
                        return;
                    }
                    if(!itemBean.getDownloaded()){
                        // The item is marked as downloading before the download is enqueued, so a
                        // second tap hits the check above. The download id maps the task back to
                        // this template index in the fragment's map.
                        itemBean.isDownLoading = true;
                        long id = DownloadUtil.enqueueDownload(itemBean.config_url,itemBean.config_path);
                        // The tapped slot's icons are switched directly instead of rebinding the
                        // row.
                        ItemHolder tagV = (ItemHolder) v.getTag();
                        tagV.refreshIcon.setVisibility(View.VISIBLE);
                        tagV.downloadIcon.setVisibility(View.INVISIBLE);
                        FilmDownloadHashBean downloadBean = new FilmDownloadHashBean();
                        downloadBean.id = id;
                        downloadBean.position = index;
                        fragment.downloadTasks.put(String.valueOf(id),downloadBean);
                    }else{
                        for (int j = 0;j < getCount();j++){
                            itemBean.isSelect = false;
                        }
                        // Selection is tracked only by index on the fragment. notifyDataSetChanged
                        // rebinds every row so the old row loses its highlight and range panel and
                        // the new row gains them, and then the effect is applied.
                        fragment.selectedIndex = index;
                        notifyDataSetChanged();
                        fragment.applyEffect(itemBean,index);
                    }
                }
            });
        }
        return convertView;
    }

    private void bindItem(int index, ItemHolder holder) {
        ShortFilmTemplateListBean.ShortFilmTemplateItemBean itemBean = manager.getTemplateItem(index);
        // Loads the logo with a center crop, then a rounded-corner transform with radius argument
        // 4, caching all variants on disk.
        Glide.with(fragment.getActivity())
                .load(itemBean.logo_url)
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                             new com.bumptech.glide.load.resource.bitmap.CenterCrop(fragment.getActivity()),
                             new RoundedCornersTransformation(fragment.getActivity(), 4)
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.iconImage);
        // Corner badges show whenever the template has a non-empty tag URL; the URLs themselves
        // are not loaded here.
        holder.newIcon.setVisibility(EmptyCheckUtil.hasText(itemBean.left_tag_url) ? View.VISIBLE : View.GONE);
        holder.vipIcon.setVisibility(EmptyCheckUtil.hasText(itemBean.right_tag_url) ? View.VISIBLE : View.GONE);
        // The download icon shows only when the template is neither downloaded nor downloading;
        // the progress ring shows only while it is downloading.
        holder.downloadIcon.setVisibility((itemBean.getDownloaded() || itemBean.isDownLoading) ? View.GONE:View.VISIBLE);
        holder.refreshIcon.setVisibility(itemBean.isDownLoading ? View.VISIBLE:View.GONE);
        // Restores the stored download progress on each rebind; both draw callbacks are empty.
        holder.refreshIcon.setProgress(itemBean.progress, new DownloadProgressCircleView.ProgressCallback() {
            @Override
            public void onDrawStart() {

            }

            @Override
            public void onDrawEnd() {

            }
        });
        holder.titleText.setText(itemBean.name);
        // The selected slot shows its highlight and pointer with a white title; other slots hide
        // them and use a grey title.
        if(fragment.selectedIndex == index){
            holder.selectedView.setVisibility(View.VISIBLE);
            holder.pointerImage.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(Color.parseColor("#FFFFFFFF"));
        }else{
            holder.selectedView.setVisibility(View.INVISIBLE);
            holder.pointerImage.setVisibility(View.GONE);
            holder.titleText.setTextColor(Color.parseColor("#FF999999"));
        }
    }

    /**
     * Builds the row holder on first use and also creates and tags each slot's ItemHolder, so
     * getView can read slot tags directly.
     */
    private GroupHolder getGroupHolder(View view) {
        GroupHolder groupHolder = (GroupHolder) view.getTag();
        if (groupHolder == null) {
            groupHolder = new GroupHolder();
            groupHolder.itemViews[0] = view.findViewById(R.id.item_view0);
            groupHolder.itemViews[1] = view.findViewById(R.id.item_view1);
            groupHolder.itemViews[2] = view.findViewById(R.id.item_view2);
            groupHolder.itemViews[3] = view.findViewById(R.id.item_view3);
            groupHolder.selectorView = view.findViewById(R.id.selector_view);
            groupHolder.itemViews[0].setTag(getItemHolder(groupHolder.itemViews[0]));
            groupHolder.itemViews[1].setTag(getItemHolder(groupHolder.itemViews[1]));
            groupHolder.itemViews[2].setTag(getItemHolder(groupHolder.itemViews[2]));
            groupHolder.itemViews[3].setTag(getItemHolder(groupHolder.itemViews[3]));
            view.setTag(groupHolder);
        }
        return groupHolder;
    }

    /**
     * Caches child lookups in the view's tag; a slot that is already tagged returns its existing
     * holder.
     */
    private ItemHolder getItemHolder(View view) {
        ItemHolder itemHolder = (ItemHolder) view.getTag();
        if (itemHolder == null) {
            itemHolder = new ItemHolder();
            itemHolder.iconImage = (ImageView) view.findViewById(R.id.icon_image);
            itemHolder.newIcon = (ImageView) view.findViewById(R.id.new_icon);
            itemHolder.downloadIcon = (ImageView) view.findViewById(R.id.download_icon);
            itemHolder.refreshIcon = (DownloadProgressCircleView) view.findViewById(R.id.refresh_icon);
            itemHolder.vipIcon = (ImageView) view.findViewById(R.id.vip_icon);
            itemHolder.titleText = (TextView) view.findViewById(com.moxin.caipai.R.id.title_text);
            itemHolder.selectedView = (RelativeLayout) view.findViewById(R.id.selected_view);
            itemHolder.pointerImage = (ImageView) view.findViewById(R.id.pointer_image);
            view.setTag(itemHolder);
        }
        return itemHolder;
    }

    /**
     * Lazily caches the range panel's two text views in its tag; getView calls this only for the
     * selected row.
     */
    private RangeHolder getRangeHolder(View view) {
        RangeHolder rangeHolder = (RangeHolder) view.getTag();
        if (rangeHolder == null) {
            rangeHolder = new RangeHolder();
            rangeHolder.rangeText = (TextView) view.findViewById(R.id.num_range_text);
            rangeHolder.selectedText = (TextView) view.findViewById(R.id.num_selected_text);
            view.setTag(rangeHolder);
        }
        return rangeHolder;
    }


    /**
     * Holds the four slot views of one row and that row's range panel.
     */
    private class GroupHolder {
        View[] itemViews = new View[4];
        View selectorView;
    }

    private class ItemHolder {
        ImageView iconImage;
        ImageView newIcon;
        ImageView downloadIcon;
        DownloadProgressCircleView refreshIcon;
        ImageView vipIcon;
        TextView titleText;
        RelativeLayout selectedView;
        ImageView pointerImage;
    }

    private class RangeHolder {
        TextView rangeText;
        TextView selectedText;
    }
}
