/*
 * Each row shows a card's icon, holder label, mask and default radio button. The radio button
 * calls setDefault, which updates the stored default and clears the flag on every card in this
 * adapter. It then posts the chosen card on the bus with ACTION_DEFAULT.
 */
package com.mivitra.taxi.client.feature.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.squareup.otto.Bus;

import java.util.Locale;

/**
 * The stored cards of one zone. Tapping a card's radio button makes it the default: it is stored
 * as the default and posted with ACTION_DEFAULT, so the card screen tells the server.
 */
public class CardAdapter extends ArrayAdapter<CreditCard> {
	private LayoutInflater inflater;
	private Bus bus;

	public CardAdapter(Context context, Bus bus) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
		this.bus = bus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_card, parent, false);
			holder = new ViewHolder();
			holder.cardImage = (ImageView) convertView.findViewById(R.id.imCardImage);
			holder.cardHolder = (TextView) convertView.findViewById(R.id.tvCardHolder);
			holder.cardNumber = (TextView) convertView.findViewById(R.id.tvCardNumber);
			holder.defaultRadio = (RadioButton) convertView.findViewById(R.id.cbDefault);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CreditCard card = getItem(position);
		// Lowercasing with Locale.US makes the cases match whatever case the server sends,
		// independent of the device language; a null type becomes "".
		String cardType = card.getCardType() == null ? "" : card.getCardType().toLowerCase(Locale.US);
		holder.cardImage.setImageResource(getCardResource(cardType));
		// Payment types that are not cards show a fixed string resource instead of a holder name.
		switch (cardType) {
			case "cash":
				holder.cardHolder.setText(R.string.cash);
				break;
			case "directbilling":
				holder.cardHolder.setText(R.string.direct_billing);
				break;
			case "fleetcard":
				holder.cardHolder.setText(R.string.fleet_card);
				break;
			case "prepaid":
				holder.cardHolder.setText(R.string.corp_pre_paid);
				break;
			default:
				holder.cardHolder.setText(card.getCardHolder());
				break;
		}
		// A null or empty mask hides the number row with GONE, so the row takes no space.
		if (!TextUtils.isEmpty(card.getCardMask())) {
			holder.cardNumber.setVisibility(View.VISIBLE);
			holder.cardNumber.setText(card.getCardMask());
		} else {
			holder.cardNumber.setVisibility(View.GONE);
		}
		// Every bind resets the check from the model and replaces the listener, so a recycled row
		// never keeps another card's state or click target.
		holder.defaultRadio.setChecked(card.isDefault());
		holder.defaultRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefault(card);
			}
		});
		return convertView;
	}

	private void setDefault(CreditCard card) {
		// Tapping the current default does nothing: there is no store update, no redraw and no
		// event.
		if (card.isDefault()) {
			return;
		}
		// Cross-zone cards are stored by their cross token, all others by their local token.
		if (card.isCrossZone()) {
			UserInfoDB.getInstance(getContext()).updateCreditCardDefaultCross(card.getCrossToken());
		} else {
			UserInfoDB.getInstance(getContext()).updateCreditCardDefault(card.getLocalToken());
		}
		// The flags are cleared in memory so that exactly one row shows checked after
		// notifyDataSetChanged.
		for (int i = 0; i < getCount(); i++) {
			getItem(i).setDefault(false);
		}
		card.setDefault(true);
		notifyDataSetChanged();
		// The action is set just before posting, on the same CreditCard object that stays in the
		// list.
		card.setAction(CreditCard.ACTION_DEFAULT);
		bus.post(card);
	}

	private static int getCardResource(String cardType) {
		switch (cardType) {
			case "mastercard":
				return R.drawable.bt_mastercard;
			case "american express":
				return R.drawable.bt_amex;
			case "discover":
				return R.drawable.bt_discover;
			case "jcb":
				return R.drawable.bt_jcb;
			case "cash":
				return R.drawable.ic_cash;
			case "directbilling":
				return R.drawable.ic_direct;
			case "fleetcard":
				return R.drawable.ic_fleet_card;
			case "prepaid":
				return R.drawable.ic_pre_paid;
			default:
				// Any other type, including the empty string from a null type, gets the Visa icon.
				return R.drawable.bt_visa;
		}
	}

	private static class ViewHolder {
		ImageView cardImage;
		TextView cardHolder;
		TextView cardNumber;
		RadioButton defaultRadio;
	}
}
