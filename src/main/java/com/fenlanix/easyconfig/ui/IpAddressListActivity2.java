/*
 * Shows the local IP and gateway, lists stored IP addresses, and lets the user send a new IP,
 * gateway and netmask for the MAC taken from the "info" extra. onCreate wires the views and
 * immediately starts a search on a worker thread. The worker reads Wi-Fi IP, gateway and netmask,
 * sets the static mac from info, and posts the local addresses. It then shows the sorted IP set
 * stored through PrefUtils, or a toast if none is stored. The set button validates all four values
 * before calling setPrinterIPMAC on another thread and toasting the result.
 */
package com.fenlanix.easyconfig.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.printer.sdk.easyconfig.EasyConfig;
import com.printer.sdk.utils.PrefUtils;
import com.fenlanix.easyconfig.adapter.IpsAdapter;
import com.fenlanix.easyconfig.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpAddressListActivity2 extends Activity{
	/**
	 * Message codes handled by mHandler.
	 */
	private static final int LOCAL_IP_MESSAGE = 1;
	private static final int TOAST_SHOW = 2;
	
	private WifiManager mWifiManager;
	private TextView tvShowLocalIp;
	private ListView lvShowIp;
	private String ipAddress;
	/**
	 * These statics are written by the search worker and readable outside this instance.
	 */
	public static String gateway;
	public static String mac;
	public static String netmask;
	private EditText setIP;
	private EditText setGateway;
	private EditText setSubne;
	private Button set;
	
	private Context mContext;
	private IpsAdapter adapter;
	public ArrayList<Map<String, Object>> ipList ;
	
	private ProgressDialog dialog;
	public static String info;
	public Set<String> spIps ;
	public List<String> list ;
	public ArrayList<String> ips;
	public static int pingSize = 0;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip_list);
		mContext = this;
		// The search worker takes a substring of info, so it must be non-null and at least 17
		// characters long.
		info = getIntent().getStringExtra("info");
		init();
		// Runs after init because the search needs ipList, adapter and dialog.
		searchIpAddress();
	}

	private void init() {
		tvShowLocalIp = (TextView)findViewById(R.id.tv_local_ip);
		lvShowIp = (ListView)findViewById(R.id.lv_show_ip);
		
		setIP = (EditText) findViewById(R.id.setIp);
		setGateway = (EditText) findViewById(R.id.setGateway);
		setSubne = (EditText) findViewById(R.id.setSubne);
		set = (Button) findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String ip = setIP.getText().toString();
				// These locals shadow the static gateway and netmask, so the typed values are sent
				// rather than the DHCP ones.
				final String gateway = setGateway.getText().toString();
				final String netmask = setSubne.getText().toString();
				// mac is filled in by the search worker. Until then, or if any field is blank,
				// only the parameter toast appears.
				if(!TextUtils.isEmpty(mac)&&!TextUtils.isEmpty(ip)&&!TextUtils.isEmpty(gateway)&&!TextUtils.isEmpty(netmask)){
					// Checked in the order ip, netmask, gateway, so the toast names the first
					// field that fails.
					if(checkType(ip)){
						if(checkType(netmask)){
							if(checkType(gateway)){
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										EasyConfig ec = new EasyConfig(mContext);
										int result = ec.setPrinterIPMAC(mac, ip, gateway, netmask, 1000);
										
										PrefUtils.log("yxz", "设置IP地址返回的值：" + result);
										// A result of 0 takes the success toast, and any other
										// value the failure toast. Toasts are posted to the UI
										// thread.
										if(result==0){
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(mContext, R.string.tip_show_set_succefful, Toast.LENGTH_SHORT).show();
												}
											});
										}else {
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(mContext, R.string.tip_show_set_fail, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}).start();
								
							}else {
								Toast.makeText(mContext, getString(R.string.tip_check_gateway), Toast.LENGTH_SHORT).show();
							}
						}else {
							Toast.makeText(mContext, getString(R.string.tip_chek_netmask), Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(mContext, getString(R.string.tip_check_ip), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(mContext, getString(R.string.tip_show_parameter_exception), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE); 
		if(ipList==null){
			ipList = new ArrayList<Map<String,Object>>();
		}
		adapter = new IpsAdapter(this, ipList);
		lvShowIp.setAdapter(adapter);
		
		if(dialog==null){
			dialog = new ProgressDialog(this);
		}
	}
	
	/***
	 * 检查IP格式是否合格
	 */
	public static boolean checkType(String setIp) {
		 Pattern pat2 = Pattern.compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$");
	     Matcher mat = pat2.matcher(setIp);
	     return mat.find();
	}
	
	boolean isOver = false;

	/***
	 * 搜索IP
	 */
	private void searchIpAddress() {
		// Clears earlier results and gives the adapter the emptied list before the dialog opens.
		if(ipList.size()>0){
			ipList.clear();
			((IpsAdapter)(lvShowIp.getAdapter())).setIpData(ipList);
		}
		
		dialog.setTitle(getString(R.string.dialog_ip_searching));
		dialog.show();
		new Thread(){
			@Override
			public void run() {
				DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo(); 
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				// Refreshed on each search, and the static gateway and netmask are overwritten.
				ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
				gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
				netmask = Formatter.formatIpAddress(dhcpInfo.netmask);
				// Takes the last 17 characters, the length of a colon-separated MAC. A shorter
				// info throws on this worker thread.
				mac = info.substring(info.length()-17);
				String[] str = new String[2];
				str[0] = ipAddress;
				str[1] = gateway;
				// Sent before the set is loaded, so the local addresses appear whether or not any
				// IPs are stored.
				mHandler.sendMessage(createMessage(LOCAL_IP_MESSAGE, str));
				// No network probing happens here; the list shows only what is already stored.
				spIps = PrefUtils.getIpSet(IpAddressListActivity2.this, null);
				if(spIps != null && spIps.size() != 0){
					// The list is built on the UI thread because ipList is the adapter's backing
					// data.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							//打印获取的IP地址集合大小
							Log.i("Light", "set size:" + spIps.size());
							/**将获取的ip地址集合排序*/
							list = Utils.setOrder(spIps);
							// Cleared again so the rebuilt list holds exactly the sorted stored
							// set.
							ipList.clear();
							for (String ip : list) {
								Map<String, Object> map = new HashMap<String, Object>(); 
								map.put("ip", ip);
								map.put("btn", "" + getResources().getText(R.string.ip_set));
								ipList.add(map);
							}
							Log.i("Light", "ipList size:" + ipList.size());
							adapter.notifyDataSetChanged();
							if(dialog!=null){
								dialog.dismiss();
							}
						}
					});
				}else{
					// A null or empty set sends TOAST_SHOW, whose handling also dismisses the
					// dialog.
					mHandler.sendMessage(createMessage(TOAST_SHOW, null));
				}
			}
		}.start();
	}


	/**
	 * 接收消息
	 */
	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler(){
		// The field is initialised when the activity is constructed, before onCreate, so the
		// worker never sees it null. It runs on the main thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOCAL_IP_MESSAGE:
					String[] str = (String[])msg.obj;
					tvShowLocalIp.setText(getResources().getText(R.string.str_local_ip)+str[0]+getResources().getText(R.string.luyouqi_ip) + str[1]);
					break;
				case TOAST_SHOW:
					Toast.makeText(IpAddressListActivity2.this, R.string.toast_search_ip_first, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
			}
		};
	};
	
	public static Message createMessage(int what, Object obj){
		// Message.obtain takes a message from the shared pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
	
}
