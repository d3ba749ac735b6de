package com.valbebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.valbebex.bean.MutualBean;
import com.valbebex.uvdi.R;
import com.valbebex.uvdi.utils.AppController;

import java.util.ArrayList;

/**
 * A check box per bean for the add dialogs. A row is checked when its id is already added or newly
 * picked. Checking adds the id to the new picks; unchecking an added id moves it to the unselected
 * list, so that Done can send the added ids with the new picks and Cancel can put the unselected
 * ones back.
 */
public class DeviceAddUserListAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<MutualBean> beanList;

	public DeviceAddUserListAdapter(Context context, ArrayList<MutualBean> beanList) {
		this.mContext = context;
		this.beanList = beanList;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_add, parent, false);
		}
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.add_check);
		final String id = beanList.get(position).getId();
		checkBox.setText(beanList.get(position).getName());
		// The checked state comes from the shared lists, not the view, so a recycled row shows its
		// own state.
		checkBox.setChecked(isChecked(id));
		// Set on every bind, so that a recycled row reports its current id.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click has already toggled the box, so isChecked is the new state.
				setChecked(id, checkBox.isChecked());
			}
		});
		return convertView;
	}

	public void selectAll() {
		for (MutualBean bean : beanList) {
			setChecked(bean.getId(), true);
		}
		// Redraws the visible boxes from the lists.
		notifyDataSetChanged();
	}

	public void deselectAll() {
		for (MutualBean bean : beanList) {
			setChecked(bean.getId(), false);
		}
		notifyDataSetChanged();
	}

	private boolean isChecked(String id) {
		return AppController._objAddedItemList.contains(id)
				|| AppController._objNewSelectedItemList.contains(id);
	}

	private void setChecked(String id, boolean checked) {
		if (checked) {
			// Keeps an id from entering the new picks twice, or while it is already added.
			if (!isChecked(id)) {
				AppController._objNewSelectedItemList.add(id);
			}
		} else if (AppController._objAddedItemList.remove(id)) {
			AppController._objUnselectedItemList.add(id);
		} else {
			AppController._objNewSelectedItemList.remove(id);
		}
	}
}
