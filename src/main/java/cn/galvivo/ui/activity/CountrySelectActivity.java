/*
 * Lets the user pick a region path one level per screen, building a space-separated string such as
 * "A B " in selected. The top level reads its list from the country.txt asset and shows a header
 * with the current address from Baidu location. Lower levels take their list from the Country
 * passed in. Choosing an entry with children opens another instance of this activity under 3015
 * and passes selected along. A leaf, or the located address, ends the chain with the path in the
 * "select" extra, and each parent forwards an OK result straight up.
 */
package cn.galvivo.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Country;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.adapter.CountryAdapter;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.animation.BaiduLocationListener;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.blankj.utilcode.util.PermissionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 国家信息列表
 * 
 */
public class CountrySelectActivity extends BaseActivity implements
		View.OnClickListener, CountryAdapter.CountrySelectListener,
		ResultCallback {
	/**
	 * Null at the top level; set when this screen lists the children of a parent entry.
	 */
	private Country country;// 传递的国家
	private TextView locateText;
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	private String title;
	/**
	 * The path built so far, with each name followed by one space.
	 */
	private String selected;
	private ListView listView;
	private List<Country> countries;
	private View headerView;
	private CountryAdapter adapter;
	private TopBar topBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_select);

		// startLocating can run both from the grant callback and at the end of onCreate, which is
		// why it stops any earlier client first.
		requestLocationPermission();

		country = (Country) getIntent().getSerializableExtra("country");

		selected = getIntent().getStringExtra("select");
		if(selected==null){
			selected = "";
		}
		
		title = getIntent().getStringExtra("title");
		if(title==null){
			// The title decides the next level's title in onCountrySelected: location becomes
			// district, and district becomes city.
			title = MyApplication.getResString(R.string.location);
		}

		// init fields
		topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
		topBar.setTitle(title);
		findViewById(R.id.topBarLeftBtn).setOnClickListener(this);;
		listView = (ListView) findViewById(com.moxin.caipai.R.id.list_view);
		// Only the top level has the tappable locate header, so locateText stays null on lower
		// levels.
		if (country == null) {
			// 顶层列表,用header
			headerView = LayoutInflater.from(this).inflate(
					R.layout.country_select_header, null);
			locateText = (TextView) headerView.findViewById(R.id.locate);
			locateText.setOnClickListener(this);
		} else {// 下级列表用header2
			headerView = LayoutInflater.from(this).inflate(
					R.layout.country_select_header2, null);
		}

		// init data
		listView.addHeaderView(headerView);
		adapter = new CountryAdapter(this, this);
		listView.setAdapter(adapter);
		// listeners
		listView.setOnItemClickListener(adapter);

		if (country != null) {
			adapter.setCountries(country.getCountryList());
		} else {
			try {
				// 传递的国家为空时，是顶层列表
				InputStream in = getAssets().open("country.txt");
				// Reads the whole asset at once, using available() as its size. A read error
				// leaves the list empty, but locating still starts.
				byte[] data = new byte[in.available()];
				in.read(data);
				in.close();
				// 解析出列表
				countries = ServerApi.parseCountryList(new String(data, "utf-8"));
				adapter.setCountries(countries);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 定位
			startLocating();
		}

	}

	private void requestLocationPermission(){
		PermissionUtils.permission(android.Manifest.permission_group.LOCATION)
				.callback(new PermissionUtils.FullCallback() {
					@SuppressLint("MissingPermission")
					@Override
					public void onGranted(List<String> granted) {
						startLocating();
					}

					@Override
					public void onDenied(List<String> deniedForever, List<String> denied) {
						PermissionDialogUtil.showPermissionTip(CountrySelectActivity.this, "请在设置中开启定位权限");
					}
				})
				.request();
	}
	private void startLocating() {
		// 定位
		if (locationClient != null) {
			locationClient.stop();
		}
		locationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		configureLocationOption();
		locationListener = new BaiduLocationListener(this);
		locationClient.registerLocationListener(locationListener); // 注册监听函数
		locationClient.start();
	}

	/**
	 * configure baidu location parameter.
	 */
	private void configureLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度
		option.setCoorType("bd09ll");// 百度经纬度坐标
		// Requests updates every 1000 ms, but onResult stops the client after the first result.
		option.setScanSpan(1000);// 1秒更新一次
		option.setIsNeedAddress(true);// 需要地址信息
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		locationClient.setLocOption(option);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.topBarLeftBtn) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (view == locateText) {
			// 点击定位的地址，直接返回
			Intent data = new Intent();
			// While locating, or after a failure, the header text returns an empty path. Otherwise
			// everything up to the first space is dropped, so "L Addr" gives "Addr".
			String locaText = locateText.getText().toString();
			if (locaText.equals(MyApplication.getResString(R.string.fail_locate))
					|| locaText.equals(MyApplication.getResString(R.string.locating))) {
				selected = "";
			} else {
				// 去掉前面的标识字，取第一个空格之后的地址
				selected = locaText.substring(locaText.indexOf(" ") + 1,
						locaText.length());
			}
			data.putExtra("select", selected);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onResult(Object... results) {
		// Stops after one fix. Lower levels have no header, so they ignore the result after
		// stopping.
		locationClient.stop();
		if (locateText == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) results[0];
		// Only the GPS and network fix types count as success; any other code shows the failure
		// text.
		String errorCode = (String) map.get("error code");
		if (errorCode.equals(String.valueOf(BDLocation.TypeGpsLocation))
				|| errorCode.equals(String.valueOf(BDLocation.TypeNetWorkLocation))) {
			locateText.setText(MyApplication.getResString(R.string.locate_at) + " "
					+ (String) map.get("addr"));
		} else {
			locateText.setText(MyApplication.getResString(R.string.fail_locate));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK from the child already holds the full path, so it is passed on unchanged.
		if (requestCode == 3015
				&& resultCode == RESULT_OK) {
			// 下级选择成功，直接返回选择成功的结果，
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == 3015
				&& resultCode == RESULT_CANCELED) {
			// 下级选择取消,去掉最后选择的一级,保留之前的部分
			selected = selected.substring(0, selected.length() - 1);
			int index = selected.lastIndexOf(" ");
			selected = selected.substring(0, index + 1);
		}
	}

	@Override
	public void onCountrySelected(Country country) {
		// 没有下级列表时直接返回
		selected += country.getName() + " ";
		if (!EmptyCheckUtil.hasCollectionItems(country.getCountryList())) {
			// 最后一层
			Intent data = new Intent();
			data.putExtra("select", selected.substring(0, selected.length()));
			setResult(RESULT_OK, data);
			finish();
		} else {
			// 有下级列表，继续选择下级
			Intent intent = new Intent(this, CountrySelectActivity.class);
			intent.putExtra("country", country);
			// Titles other than location or district are not passed on, so the child falls back to
			// the location title.
			if (title.equals(MyApplication.getResString(R.string.location))) {
				intent.putExtra("title", MyApplication.getResString(R.string.district));
			} else if (title.equals(MyApplication.getResString(R.string.district))) {
				intent.putExtra("title", MyApplication.getResString(R.string.city));
			}
			intent.putExtra("select", selected);
			startActivityForResult(intent, 3015);
		}
	}

	@Override
	protected void onDestroy() {
		// 停止定位
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
		super.onDestroy();
	}
}
