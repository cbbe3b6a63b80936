/*
 * Assigns IP addresses to every printer found on the local network in one run. A tap on the search
 * text resets the list and starts a worker thread that asks the SDK to scan for printer MACs. Each
 * device found reaches mHandler and is appended to devMessagesAll, which the adapter displays.
 * After a two-second wait the thread checks that the stored IP pool has at least as many entries
 * as there are devices. It then, for up to ten passes, gives each device the first address of the
 * ordered pool, moving successes to setedMessage and retrying failures.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.printer.sdk.easyconfig.EasyConfig;
import com.printer.sdk.easyconfig.GloableConstants;
import com.printer.sdk.exception.ParameterErrorException;
import com.printer.sdk.utils.PrefUtils;
import com.fenlanix.easyconfig.adapter.ALLDevMessageAdapter;
import com.fenlanix.easyconfig.ui.R;
import com.fenlanix.easyconfig.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EasyConfigFragment extends Fragment {
	private TextView tvSearchAll;
	private List<String> devMessagesAll;
	private boolean flag = false;
	private List<String> setedMessage;
	private ALLDevMessageAdapter adapter;
	
	private ProgressDialog dialog;
	private EasyConfig ec;
	private static final int START_EASY_CONFIG = 0;
	private static final int HAS_NO_SETED_PRINTER= -1;
	
	private boolean isNull;
	private ListView lvShowDevAll;
	private WifiManager mWifiManager;
	public static String gateway;
	public static String netmask;
	private Context mContext;
	private String defaultStr;
	private List<String> lists;
	private Set<String> setIps;
	public static String ip;
	private Map<String, Object> map;
	public Set<String> setedIps;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return init(inflater, container);

	}

	private View init(LayoutInflater inflater, ViewGroup container) {
		
		// Gateway and netmask are read once here from the Wi-Fi DHCP info and kept in static
		// fields, so every later assignment uses the network the phone was on when the view was
		// built.
		mContext = getActivity();
		defaultStr = mContext.getString(R.string.default_str);
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		mWifiManager.getConnectionInfo();
		gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
		netmask = Formatter.formatIpAddress(dhcpInfo.netmask);
		View view = inflater.inflate(R.layout.fragment_setip, container, false);
		lvShowDevAll = (ListView) view.findViewById(R.id.lv_devices);
		tvSearchAll = (TextView) view.findViewById(R.id.search_device);
		tvSearchAll.setText(R.string.tv_set_all_ip);
		tvSearchAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts from fresh lists and a fresh adapter bound to devMessagesAll, so
				// scan results posted to mHandler appear in this list as they arrive.
				setedMessage = new  ArrayList<String>();
				map = new HashMap<String, Object>();
				devMessagesAll = new ArrayList<String>();
				map.put("info", defaultStr);
				map.put("msg", devMessagesAll);
				adapter = new ALLDevMessageAdapter(mContext, map);
				lvShowDevAll.setAdapter(adapter);
				getData();
			}
		});
		return view;
	}
	private void getData(){	
		Thread setAll = new Thread(){
			public void run() {
	     		try {
	     			// isNull is reset here and set to true by the handler if the scan reports no
	     			// printer. setedMessage is cleared only here, so configured entries build up
	     			// across all passes of one run.
	     			mHandler.sendMessage(createMessage(START_EASY_CONFIG, null));
	     			setedMessage.clear();
	     			flag = false;	
	     			isNull = false;
					ec = new EasyConfig(mContext);
					ec.getPrinterMACs(mHandler, 80);//调用getPrinterMACs方法扫描打印机设备
					// The sleep gives the scan two seconds to deliver RECEIVE_DATA_FROM_PRINTER or
					// NO_DATA_FROM_PRINTER before the result is checked.
					Thread.sleep(2000);
					if(!isNull){
						// 获取IP列表
						Set<String> ipSet = PrefUtils.getIpSet(mContext, null);
						PrefUtils.log("yxz","ip列表中可用ip的个数："+(ipSet == null ? 0 : ipSet.size()));
						PrefUtils.log("yxz","局域网中待配置打印机设备的个数："+devMessagesAll.size());
						// Stops early when the pool holds fewer addresses than devices found. For
						// example, 3 stored IPs for 4 printers shows the toast_find_ip message and
						// ends the run.
						if(ipSet==null||ipSet.size()<devMessagesAll.size()){
							mHandler.sendMessage(createMessage(GloableConstants.TOAST_SHOW, null));
							return;
						}
						// Each pass tries every device still in devMessagesAll and collects
						// failures in lists, which becomes devMessagesAll for the next pass.
						int count = 10;
						for (int j = 0; j < count; j++) {
							lists = new ArrayList<String>();
							int tag = 0;
							PrefUtils.log("yxz","第"+j+"次执行一键配网操作");
							for(int i = 0;i<devMessagesAll.size();i++){
								String info = devMessagesAll.get(i);
								final String mac = info.substring(info.length() - 17);
								int result = SetAllIps(mac);
								PrefUtils.log("yxz","第"+j+"次给列表"+i+"设置IP地址返回的值："+result);
								if (result == 0) {//一键配网成功
									tag++;
									String[] split = info.split("\n");
									String ipLine = split[1];
									StringBuffer buffer = new StringBuffer(mContext.getString(R.string.str_ipadress));
									final String msg = info.replace(ipLine, buffer.append(ip).toString());
									
									// The first success in a pass rebinds the list to
									// setedMessage, so the screen switches from found devices to
									// configured ones. Later successes only append and refresh.
									if (tag == 1) {
										mHandler.post(new Runnable() {
											public void run() {
												setedMessage.add(msg);
												Map<String, Object> map = new HashMap<String, Object>();
												map.put("info", defaultStr);
												map.put("msg", setedMessage);
												adapter = new ALLDevMessageAdapter(mContext, map);
												lvShowDevAll.setAdapter(adapter);
											}
										});

									}else {									
										mHandler.post(new Runnable() {
											public void run() {
												setedMessage.add(msg);
												adapter.notifyDataSetChanged();
											}
										});
									}
									// tag counts successes within this pass only. The run
									// therefore ends as soon as every device tried in this pass
									// has succeeded, for example 2 of 2 retried devices on the
									// third pass.
									if (tag == devMessagesAll.size()) {//一键设置成功
										PrefUtils.log("yxz","第"+j+"次一键配网成功，不再执行多次一键配网操作");
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
												if (dialog != null) {
													dialog.dismiss();
													dialog = null;
													Toast.makeText(mContext, R.string.set_all_success, Toast.LENGTH_LONG).show();
												}
											}
										});
										return;
										
									}
								}else{//一键配网失败
									PrefUtils.log("yxz","第"+j+"次一键配网失败，将失败的打印机设备"+i+"加入到集合中，准备执行下次操作");
									lists.add(info);
								}
							}
							// The old list is cleared on the handler's thread because the adapter
							// may still be displaying it. The failures then become the next pass's
							// input.
							final List<String> failed = devMessagesAll;
							mHandler.post(new Runnable() {
								public void run() {
									failed.clear();
									adapter.notifyDataSetChanged();
								}
							});
							devMessagesAll = lists;
							Thread.sleep(1000);
						}
						// After ten passes, lists holds the last pass's failures, and
						// devMessagesAll is the same list object. Any entries left are reported to
						// the handler.
						if (lists.size()>0) {//此处判断多次一键配网是否成功，lists的集合数大于0就代表还有失败的设备
							PrefUtils.log("yxz","lists.size()"+lists.size());
							mHandler.sendMessage(createMessage(HAS_NO_SETED_PRINTER, lists));
						}
					}else{
						PrefUtils.log("yxz", mContext.getString(R.string.toast_no_printer));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ParameterErrorException e) {
					e.printStackTrace();
				}
			}
		};
		setAll.start();
	}
	public List<String> list;
	/**
	 * 一键配网返回的值
	 * @param mac
	 * @return
	 */
	 private int SetAllIps(String mac) {
		// The pool is read again for each device, and the first address in the order given by
		// Utils.setOrder is taken. An empty or missing pool returns -5, which getData treats as a
		// failure. ip is kept in a static field so getData can write it into the device text.
		setIps = PrefUtils.getIpSet(mContext, null);
		if(setIps==null||setIps.size()==0){
			mHandler.sendMessage(createMessage(GloableConstants.TOAST_SHOW, null));
			return -5;
		}
		list = Utils.setOrder(setIps);
		ip = list.get(0);
		return ec.setPrinterIPMAC(mac, ip, gateway, netmask, 1000);
	}

	/**
	 * Created on the thread that builds the fragment, so toasts, the dialog and adapter refreshes
	 * run there. The scan thread and the SDK callbacks reach the UI only through this handler.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_EASY_CONFIG:{
				Toast.makeText(mContext, R.string.toast_aready_start, Toast.LENGTH_LONG).show();
				break;
			}
			// getData always sets flag to false, so each found device refreshes the list and shows
			// a progress dialog, creating it first if needed.
			case GloableConstants.RECEIVE_DATA_FROM_PRINTER: {// 查询到打印机设备
				String obj = (String) msg.obj;//打印机设备信息，一次只传入一个
				devMessagesAll.add(obj);
				if (flag) {
					adapter.notifyDataSetChanged();
					if (dialog != null) {//如果dialog不为空
						dialog.dismiss();//dialog隐藏
						dialog = null;
					}
				} else {
					adapter.notifyDataSetChanged();
					if (dialog == null) {//如果dialog为空
						dialog = new ProgressDialog(mContext);//创建dialog
					}
					dialog.setTitle(mContext.getString(R.string.dialog_tittle));//设置dialog的标题
					dialog.show();//显示dialog
				}

				break;
			}

			case GloableConstants.NO_DATA_FROM_PRINTER: {// 未查询到打印机
				// Tells the waiting worker thread to skip configuration once its sleep ends.
				isNull = true;
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(mContext, R.string.toast_no_printer_info, Toast.LENGTH_LONG).show();
				break;
			}

			case GloableConstants.TOAST_SHOW:{//未读取到IP地址
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(mContext, R.string.toast_find_ip, Toast.LENGTH_LONG).show();
				break;
			}
			case HAS_NO_SETED_PRINTER:
				if (dialog != null) {//如果dialog不为空
					dialog.dismiss();//dialog隐藏
					dialog = null;
				}
				// Each entry's MAC is its last 17 characters. Each MAC is followed by a blank
				// line, and the str_unsucress text comes last.
				ArrayList<String> devicesList = (ArrayList<String>) msg.obj;
				StringBuffer sb =  new StringBuffer("");
				for (int i = 0; i < devicesList.size(); i++) {
					String str = devMessagesAll.get(i);
					String mac = str.substring(str.length() - 17);
					sb.append(mac).append("\n\n");
				}
				String str = sb.append(mContext.getString(R.string.str_unsucress)).toString();
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
				
				break;
			}
		}
	};
	 /**
	   * 创建message
	   */
	  public static Message createMessage( int what, Object object ) {
	    // Message.obtain reuses a pooled Message. what selects the handler case, and obj carries
	    // the payload, or null where none is needed.
	    Message msg = Message.obtain();
	    msg.what = what;
	    msg.obj = object ;
	    return msg;
	    
	  }

}
