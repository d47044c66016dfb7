/*
 * Base screen for filing a report. It reads the target id and kind from the intent, lets a
 * subclass fill the options in initData, and shows them as a single-choice list whose first entry
 * starts selected. Tapping a row moves the check mark. The top bar's right button sends the kind,
 * id and chosen item's id through ServerApi.reportUser on a background thread, shows any returned
 * text as a toast and closes the screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReportActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Taken from the intent extras "id" and "kind" and passed unchanged to reportUser.
	 */
	protected String reportId;
	protected String reportKind;

	/**
	 * Filled by the subclass in initData, which runs before refreshItems in onCreate.
	 */
	protected List<PopStringItem> items;
	/**
	 * The one marked option; its id is what gets submitted.
	 */
	protected PopStringItem selectedItem;
	
	protected XBaseView<PopStringItem,ReportAdapter.ReportViewHolder> listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_report);
		reportId = getIntent().getStringExtra("id");
		reportKind = getIntent().getStringExtra("kind");
		this.findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
		this.listView = (XBaseView<PopStringItem, ReportAdapter.ReportViewHolder>) this.findViewById(R.id.x_base_view);
		listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this,1,false));
		listView.setPullRefreshEnable(false);
		listView.setUnifyListener(new ReportAdapter());
		// Created before initData so that subclasses can add their options to it directly.
		items = new ArrayList<PopStringItem>();
		initData();
		refreshItems();
	}

	protected abstract void initData();

	public void refreshItems() {
		// With at least one option, the first is marked as the default, so there is a choice even
		// if the user taps none. An empty list leaves selectedItem as it was.
		if (EmptyCheckUtil.hasCollectionItems(items)) {
			selectedItem = items.get(0);
			selectedItem.setMark(true);
		}
		listView.getItemAdapter().setItems(items);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.moxin.caipai.R.id.topBarRightBtn:
			// The network call runs in doInBackground. The progress dialog is shown before it, and
			// the toast and finish happen back on the main thread in onPostExecute.
			new AsyncTask<String, Void, String>() {

				Dialog progressDialog;
				
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = AppUtil.showProgressDialog(BaseReportActivity.this, "正在提交...");
				};

				@Override
				protected String doInBackground(String... params) {
					return  submitReport(params);
				}

				@Override
				protected void onPostExecute(String result) {
					onReportResult(result);
				}

				protected String submitReport(String[] params) {
					return ServerApi.reportUser(reportKind, reportId, selectedItem.getId());
				}
				
				protected void onReportResult(String result) {
					AppUtil.safeDismiss(progressDialog);
					if (EmptyCheckUtil.hasText(result)) {
						ToastUtil.showToast(MyApplication.getContext(), result);
					}
					// Finishes whether or not any text came back.
					finish();
				};
				
			}.execute(new String[0]);
			break;
		}
	}
	
	public class ReportAdapter extends BaseListLoader<PopStringItem, ReportAdapter.ReportViewHolder> {

		@Override
		public int getLayoutId() {
			return R.layout.item_live_report;
		}

		@Override
		public ReportViewHolder createHolder(View convertView, boolean showView) {
			return new ReportViewHolder(convertView, showView);
		}

		@Override
		public void bindItem(ReportViewHolder holder, int p, PopStringItem item, int viewType) {
			// A separator shows above the first row and above any item flagged showDivider; for
			// example, rows 0 and 3 if only item 3 has the flag.
			if (p == 0 || item.showDivider) {
				holder.separator.setVisibility(View.VISIBLE);
			} else {
				holder.separator.setVisibility(View.GONE);
			}
			holder.dividerView.setVisibility(View.VISIBLE);
			holder.textView.setText(item.getName());
			if (item.isMark()) {
				holder.markIcon.setVisibility(View.VISIBLE);
			} else {
				holder.markIcon.setVisibility(View.GONE);
			}
		}

		@Override
		protected Context getLoaderContext() {
			return BaseReportActivity.this;
		}

		@Override
		public void onItemClick(View view, PopStringItem item) {
			// The old choice is unmarked before the new one is marked, so only one row carries the
			// mark; the whole list is then redrawn.
			if(selectedItem != null)
				selectedItem.setMark(false);
			selectedItem = item;
			selectedItem.setMark(true);
			listView.getItemAdapter().notifyDataSetChanged();
		}

		public class ReportViewHolder extends ItemViewHolder {

			private View separator;

			private TextView textView;
			private View dividerView;
			private ImageView markIcon;

			public ReportViewHolder(View convertView, boolean showView) {
				super(convertView, showView);
				// Views are looked up only when showView is true; otherwise these fields stay
				// null.
				if(showView){
					separator = convertView.findViewById(R.id.sep);
					textView = (TextView) convertView.findViewById(R.id.item_report_text);
					dividerView = convertView.findViewById(R.id.item_report_divider);
					markIcon = (ImageView) convertView.findViewById(R.id.item_report_mark);
				}
			}
		}
	}

	/**
	 * Data holders with public fields and no behaviour.
	 */
	public static class ReportBeanList implements BaseBean {
		public List<ReportBean> operation_list,report_list;
		
	}
	
	public static class ReportBean implements BaseBean {
		public String text,reason;
		
	}
}
