/*
 * Binds Receipt items to item_receipt rows with a view holder, so the views are looked up once per
 * inflated row and reused when the row is recycled.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.util.NumberUtils;

/**
 * Receipt list rows: the booking id, pickup and destination, and the total in the trip currency.
 */
public class ReceiptAdapter extends ArrayAdapter<Receipt> {
	private LayoutInflater inflater;

	public ReceiptAdapter(Context context) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
	}

	private static class ViewHolder {
		private TextView bookIdView;
		private TextView pickUpView;
		private TextView destinationView;
		private TextView totalView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_receipt, parent, false);
			holder.bookIdView = (TextView) convertView.findViewById(R.id.tvReceiptBookId);
			holder.pickUpView = (TextView) convertView.findViewById(R.id.tvReceiptPickup);
			holder.destinationView = (TextView) convertView.findViewById(R.id.tvReceiptDestination);
			holder.totalView = (TextView) convertView.findViewById(R.id.tvReceiptTotal);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Receipt receipt = getItem(position);
		// getBookId is a String, so setText shows it as text rather than treating it as a resource
		// id.
		holder.bookIdView.setText(receipt.getBookId());
		holder.pickUpView.setText(receipt.getPickup());
		holder.destinationView.setText(receipt.getDestination());
		// Visibility is set on every bind because a recycled row may have been hidden earlier.
		// Only null hides the row; an empty string leaves it visible and blank.
		holder.destinationView.setVisibility(receipt.getDestination() == null ? View.GONE : View.VISIBLE);
		// With JPY, a total of 1234.5 shows as 1235 after the symbol, because the yen has no
		// decimals and the rounding is half up.
		holder.totalView.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), receipt.getTotal()));
		return convertView;
	}
}
