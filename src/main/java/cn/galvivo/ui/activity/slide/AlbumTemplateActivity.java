/*
 * Shows the template list from ThemesCache in a four-column grid and lets the user download
 * templates. Each cell shows either a download icon or a round progress bar. The list is read on
 * an AsyncTask and swapped into the templates field, which the adapter reads directly. Downloads
 * run in TemplateDownloader and report through the static maps of ProgressCache. A polling thread
 * reads those maps every 500 ms and posts UI updates to the main thread, finding each cell through
 * holderMap, which getView fills as cells are bound; the running flag ends that loop when the page
 * closes.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.cache.ProgressCache;
import cn.galvivo.cache.ThemesCache;
import cn.galvivo.server.bootstrap.TemplateDownloader;
import cn.galvivo.server.handler.TemplateHandler;
import cn.galvivo.ui.view.RoundProgressBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumTemplateActivity extends BaseActivity implements View.OnClickListener {

    private GridView gridView;
    private TemplateAdapter adapter;
    /**
     * Template id to the holder that last bound it. A recycled holder stays listed under every id
     * it has shown, so readers must check that the holder's templateId still matches.
     */
    private Map<String, TemplateViewHolder> holderMap = new HashMap<>();
    private Handler handler;
    private List<TemplateBase> templates = new ArrayList<>();
    private Dialog progressDialog;
    /**
     * Loop condition for the polling thread, cleared by onDestroy and by the back button.
     */
    private boolean running=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        // Created on the main thread, so runnables the polling thread posts through it run on the
        // UI thread.
        handler = new Handler();
        // Started before the adapter exists. This works because onPostExecute is delivered through
        // the main thread's message queue, so it runs only after onCreate has returned and the
        // adapter is set.
        loadTemplates();

        gridView = (GridView) findViewById(R.id.template_gridview);

        adapter = new TemplateAdapter();
        gridView.setAdapter(adapter);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        startProgressUpdater();
        // Keeps the screen on while downloads may be running; onDestroy undoes it.
        AppUtil.keepScreenOn(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop the progress polling thread when the page goes away
        running = false;
        AppUtil.cancelKeepScreenOn(this);
    }

    /**
     * Starts a background thread that, every 500 ms until running is false, posts one UI update
     * for each template id present in ProgressCache.pathMap.
     */
    private void startProgressUpdater(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (running){
                    for (final String templateId : ProgressCache.pathMap.keySet()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final TemplateViewHolder holder = holderMap.get(templateId);
                                // The id check skips holders that have since been rebound to
                                // another template, so progress never lands on the wrong cell.
                                if(holder!=null && templateId.equals(holder.templateId)){
                                    final Integer type = ProgressCache.pathMap.get(templateId);
                                    final Integer max, now;
                                    // Downloading state: idMap supplies the maximum and nameMap
                                    // the current value for this id.
                                    if(ProgressCache.typeFirst == type){
                                        max = ProgressCache.idMap.get(templateId);
                                        now = ProgressCache.nameMap.get(templateId);
                                        if(max!=null && now!=null){
                                            // Multiplying by 100L first keeps the product in long
                                            // range. For example, now 30 and max 120 give 3000 /
                                            // 120 = 25 percent.
                                            final int percent = (int) (100L * now / max);
                                            holder.progressBar.setProgress(percent);                                        }
                                    }else if(type == ProgressCache.typeSecond){
                                        // Second state: both the icon and the bar are hidden.
                                        holder.downloadView.setVisibility(View.GONE);
                                        holder.progressBar.setVisibility(View.GONE);
                                        // Resetting to typeNone makes this end state apply once,
                                        // so later polls no longer touch the cell.
                                        ProgressCache.pathMap.put(templateId,ProgressCache.typeNone);
                                    }else if(type == ProgressCache.typeThird){
                                        // Third state: the download icon is shown again and the
                                        // bar hidden, so the cell looks as it did before the
                                        // download started.
                                        holder.downloadView.setVisibility(View.VISIBLE);
                                        holder.progressBar.setVisibility(View.GONE);
                                        // Reset for the same reason as above, so the state is
                                        // applied only once.
                                        ProgressCache.pathMap.put(templateId,ProgressCache.typeNone);
                                    }
                                }
                            }
                        });
                    }
                    try {
                        // Poll interval. The loop exits at most about 500 ms after running is
                        // cleared.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }
    /**
     * Shows a progress dialog, then reads the template list off the main thread. A non-empty list
     * gives result 1 and an empty or null one gives -1.
     */
    private void loadTemplates() {
        // The dialog is dismissed when the list arrives, whether or not it has templates.
        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.c_n_m));

        AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {
            List<TemplateBase> templateList;
            @Override
            protected Integer doInBackground(String... params) {
                return queryTemplates(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showResult(result);
            }

            protected Integer queryTemplates(String... params) {
                templateList = ThemesCache.INS.getTemplateList();
                if(!EmptyCheckUtil.isEmptyCollection(templateList)){
                    return 1;
                }else{
                    return -1;
                }
            }


            protected void showResult(Integer i){
                if(i == 1){
                    AppUtil.safeDismiss(progressDialog);
                    // Replaces the list the adapter reads. On -1 the previous list, initially
                    // empty, is kept and a toast is shown instead.
                    templates = templateList;
                }else if(i == -1){
                    AppUtil.safeDismiss(progressDialog);
                    ToastUtil.showToast(AlbumTemplateActivity.this, MyApplication.getResString(R.string.n_m_));
                }
                // Runs for both outcomes, so the grid redraws from whatever list is current.
                adapter.notifyDataSetChanged();
            }
        };
        asyncTask.execute();
    }

    private class TemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int i) {
            return templates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            final TemplateBase template = templates.get(i);
            TemplateViewHolder viewHolder;

            if(view == null){
                view = LayoutInflater.from(AlbumTemplateActivity.this).inflate(R.layout.template_grid_view_item,parent,false);

                viewHolder = new TemplateViewHolder();
                viewHolder.progressBar = (RoundProgressBar) view.findViewById(R.id.progressbar);
                viewHolder.coverView = (ImageView) view.findViewById(R.id.firstPage);

                View mat_box = view.findViewById(R.id.mat_box);
                ViewGroup.LayoutParams mat_box_lp = mat_box.getLayoutParams();

                // Sizes four square cells across with five 4 dp gaps. On a 1080 px screen where 4
                // dp is 12 px, (1080 - 60) / 4 gives 255 px per side.
                mat_box_lp.width = (MyApplication.getScreenRect().width() - 5 * AppUtil.dp2px(4.0F)) / 4;
                mat_box_lp.height = mat_box_lp.width;

                mat_box.setLayoutParams(mat_box_lp);

                viewHolder.downloadView = (ImageView) view.findViewById(R.id.downloadView);
                viewHolder.vipView = view.findViewById(R.id.vip_template);

                viewHolder.nameView = (TextView) view.findViewById(R.id.mat_name_tv);

                view.setTag(R.id.tag_view_holder, viewHolder);
            }else{
                viewHolder = (TemplateViewHolder) view.getTag(R.id.tag_view_holder);
            }

            viewHolder.nameView.setText(template.getName());
            viewHolder.vipView.setVisibility(template.isVipTemplate() ? View.VISIBLE : View.GONE);

            viewHolder.templateId = template.getId();
            // Registers this holder for the polling thread's lookups under the template it now
            // shows.
            holderMap.put(template.getId(), viewHolder);

            // Reloads the cover only when the template's icon path differs from the one this
            // holder last loaded, so rebinding the same cell does not flicker.
            if(!template.getIconPath().equals(viewHolder.iconPath)){
                viewHolder.iconPath = template.getIconPath();

                // Clears the old cover first, so a recycled cell does not show another template's
                // image while the new one loads.
                viewHolder.coverView.setImageResource(R.drawable.transparent_bg);
                ImageLoader.loadImage(viewHolder.coverView, viewHolder.iconPath, null, null, false);
            }

            // Templates that TemplateHandler reports valid show neither icon nor bar. Others
            // default to the download icon, unless ProgressCache says a download is running (bar
            // shown) or finished (both hidden).
            if(TemplateHandler.INSTANCE.isValid(template)){
                viewHolder.downloadView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
            }else{
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadView.setVisibility(View.VISIBLE);

                Integer value = ProgressCache.pathMap.get(template.getId());
                if(value!=null) {
                    if (value == ProgressCache.typeFirst) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.downloadView.setVisibility(View.GONE);
                    } else if (value == ProgressCache.typeSecond) {
                        viewHolder.downloadView.setVisibility(View.GONE);
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }
                }
            }

            // Fresh listeners are attached on each bind, so a click always acts on the template
            // this cell currently shows.
            viewHolder.downloadView.setOnClickListener(new TemplateClickListener(viewHolder, template));
            view.setOnClickListener(new TemplateClickListener(viewHolder, template));
            return view;
        }

        public class TemplateClickListener implements View.OnClickListener {
            private TemplateViewHolder holder;
            private TemplateBase template;

            public TemplateClickListener(TemplateViewHolder holder, TemplateBase template) {
                this.holder = holder;
                this.template = template;
            }

            @Override
            public void onClick(View view) {
                // Ignores taps while this template is already in the downloading state, so a
                // second download is not started.
                Integer currentType = ProgressCache.pathMap.get(template.getId());
                if(currentType!=null && currentType==ProgressCache.typeFirst){
                    return;
                }
                holder.downloadView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Resets the bar to 0, so a recycled bar does not show an old percentage before
                // the first poll arrives.
                holder.progressBar.setProgress(0);

                startDownload(template, holder);
            }
        }
    }

    private void startDownload(TemplateBase template, final TemplateViewHolder holder){
        new TemplateDownloader(template).start();
    }

    /**
     * Holds the views of one cell plus the icon path last loaded and the template id currently
     * bound. getView and the polling thread both compare against these.
     */
    public class TemplateViewHolder{
        public ImageView coverView;
        public String iconPath;
        public String templateId;
        public ImageView downloadView;
        public RoundProgressBar progressBar;
        public View vipView;
        public TextView nameView;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.topBarLeftBtn){
            // Stops polling right away rather than waiting for onDestroy.
            running = false;
            finish();
        }
    }
}
