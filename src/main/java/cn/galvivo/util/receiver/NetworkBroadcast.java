/*
 * Reacts to connectivity broadcasts by classifying the active network as wifi, mobile, unknown or
 * not connected. The last state sits in the static networkType, shared by every instance, so for
 * wifi, mobile and no connection the listener and toasts fire only on a change. A toast appears
 * only on switching to mobile or losing the connection.
 */
package cn.galvivo.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.galvivo.R;
import cn.galvivo.util.ToastUtil;

public class NetworkBroadcast extends BroadcastReceiver {

	static public String networkType = "";

	private NetworkListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (!networkType.equals("wifi")) {
					networkType = "wifi";
					if (listener != null) {
						listener.onNetworkChanged("wifi");
					}
				}
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (!networkType.equals("mobile")) {
					networkType = "mobile";
					if (listener != null) {
						listener.onNetworkChanged("mobile");
					}

					ToastUtil.showToast(context, context.getString(R.string.net_work_mobile_connected));
				}
			} else {
				// This state is not compared first, so every such broadcast notifies the listener
				// again.
				networkType = "unknown";
				if (listener != null) {
					listener.onNetworkChanged("unknown");
				}
			}
		} else {
			if (!networkType.equals("not_connected")) {
				networkType = "not_connected";
				if (listener != null) {
					// The listener is told "none" while the stored state is "not_connected".
					listener.onNetworkChanged("none");
				}

				ToastUtil.showToast(context, context.getString(R.string.net_work_not_connected));
			}
		}
	}

	/**
	 * One listener per instance; with none set, the state and toasts still update.
	 */
	public void setListener(NetworkListener listener) {
		this.listener = listener;
	}

	public interface NetworkListener {
		public void onNetworkChanged(String networkType);
	}

}
