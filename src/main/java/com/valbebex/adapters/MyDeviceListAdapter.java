package com.valbebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.DeviceDetails;
import com.valbebex.uvdi.DeviceListsForAdmin;
import com.valbebex.uvdi.R;
import com.valbebex.uvdi.UserDetail;

import java.util.ArrayList;

/**
 * A row per bean with its name. In mode 1 the row also has a delete control that hands the row's
 * position to deleteUser of the screen that owns the list; mode 0 has none.
 */
public class MyDeviceListAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<MutualBean> beanList;
	/**
	 * 1 shows the delete control; any other value hides it.
	 */
	private final int mode;

	public MyDeviceListAdapter(Context context, ArrayList<MutualBean> beanList, int mode) {
		this.mContext = context;
		this.beanList = beanList;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		return beanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_device, parent, false);
		}
		((TextView) convertView.findViewById(R.id.mutual_name)).setText(beanList.get(position).getName());
		View deleteButton = convertView.findViewById(R.id.delete_button);
		// The button and its label go together.
		((View) deleteButton.getParent()).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		// Replaced on every bind so that the click hands over this row's position.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only these three screens take the call. In any other context a click does
				// nothing.
				if (mContext instanceof DeviceDetails) {
					((DeviceDetails) mContext).deleteUser(position);
				} else if (mContext instanceof UserDetail) {
					((UserDetail) mContext).deleteUser(position);
				} else if (mContext instanceof DeviceListsForAdmin) {
					((DeviceListsForAdmin) mContext).deleteUser(position);
				}
			}
		});
		return convertView;
	}
}
