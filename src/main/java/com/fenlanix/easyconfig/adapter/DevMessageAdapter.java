/*
 * Lists discovered device descriptions, one per row, and gives each row a button that opens
 * IpAddressListActivity2 so that device's IP can be set by hand. The click casts the context to
 * MainActivity and starts the screen with request code 0. The adapter must therefore be built with
 * a MainActivity context, and the result comes back through that activity's onActivityResult.
 */
package com.fenlanix.easyconfig.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenlanix.easyconfig.ui.IpAddressListActivity2;
import com.fenlanix.easyconfig.ui.MainActivity;
import com.fenlanix.easyconfig.ui.R;

import java.util.List;

public class DevMessageAdapter extends BaseAdapter {
	private List<String> devMessage;
	private Context mContext;
	private LayoutInflater inflater;
	ViewHodler holder = null;

	public  DevMessageAdapter(Context context,List<String> devMessage) {
		this.devMessage = devMessage;
		this.mContext = context;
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
		// Row views are inflated and looked up only for a fresh row. Recycled rows reuse the
		// holder kept in their tag.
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
		// Made final so the click listener below captures this row's text. The listener is
		// replaced on every bind, so a recycled button always sends the item of the row it now
		// shows.
		final String devItem = devMessage.get(position);
		holder.tvDevMessage.setText(devItem);
		holder.btnSetIp.setText(R.string.shoudongshezhi);
		holder.btnSetIp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转到IpAddressListActivity2设置ip
				Intent intent = new Intent(mContext, IpAddressListActivity2.class);
				// The full description string is passed under the "info" key, not only the MAC.
				intent.putExtra("info", devItem);
				((MainActivity)mContext).startActivityForResult(intent, 0);
				
			}
		});
		return convertView;
	}

	class ViewHodler {
		public TextView tvDevMessage;
		public Button btnSetIp;
	}
}
