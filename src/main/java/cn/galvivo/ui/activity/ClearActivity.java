/*
 * Lets the user pick local works to delete: uploaded slides, slides not yet uploaded, and drafts,
 * shown together in a grid. allItems is reloaded from local storage, and selectedItems holds
 * references into it that the adapter's click listeners toggle. Delete builds a confirmation whose
 * wording and buttons depend on which kinds are selected. It then either runs DeepClearTask on the
 * selection or opens LocalAndDraftActivity so the works can be uploaded first; either way the list
 * is reloaded afterwards. updateViews keeps the delete button and the empty view in step with both
 * lists.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.server.bootstrap.DeepClearTask;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ClearActivity extends BaseActivity implements View.OnClickListener {

    private GridView gridView;
    private ItemAdapter adapter;
    private View allSelectView;
    private View deleteView;


    /**
     * Holds Slide objects and, for anything else, items the adapter casts to Draft; selectedItems
     * holds the same instances, and membership uses contains and remove, so it follows each
     * model's equals.
     */
    List<Object> allItems = new ArrayList<>();
    List<Object> selectedItems = new ArrayList<>();
    private BlankView blankView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear);
        // Data is loaded before the adapter is attached, so the first layout pass already sees the
        // full list.
        loadItems();

        gridView = (GridView)findViewById(R.id.grid_view);
        adapter = new ItemAdapter();
        gridView.setAdapter(adapter);

        allSelectView = findViewById(R.id.all_select);
        deleteView = findViewById(R.id.delete);

        allSelectView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        blankView = (BlankView)findViewById(R.id.blank_view);
        blankView.setInfo(null);

        updateViews();
    }

    /**
     * Dropping the selection on each reload keeps it from pointing at items that were just
     * deleted.
     */
    private void loadItems() {
        selectedItems.clear();
        JsonFieldUtils.fillLocalSlideAndDraft(allItems);
    }

    @Override
    public void onClick(View v) {
        // Select-all replaces the selection with every item rather than toggling, so a second tap
        // leaves everything selected.
        if(v == allSelectView) {
            selectedItems.clear();
            selectedItems.addAll(allItems);
            adapter.notifyDataSetChanged();
            updateViews();
        } else if(v == deleteView) {

            String message = null;
            String right = null;
            String left = null;

            // true only when every selected item is an uploaded slide: the positive button then deletes directly
            boolean deleteOnPositive = false;
            // Set as soon as any selected slide is uploaded, whatever else is selected; the
            // branches below combine it with the other two flags.
            boolean onlyExistSlideUploaded = false;
            boolean existSlideNotUploaded = false;
            boolean existDraft = false;

            // Any selected item that is not a Slide is counted as a draft.
            for (Object item : selectedItems) {
                if(item instanceof Slide) {
                    Slide slide = (Slide)item;
                    if(slide.getUploaded()) {
                        onlyExistSlideUploaded = true;
                    }
                    else {
                        existSlideNotUploaded = true;
                    }
                } else {
                    existDraft = true;
                }
            }
            // The seven branches cover every non-empty combination of the three flags. All flags
            // false happens only with an empty selection, which returns early.
            if(onlyExistSlideUploaded && !existSlideNotUploaded && !existDraft) {
                message = "已上传作品删除后，将无法修改，是否继续?";
                right = getString(R.string.yes);
                left = getString(R.string.no);
                deleteOnPositive = true;
            } else if(!onlyExistSlideUploaded && existSlideNotUploaded && !existDraft) {
                message = "未上传作品删除后，将丢失无法恢复，是否上传后再删除?";
                right = "去上传";
                left = "直接删除";
            } else if(!onlyExistSlideUploaded && !existSlideNotUploaded && existDraft) {
                message = "未生成作品删除后，将丢失无法恢复，是否生成上传后再删除?";
                right = "去生成";
                left = "直接删除";
            } else if(onlyExistSlideUploaded && existSlideNotUploaded && !existDraft) {
                message = "删除后，已上传作品无法修改，未上传作品丢失无法恢复，是否上传后再删除?";
                right = "去上传";
                left = "直接删除";
            } else if(onlyExistSlideUploaded && !existSlideNotUploaded && existDraft) {
                message = "删除后，已上传作品无法修改，未生成作品丢失无法恢复，是否生成上传后再删除?";
                right = "去上传";
                left = "直接删除";
            } else if(!onlyExistSlideUploaded && existSlideNotUploaded && existDraft) {
                message = "未上传和未生成作品删除后，将丢失无法恢复，是否上传后再删除?";
                right = "去上传";
                left = "直接删除";
            } else if(onlyExistSlideUploaded && existSlideNotUploaded && existDraft) {
                message = "删除后，已上传作品无法修改，未上传作品和未生成作品丢失无法恢复，是否上传后再删除?";
                right = "去上传";
                left = "直接删除";
            } else {
                return;
            }

            // Copied into a final local so the anonymous listener below can capture it.
            final boolean finalDeleteOnPositive = deleteOnPositive;


            MessageDialog messageDialog =
                    new MessageDialog(this);
            messageDialog.setContentText(message);
            messageDialog.setLeftText(left);
            messageDialog.setRightText(right);
            messageDialog.setTitleText(getString(R.string.hint));
            messageDialog.show();
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // In the uploaded-only case "yes" deletes; otherwise the positive button opens
                    // the upload screen with request code 100, which onActivityResult turns into a
                    // reload.
                    if (finalDeleteOnPositive) {
                        deleteSelected();
                    } else {
                        LocalAndDraftActivity.startForResult(ClearActivity.this, 100);
                    }
                }

                @Override
                public void onNegative() {
                    // In the uploaded-only case the negative button is "no" and does nothing; in
                    // every other case it is "delete directly".
                    if (!finalDeleteOnPositive) {
                        deleteSelected();
                    }
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored; returning from request 100 always reloads, since
        // works may have been uploaded or generated meanwhile.
        if(requestCode == 100) {
            refresh();
        }
    }

    /**
     * The live selection list is handed to the task; once its callback fires, refresh reloads the
     * items and clears the selection.
     */
    private void deleteSelected() {
        new DeepClearTask(ClearActivity.this, new ResultCallback() {
            @Override
            public void onResult(Object... result) {
                refresh();
            }
        }).execute(selectedItems);
    }

    /**
     * Order matters: reload the lists, then redraw the grid from them, then recompute the button
     * and empty-view state.
     */
    private void refresh() {
        loadItems();
        adapter.notifyDataSetChanged();
        updateViews();
    }

    /**
     * Delete is enabled only with at least one selected item, so the empty-selection return in
     * onClick is not normally reached; the blank view shows only when there are no items at all.
     */
    private void updateViews() {
        if(EmptyCheckUtil.hasCollectionItems(selectedItems)) {
            deleteView.setEnabled(true);
        } else {
            deleteView.setEnabled(false);
        }

        if(EmptyCheckUtil.hasCollectionItems(allItems)) {
            blankView.setVisibility(View.GONE);
        } else {
            blankView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds allItems positions to grid cells; position doubles as the item id.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allItems.size();
        }

        @Override
        public Object getItem(int position) {
            return allItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Object item = getItem(position);

            // Rows are recycled: a new view gets its holder stored as the tag, and a reused view
            // reads it back, so the binding below must overwrite every field.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.view_clear_item, parent, false);
                holder = new ViewHolder();
                holder.logoView = (ImageView) convertView.findViewById(R.id.logo);
                holder.flagView = (ImageView)convertView.findViewById(R.id.flag);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.selectView = convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String logoPath = null;
            String name = null;
            int flagId = 0;

            // Slides show an uploaded or not-uploaded badge; every other item is treated as a
            // draft with the not-created badge.
            if(item instanceof Slide) {
                Slide slide = (Slide)item;
                logoPath = slide.getLogoPath();
                name = slide.getName();
                if(slide.getUploaded())
                    flagId = R.drawable.have_upload;
                else
                    flagId = R.drawable.not_upload;
            } else {
                Draft draft = (Draft)item;
                logoPath = draft.getLogoPath();
                name = draft.getName();
                flagId = R.drawable.not_created;
            }

            ImageLoader.loadImage(holder.logoView, logoPath, null, null, false);
            holder.nameView.setText(name != null ? name : "");
            holder.flagView.setImageResource(flagId);


            // A fresh listener is attached on each bind, so a recycled cell always toggles the
            // item it currently shows, not the one it showed before.
            holder.logoView.setOnClickListener(new ItemClickListener(holder, item));

            // The selection mark is recomputed from selectedItems on every bind, so recycled cells
            // do not keep a stale highlight.
            holder.selectView.setSelected(selectedItems.contains(item));

            return convertView;
        }


        public class ViewHolder {
            public ImageView logoView;
            public ImageView flagView;
            public View selectView;
            public TextView nameView;
        }

        public class ItemClickListener implements View.OnClickListener {
            private Object item;
            private ViewHolder holder;

            public ItemClickListener(ViewHolder holder, Object item) {
                this.item = item;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                // Toggles membership, then refreshes only this cell's mark and the button state
                // instead of reloading the whole grid.
                if(selectedItems.contains(item)) {
                    selectedItems.remove(item);
                } else {
                    selectedItems.add(item);
                }
                holder.selectView.setSelected(selectedItems.contains(item));
                updateViews();
            }

        }
    }
}
