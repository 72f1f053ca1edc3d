/*
 * Builds a card picker dialog for the booking fragment. It lists the saved cards for the normal or
 * cross mode and preselects the stored default card. On confirm, it hands the chosen card to the
 * fragment, saves it as the default and sends its id through the fragment. An add-card link, shown
 * only when the fleet requires a card for booking, opens the card editor and closes the dialog.
 * show() must run before that link is used, because it keeps the dialog the link cancels.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.mivitra.taxi.client.feature.payment.CardEditActivity;
import com.mivitra.taxi.client.feature.trip.NewBookFragment;
import com.mivitra.taxi.client.feature.trip.SelectionCardAdapter;

import java.util.List;

public class AddNewCardDialog extends AlertDialog.Builder
{
	@InjectView(R.id.lvCards)
	ListView lvCards;
	@InjectView(R.id.tvAddNewCard)
	View tvAddNewCard;

	/**
	 * Assigned only in show(); onAddCardClick cancels it, so the link needs show() to have run
	 * first.
	 */
	private AlertDialog dialog;
	private boolean isCross;
	private String publicKey;
	private Context context;

	public AddNewCardDialog(final NewBookFragment fragment, final boolean isCross, String publicKey)
	{
		super(fragment.getActivity(), R.style.AppCompat_AlertDialog);

		View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_card_management, null, false);

		// Injection must come first, because the adapter, listener and visibility steps below use
		// lvCards and tvAddNewCard.
		ButterKnife.inject(this, view);
		setView(view);
		this.isCross = isCross;
		this.publicKey = publicKey;
		context = fragment.getContext();

		final List<CreditCard> creditCards = UserInfoDB.getInstance(fragment.getActivity()).getCreditCards(isCross);
		final SelectionCardAdapter adapter = new SelectionCardAdapter(fragment.getActivity());
		CreditCard creditCardDefault = UserInfoDB.getInstance(fragment.getActivity()).getCreditCardDefault(isCross);
		int selectedIndex = 0;
		if (creditCardDefault != null)
		{
			// indexOf gives -1 when the default card is not in the list, and that -1 reaches the
			// adapter unchanged; with no default card, index 0 starts selected.
			selectedIndex = creditCards.indexOf(creditCardDefault);
		}
		// A zone with no card gives a null list; the dialog still opens so a card can be added.
		if (creditCards != null)
		{
			adapter.addAll(creditCards);
		}
		adapter.setSelectedIndex(selectedIndex);
		lvCards.setAdapter(adapter);

		lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only moves the adapter's selection; nothing is saved until the positive
				// button is pressed.
				adapter.setSelectedIndex(position);
			}
		});

		setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// With no cards there is nothing to choose, so the handler returns and the dialog
				// closes with no change.
				if (adapter.isEmpty())
				{
					return;
				}
				CreditCard item = adapter.getItem();
				fragment.setSelectedCard(item);
				// Normal cards are saved as the default by their local token and cross cards by
				// their cross token. In both cases the card id is then sent through the fragment.
				if(!isCross)
				{
					UserInfoDB.getInstance(fragment.getActivity()).updateCreditCardDefault(item.getLocalToken());
				}else
				{
					UserInfoDB.getInstance(fragment.getActivity()).updateCreditCardDefaultCross(item.getCrossToken());
				}
				fragment.callSocketSetDefaultCard(item.getId());
			}
		});

		setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		// The add-card link stays visible only when the fleet requires a credit card for booking.
		if (!FleetInfoDB.getInstance(context).isRequireCreditCardBooking())
		{
			tvAddNewCard.setVisibility(View.GONE);
		}
	}

	@Override
	public AlertDialog show()
	{
		dialog = super.show();
		if (dialog.getWindow() != null)
		{
			// allow the soft keyboard inside the dialog
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		return dialog;
	}

	@OnClick(R.id.tvAddNewCard)
	void onAddCardClick()
	{
		// The card editor opens with the same isCross and the Stripe public key, and then the
		// picker closes.
		context.startActivity(CardEditActivity.getIntent(context, isCross, publicKey));
		dialog.cancel();
	}
}
