/*
 * Feeds the drawer list: it inflates item_menu rows, reuses them through a ViewHolder kept in the
 * view's tag, and binds each MenuItem's icon and title. For the inbox entry it reads the unread
 * count from RVSSettingDB on every bind, so notifyDataSetChanged also refreshes the badge.
 */
package com.mivitra.taxi.client.core.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.RVSSettingDB;

/**
 * The drawer entries. The inbox entry (id 6) shows the unread count when there is one.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {
	private static final int INBOX_ID = 6;
	private LayoutInflater inflater;

	public MenuAdapter(Context context) {
		// Passes resource 0 because getView inflates item_menu itself.
		super(context, 0);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The position of the entry with this id, or -1.
	 */
	public int getPositionById(int id) {
		// A linear scan by id; if two entries share an id, the first one wins.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder, so the findViewById lookups run only when
		// a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_menu, parent, false);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.imvMenuIcon);
			holder.title = convertView.findViewById(R.id.tvMenuTitle);
			holder.count = convertView.findViewById(R.id.tvMenuCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MenuItem item = getItem(position);
		holder.icon.setImageResource(item.getIconRes());
		// A text title takes precedence over the resource title.
		if (item.getTitle() != null) {
			holder.title.setText(item.getTitle());
		} else {
			holder.title.setText(item.getTitleRes());
		}
		int count = item.getId() == INBOX_ID ? RVSSettingDB.getInstance(getContext()).getInboxNumber() : 0;
		// Recycled rows are also set to GONE, so a row reused for another entry never keeps an old
		// count.
		if (count > 0) {
			holder.count.setText(String.valueOf(count));
			holder.count.setVisibility(View.VISIBLE);
		} else {
			holder.count.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView count;
	}
}
