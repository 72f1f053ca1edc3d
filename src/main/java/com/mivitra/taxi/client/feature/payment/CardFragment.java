/*
 * Shows the stored payment cards for one zone, home or cross-zone as set by the crossZone
 * argument, and lets the user add, edit, or multi-select and delete them. loadCards fills the list
 * from the local UserInfoDB. Card events on the bus reach settingCreditCard, and server replies
 * arrive in onSocketResponse. Deleting takes several steps: onItemCheckedStateChanged fills
 * selectedCards, the delete action sends one request for all of them, and handleDeleteResponse
 * removes them locally on success. selectedCards is shared across these steps and reset when a new
 * action mode starts or after a successful delete.
 */
package com.mivitra.taxi.client.feature.payment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.fleet.PaymentMethod;
import com.mivitra.taxi.client.core.model.user.CreditCard;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardFragment extends PsgFragment implements AbsListView.MultiChoiceModeListener {
	public static final String CROSS_ZONE = "crossZone";
	public static final String PUBLIC_KEY = "publicKey";
	public static final String CARD = "card";
	@Inject
	ActionBar actionBar;
	@InjectView(R.id.lvCard)
	ListView mListViewCard;
	@InjectView(R.id.btn_add_personal_card)
	Button btnAddPersonalCard;
	/**
	 * Checked rows keyed by list position; null until the first check in an action mode.
	 */
	private SparseArray<CreditCard> selectedCards;
	private boolean crossZone;
	private String publicKey;
	/**
	 * onViewCreated reads these arguments back; publicKey may be null and is passed unchanged to
	 * the edit screen.
	 */
	public static CardFragment newInstance(boolean crossZone, String publicKey) {
		Bundle args = new Bundle();
		args.putBoolean(CROSS_ZONE, crossZone);
		args.putString(PUBLIC_KEY, publicKey);
		CardFragment fragment = new CardFragment();
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getArguments() != null) {
			crossZone = getArguments().getBoolean(CROSS_ZONE);
			publicKey = getArguments().getString(PUBLIC_KEY);
		}
		// Saved state is read after the arguments and overrides them, so on recreation the values
		// from onSaveInstanceState win.
		if (savedInstanceState != null) {
			crossZone = savedInstanceState.getBoolean(CROSS_ZONE);
			publicKey = savedInstanceState.getString(PUBLIC_KEY);
		}
		setHasOptionsMenu(true);
		CardAdapter cardAdapter = new CardAdapter(getActivity(), bus);
		mListViewCard.setAdapter(cardAdapter);
		// Modal multiple choice makes a long press open the action mode that the
		// MultiChoiceModeListener methods below handle.
		mListViewCard.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListViewCard.setMultiChoiceModeListener(this);
		// A tap outside the action mode opens a stored card (not cash or the other methods) for editing.
		mListViewCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CreditCard card = (CreditCard) parent.getItemAtPosition(position);
				if (card.getType() == CreditCard.PERSONAL) {
					startActivity(CardEditActivity.getIntent(getActivity(), crossZone, publicKey).putExtra(CARD, card));
				}
			}
		});
		loadCards();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CROSS_ZONE, crossZone);
		outState.putString(PUBLIC_KEY, publicKey);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected int getLayoutId() {
		return R.layout.card_activity;
	}
	@Subscribe
	public void settingCreditCard(CreditCard card) {
		// Each zone page gets every card event, so it ignores cards that belong to the other zone.
		if (crossZone == card.isCrossZone()) {
			CardAdapter cardAdapter = (CardAdapter) mListViewCard.getAdapter();
			if (cardAdapter != null) {
				// Action 0 always appends. Action 1 reloads the stored cards, which hold the edit.
				// Action 3 appends only into an empty list, then asks the server to make the card
				// the default. Any other action only refreshes the list.
				switch (card.getAction()) {
					case CreditCard.ACTION_ADD:
						cardAdapter.add(card);
						break;
					case CreditCard.ACTION_UPDATE:
						cardAdapter.clear();
						loadCards();
						break;
					case CreditCard.ACTION_DEFAULT:
						if (cardAdapter.isEmpty()) {
							cardAdapter.add(card);
						}
						setDefaultCard(card.getId());
						break;
				}
				cardAdapter.notifyDataSetChanged();
			}
		}
	}

	private void setDefaultCard (String cardId) {
		// A null or empty id sends no request.
		if (!TextUtils.isEmpty(cardId)) {
			JSONObject object = new JSONObject();
			try {
				object.put("cardId", cardId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestEvent event = new RequestEvent(object, "setCardDefault", this);
			event.setMode(2);
			sendRequest(event);
		}
	}
	private void loadCards () {
		// load local card
		final List<CreditCard> cards = UserInfoDB.getInstance(getActivity()).getCreditCards(crossZone);
		// A null or empty result leaves the adapter as it is; callers that reload clear it first,
		// because addAll appends.
		if (null != cards && !cards.isEmpty()) {
			CardAdapter	cardAdapter = (CardAdapter) mListViewCard.getAdapter();
			cardAdapter.addAll(cards);
			cardAdapter.notifyDataSetChanged();
		}
		// The button is shown only when the fleet requires a card for booking or on the cross-zone
		// page; this method only ever makes it visible.
		if (getActivity() != null && (FleetInfoDB.getInstance(getActivity()).isRequireCreditCardBooking() || crossZone)) {
			btnAddPersonalCard.setVisibility(View.VISIBLE);
		}
	}
	@OnClick(R.id.btn_add_personal_card)
	void onAddCardClick() {
		startActivity(CardEditActivity.getIntent(getActivity(), crossZone, publicKey));
	}
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.action_delete, menu);
		// Each action mode starts with nothing selected, also after one closed without deleting.
		selectedCards = null;
		// The action bar stays hidden while the delete bar is open; onDestroyActionMode shows it
		// again.
		actionBar.hide();
		return true;
	}
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu inflated in onCreateActionMode needs no update.
		return false;
	}
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.actionDelete:
				deleteSelectedCards();
				// Finishing the mode does not clear selectedCards, so handleDeleteResponse can
				// still read them when the reply arrives.
				mode.finish();
				handled = true;
				break;
		}
		return handled;
	}
	private void deleteSelectedCards () {
		// No request is sent when no row is checked.
		if (selectedCards != null && selectedCards.size() != 0) {
			PaymentMethod paymentMethod = FleetInfoDB.getInstance(getActivity()).getPaymentMethods("credit");
			// The fixed gateway is used only when the fleet has no stored "credit" payment method.
			String gateway = "Braintree"; //default

			if (paymentMethod != null)
				gateway = paymentMethod.getGateway();

			JSONArray listCard = new JSONArray();
			// Builds one JSON entry per checked card, each with the shared gateway plus the card's
			// local and cross tokens; if an entry fails to build, it is skipped and the others are
			// still sent.
			for (int i = 0; i < selectedCards.size(); i++) {
				CreditCard creditCard = selectedCards.valueAt(i);
				JSONObject card = new JSONObject();
				try {
					card.put("gateway", gateway);
					card.put("localToken", creditCard.getLocalToken());
					card.put("crossToken", creditCard.getCrossToken());
					listCard.put(card);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// handleDeleteResponse closes this progress display when the reply comes in.
			Messages.showProgress(getActivity());
			JSONObject object = ServiceUtils.getJSONDeleteCard(listCard);
			RequestEvent event = new RequestEvent(object, "deleteListCreditToken", this);
			sendRequest(event);
		}
	}
	@Override
	public void onSocketResponse(String eventName, @Nullable Object args) {
		// Replies to setCardDefault reach the default branch and are ignored.
		switch (eventName) {
			case "getListCard":
				handleCardList((JSONObject) args);
				break;
			case "deleteListCreditToken":
				handleDeleteResponse((JSONObject) args);
				break;
			default:
				break;
		}
	}
	private void handleCardList(JSONObject obj) {
		try {
			// Any code other than "1" is ignored and the list stays unchanged.
			if (obj.getString("code").equals("1")) {
				Gson gson = new Gson();
				List<CreditCard> listCards = gson.fromJson(obj.getString("data"),
					new TypeToken<List<CreditCard>>() {
					}.getType());
				List<PaymentMethod> listPayments = gson.fromJson(obj.getString("paymentClearanceHouses"),
					new TypeToken<List<PaymentMethod>>() {
					}.getType());
				// Saves the server cards and payment methods locally. A non-empty result is sent
				// to the server as the id of the default card.
				String cardDefault = UserInfoDB.getInstance(getActivity()).addCreditCards(listCards, listPayments);
				if (!TextUtils.isEmpty(cardDefault)) {
					setDefaultCard(cardDefault);
				}
				// loadCards touches views, so it goes through postToUi. It appends, so the list is
				// cleared first, as for an edited card.
				postToUi(new Runnable() {
					@Override
					public void run() {
						((CardAdapter) mListViewCard.getAdapter()).clear();
						loadCards();
					}
				});

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void handleDeleteResponse (JSONObject obj) {
		try {
			// The progress display closes for every reply. Only returnCode 200 removes cards; any
			// other code shows a connection error and keeps the selection.
			Messages.closeMessage();
			switch (obj.getInt("returnCode")) {
				case 200:
					postToUi(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < selectedCards.size(); i++) {
								CardAdapter	cardAdapter = (CardAdapter) mListViewCard.getAdapter();
								CreditCard creditCard = selectedCards.valueAt(i);
								cardAdapter.remove(creditCard);
								cardAdapter.notifyDataSetChanged();
								// If a deleted card was the default and cards remain, the first
								// remaining row becomes the default both locally and on the
								// server. For example, deleting default A from [A, B] leaves [B],
								// passes B's local token to deleteCreditCard, marks B default and
								// sends setCardDefault for B.
								if (!cardAdapter.isEmpty() && creditCard.isDefault()) {
									UserInfoDB.getInstance(getActivity()).deleteCreditCard(creditCard, cardAdapter.getItem(0).getLocalToken());
									cardAdapter.getItem(0).setDefault(true);
									setDefaultCard(cardAdapter.getItem(0).getId());
								} else {
									UserInfoDB.getInstance(getActivity()).deleteCreditCard(creditCard, null);
								}
								// The ACTION_DELETE action tells other bus subscribers that this
								// card was removed.
								creditCard.setAction(CreditCard.ACTION_DELETE);
								bus.post(creditCard);
							}
							selectedCards = null;
						}
					});
					break;
				default:
					Messages.showToast(getActivity(), R.string.error_connection, false);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionBar.show();
	}
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
										  long id, boolean checked) {
		if (selectedCards == null) {
			selectedCards = new SparseArray<>();
		}
		CreditCard item = (CreditCard) mListViewCard.getAdapter().getItem(position);
		if (checked) {
			// Because entries are keyed by position, checking and then unchecking the same row
			// leaves no entry for it.
			selectedCards.put(position, item);
		} else {
			selectedCards.remove(position);
		}
	}
}
