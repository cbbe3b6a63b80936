/*
 * Shows candidate IP addresses, one per row, each with a button that assigns that IP to a printer.
 * The target device text, gateway and netmask are read from static fields of
 * IpAddressListActivity2, which must be filled before a button is pressed. The SDK call runs on a
 * worker thread. Its result returns through mHandler on the thread that built the adapter, which
 * rewrites the row's "btn" label in the shared map list and refreshes the view. Each map must hold
 * "ip" and "btn" strings.
 */
package com.fenlanix.easyconfig.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.printer.sdk.easyconfig.EasyConfig;
import com.printer.sdk.utils.PrefUtils;
import com.fenlanix.easyconfig.ui.IpAddressListActivity2;
import com.fenlanix.easyconfig.ui.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class IpsAdapter extends BaseAdapter {
	public Set<String> spIps;
	private ArrayList<Map<String, Object>> list;
	private LayoutInflater inflater;
	ViewHolder holder = null;
	private EasyConfig ec;
	private Context mContext;
	public Set<String> setedIps;
	public IpsAdapter(Context context, ArrayList<Map<String, Object>> list) {
		mContext = context;
		ec = new EasyConfig(mContext);
		this.list = list;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * This only swaps the reference. The caller must then call notifyDataSetChanged for the
	 * ListView to show the new data.
	 */
	public void setIpData(ArrayList<Map<String, Object>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position).get("ip");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_iplist_item, null);
			holder.tvShowIpItem = (TextView) convertView
					.findViewById(R.id.tv_show_ip_item);
			holder.btnSetIpItem = (Button) convertView
					.findViewById(R.id.btn_set_ip_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> ipItem = list.get(position);
		final String ip = (String) ipItem.get("ip");
		String btnStr = (String) ipItem.get("btn");
		holder.tvShowIpItem.setText(ip);
		// The row position is stored on the button so the worker thread can tell the handler which
		// map to update. A recycled button gets its tag rewritten on each bind.
		holder.btnSetIpItem.setTag(position);
		holder.btnSetIpItem.setText(btnStr);
		holder.btnSetIpItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String info = IpAddressListActivity2.info;
				final String gateway = IpAddressListActivity2.gateway;
				final String netmask = IpAddressListActivity2.netmask;

				// The last 17 characters of the device text, the length of a colon-separated MAC
				// such as 00:11:22:33:44:55, are taken as the MAC address. Text shorter than 17
				// characters makes substring throw.
				final String mac = info.substring(info.length() - 17);
				Thread setIpThread = new Thread() {
					public void run() {
						int position = (int) v.getTag();
						
						// 设置IP的方法:传入的参数分别为mac地址、ip地址、网关、子网掩码

						int result = ec.setPrinterIPMAC(mac, ip, gateway,
								netmask, 1000);
						PrefUtils.log("yxz", "设置IP地址返回的值："+result);
						Message msg;
						// Only 0 counts as success. Any other value sends what=1, and the row then
						// shows the set_unknown text.
						if (result == 0) {//0表示设置地址成功
							msg = Message.obtain(mHandler, 0, Integer.valueOf(position));
						}else{
							msg = Message.obtain(mHandler, 1, Integer.valueOf(position));
						}
						mHandler.sendMessage(msg);
					}
				};
				setIpThread.start();
			}
		});
		return convertView;
	}
	/**
	 * Runs on the looper of the thread that creates the adapter, so the map edits and
	 * notifyDataSetChanged happen there and not on the worker thread. msg.obj carries the row
	 * index.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int index = (int) msg.obj;
			Map<String, Object> ips = list.get(index);
			if (msg.what == 0) {
				ips.put("btn",mContext.getString(R.string.set_success));
				notifyDataSetChanged();
				
			}else{
				ips.put("btn",mContext.getString(R.string.set_unknown));
				notifyDataSetChanged();
			}

		}
	};
	class ViewHolder {
		public TextView tvShowIpItem;
		public Button btnSetIpItem;
	}
}
