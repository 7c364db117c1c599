/*
 * List adapter for the black-list screen: each row shows a name and number, and its delete icon
 * removes that entry from the stored list and then from the adapter.
 */
package com.belvaren.recordercall.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvaren.recordercall.R;

public class BlackListAdapter extends ArrayAdapter<BlackList> {

	public BlackListAdapter(Context context) {
		super(context, R.layout.black_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.black_list_item, parent, false);
		}
		final BlackList blackList = getItem(position);
		((TextView) convertView.findViewById(R.id.tvBlName)).setText(blackList.name);
		((TextView) convertView.findViewById(R.id.tvBlNumber)).setText(blackList.number);
		// The listener is set again on every call because rows are reused; it captures this row's
		// entry, so a recycled view never deletes the one it showed before.
		convertView.findViewById(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// removeFromBlackList drops only the first equal number from the stored list.
				Utils.removeFromBlackList(getContext(), blackList);
				remove(blackList);
			}
		});
		return convertView;
	}
}
