/*
 * Lets the user choose a range of final octets on the current Wi-Fi gateway's network, hands that
 * range to EasyConfig.PingAll on a worker thread, and then lists addresses. init reads the gateway
 * from DHCP and locks the first three octets of both range rows to it, so only the fourth start
 * and end fields vary. A tap on search parses those two fields into start and end, empties the
 * shared ipList, shows the progress dialog and starts the worker. When mHandler gets FINISHI_PING,
 * it builds the list from the IP set stored through PrefUtils, not from the message.
 */
package com.fenlanix.easyconfig.fragmemt;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.printer.sdk.easyconfig.EasyConfig;
import com.printer.sdk.easyconfig.GloableConstants;
import com.printer.sdk.utils.PrefUtils;
import com.fenlanix.easyconfig.adapter.IpsAdapter;
import com.fenlanix.easyconfig.ui.R;
import com.fenlanix.easyconfig.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PingIpsFragment extends Fragment{	
	private EasyConfig ec;
	private WifiManager mWifiManager;
	public static String gateway;
	private TextView tvSearchDev;
	private ListView lvShowIp;
	private EditText etStart1, etStart2, etStart3, etStart4;
	private EditText etEnd1, etEnd2, etEnd3, etEnd4;
	private Context mContext;
	private IpsAdapter adapter;
	public ArrayList<Map<String, Object>> ipList ;
	private ProgressDialog dialog;
	
	private int start, end;
	/**
	 * Created while the fragment is constructed on the main thread, so handleMessage runs there
	 * and may touch views. It is passed to PingAll; message codes other than FINISHI_PING are
	 * ignored.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage( Message msg) {
			switch (msg.what) {
			case GloableConstants.FINISHI_PING:
				if(dialog!=null){
					dialog.dismiss();
				}
				// The displayed results come from the stored IP set, sorted by Utils.setOrder, so
				// entries that were stored earlier can appear as well.
				Set<String> set = PrefUtils.getIpSet(mContext, null);
				List<String> list = Utils.setOrder(set);
				// An empty set adds nothing, so the list stays as searchIpAddress cleared it.
				if(set.size()!=0){
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>(); 
						map.put("ip", list.get(i));
						map.put("btn", "");
						// HashMap equality compares entries, so an identical {ip, btn=""} map is
						// skipped and an address is listed once.
						if(!ipList.contains(map)){
							ipList.add(map);
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
		};
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = init(inflater, container);
		return view;
	}

	private View init(LayoutInflater inflater, ViewGroup container) {
		mContext = getActivity();
		ec = new EasyConfig(mContext);
		View view = inflater.inflate(R.layout.fragment_pingip, container, false);
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); 
		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo(); 
		// Formatter.formatIpAddress turns the int gateway into dotted text. It is static, so it is
		// also visible outside this instance.
		gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
		
		tvSearchDev = (TextView)view.findViewById(R.id.search_device);
		tvSearchDev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchIpAddress();
			}

		});
		etStart1 = (EditText)view.findViewById(R.id.et_start_1);
		etStart2 = (EditText)view.findViewById(R.id.et_start_2);
		etStart3 = (EditText)view.findViewById(R.id.et_start_3);
		etStart4 = (EditText)view.findViewById(R.id.et_start_4);
		etEnd1 = (EditText)view.findViewById(R.id.et_end_1);
		etEnd2 = (EditText)view.findViewById(R.id.et_end_2);
		etEnd3 = (EditText)view.findViewById(R.id.et_end_3);
		etEnd4 = (EditText)view.findViewById(R.id.et_end_4);
		
		etStart1.setText(gateway.split("\\.")[0]);
		etStart1.setEnabled(false);
		etStart2.setText(gateway.split("\\.")[1]);
		etStart2.setEnabled(false);
		etStart3.setText(gateway.split("\\.")[2]);
		etStart3.setEnabled(false);
		etStart4.setFocusable(true);
		
		etEnd1.setText(gateway.split("\\.")[0]);
		etEnd1.setEnabled(false);
		etEnd2.setText(gateway.split("\\.")[1]);
		etEnd2.setEnabled(false);
		etEnd3.setText(gateway.split("\\.")[2]);
		etEnd3.setEnabled(false);

		lvShowIp = (ListView)view.findViewById(R.id.lv_devices);
		// ipList outlives view recreation as an instance field, and each new adapter wraps that
		// same list.
		if(ipList==null){
			ipList = new ArrayList<Map<String,Object>>();
		}
		adapter = new IpsAdapter(mContext, ipList);
		lvShowIp.setAdapter(adapter);
		
		if(dialog==null){
			dialog = new ProgressDialog(mContext);
		}
		return view;
	}
	
	/**
	 * 在指定范围内搜索IP
	 */
	private void searchIpAddress() {
		try {
			// Only the fourth octets are read. Empty or non-numeric text throws
			// NumberFormatException, and the search ends with no dialog and no message.
			start = Integer.parseInt(etStart4.getText().toString());
			end = Integer.parseInt(etEnd4.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		
		// Clears the old results and hands the emptied list to the adapter before the new run.
		if(ipList.size()>0){
			ipList.clear();
			((IpsAdapter)(lvShowIp.getAdapter())).setIpData(ipList);
		}
		
		dialog.setTitle(getActivity().getString(R.string.dialog_search_ip));
		dialog.show();
		// PingAll runs off the main thread and reads the start and end fields set just above.
		// Completion comes back only through mHandler.
		new Thread(){
			@Override
			public void run() {
				ec.PingAll(mHandler, start, end);
			}
		}.start();
	}

}
