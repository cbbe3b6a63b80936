/*
 * Collects device messages: a tap on search disables the button, starts a fresh list and adapter,
 * and runs EasyConfig.getPrinterMACs on a worker thread with mHandler. Each
 * RECEIVE_DATA_FROM_PRINTER message appends its string to the list. NO_DATA_FROM_PRINTER shows a
 * toast. When the call returns, the button is re-enabled through the handler.
 */
package com.fenlanix.easyconfig.fragmemt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.printer.sdk.easyconfig.EasyConfig;
import com.printer.sdk.easyconfig.GloableConstants;
import com.printer.sdk.exception.ParameterErrorException;
import com.fenlanix.easyconfig.adapter.DevMessageAdapter;
import com.fenlanix.easyconfig.ui.R;

import java.util.ArrayList;
import java.util.List;

public class SetIpFragment extends Fragment{
	
	private EasyConfig ec;
	private List<String> devMessages;
	private TextView tvSearch;
	private ListView lvShowDev;
	private Context mContext;
	private DevMessageAdapter adapter;
	
	/**
	 * Runs on the main thread. It writes to whichever devMessages list and adapter the latest tap
	 * created.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage( Message msg) {
			switch (msg.what) {
			case GloableConstants.RECEIVE_DATA_FROM_PRINTER:
				// msg.obj must be a String, or the cast throws.
				devMessages.add((String)msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case GloableConstants.NO_DATA_FROM_PRINTER:
				Toast.makeText(mContext, R.string.toast_no_printer, Toast.LENGTH_SHORT).show();
				break;
			}
	
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.fragment_setip, container, false);
		lvShowDev = (ListView)view.findViewById(R.id.lv_devices);
		tvSearch = (TextView)view.findViewById(R.id.search_device);
		tvSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Disabled until the worker finishes, so a second tap cannot replace devMessages
				// while results are still arriving.
				tvSearch.setEnabled(false);
				devMessages = new ArrayList<String>();
				// The worker starts before the adapter exists. Handler messages run on the main
				// thread only after this click returns, so adapter is already set when
				// handleMessage uses it.
				getData();
				adapter = new DevMessageAdapter(mContext, devMessages);
				lvShowDev.setAdapter(adapter);
			}
		});
		
		return view;
	}
	
	/**
	 * 获取设备mac地址
	 */
	private void getData() {
		new Thread(){
			public void run() {
				// A new EasyConfig is created on each search.
				ec = new EasyConfig(mContext);
				try {
					ec.getPrinterMACs(mHandler, 100);
				} catch (ParameterErrorException e) {
					e.printStackTrace();
				}
				// Posted after getPrinterMACs returns or throws ParameterErrorException, so the
				// button comes back in either case. The view is touched on the main thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						tvSearch.setEnabled(true);
					}
				});
			}
		}.start();
	}

}
