/*
 * Feeds a ListView from a map: the "msg" entry gives one text line per row, and the "info" entry
 * gives every row's button the same label, with no click handler set here. The list is kept by
 * reference rather than copied, so a caller that adds to it and then calls notifyDataSetChanged
 * sees the new rows.
 */
package com.fenlanix.easyconfig.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenlanix.easyconfig.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ALLDevMessageAdapter extends BaseAdapter {
	private List<String> devMessage;
	private LayoutInflater inflater;
	ViewHodler holder = null;
	private String info;

	public  ALLDevMessageAdapter(Context context,Map<String, Object> map) {
		// The cast needs "msg" to be present and to hold an ArrayList of strings, because getCount
		// and getView read it without a null check.
		this.devMessage = (ArrayList<String>) map.get("msg");
		this.info = (String) map.get("info");
		inflater = LayoutInflater.from(context);
	}

	
	@Override
	public int getCount() {
		return devMessage.size();
	}

	@Override
	public Object getItem(int position) {
		return devMessage.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed in. The holder stored as the
		// view's tag lets recycled rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHodler();
			
			convertView = inflater.inflate(R.layout.activity_devicelist_item,
					null);
			holder.tvDevMessage = (TextView) convertView
					.findViewById(R.id.tv_dev_message);
			holder.btnSetIp = (Button) convertView
					.findViewById(R.id.btn_set_ip_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHodler) convertView.getTag();
		}
		final String devItem = devMessage.get(position);
		holder.tvDevMessage.setText(devItem);
		holder.btnSetIp.setText(info);
		return convertView;
	}
	class ViewHodler {
		public TextView tvDevMessage;
		public Button btnSetIp;
	}

}
