/*
 * Card-manager screen that asks the server for the card list, stores the reply, and only then
 * builds one or two card pages. onViewCreated hides the tabs and sends getListCard, and
 * onSocketResponse passes the reply to handleCardList. handleCardList saves cards and payment
 * methods locally, reads crossZone and publicKey, and posts setupViewPager to the UI thread. The
 * pager adapter reads those two fields, so they must be set before setupViewPager runs.
 */
package com.mivitra.taxi.client.feature.payment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.fleet.PaymentMethod;
import com.mivitra.taxi.client.core.model.user.CreditCard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardManagerFragment extends PsgFragment {
	@InjectView(R.id.pagerTabStrip)
	TabLayout mPagerTabStrip;
	@InjectView(R.id.pager)
	ViewPager mViewPager;
	private boolean crossZone;
	private String publicKey;
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The tabs stay hidden until setupViewPager finds more than one page.
		mPagerTabStrip.setVisibility(View.GONE);
		setActionBarTitle(R.string.menu_card_manager);
		loadCards();
	}
	private void loadCards() {
		RequestEvent event = new RequestEvent("getListCard", this);
		event.setMode(2);
		sendRequest(event);
	}
	private void setupViewPager() {
		CardFragmentPagerAdapter pagerAdapter =
			new CardFragmentPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		mPagerTabStrip.setupWithViewPager(mViewPager);
		mPagerTabStrip.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		// With crossZone false there is one page and the strip stays hidden; with true there are
		// two, home cards at position 0 and cross-zone cards at position 1.
		if (pagerAdapter.getCount() >= 2) {
			mPagerTabStrip.setVisibility(View.VISIBLE);
		}
		// Together with the tab listener above, this keeps the selected tab and the swiped page in
		// step in both directions.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mPagerTabStrip));
		mViewPager.setCurrentItem(0);
	}
	@Override
	protected int getLayoutId() {
		return R.layout.pager_view;
	}
	@Override
	public void onSocketResponse(String eventName, @Nullable Object args) {
		switch (eventName) {
			case "getListCard":
				handleCardList((JSONObject) args);
				break;
			default:
				break;
		}
	}
	private void handleCardList(JSONObject obj) {
		try {
			if (obj.getString("code").equals("1")) {
				Gson gson = new Gson();
				List<CreditCard> listCards = gson.fromJson(obj.getString("data"),
					new TypeToken<List<CreditCard>>() {
					}.getType());
				List<PaymentMethod> listPayments = gson.fromJson(obj.getString("paymentClearanceHouses"),
					new TypeToken<List<PaymentMethod>>() {
					}.getType());
				// A missing isCrossZone key counts as false, which gives a single page.
				crossZone = obj.has("isCrossZone") && obj.getBoolean("isCrossZone");
				if (obj.has("stripe")) {
					JSONObject stripe = obj.getJSONObject("stripe");
					// publicKey keeps its earlier value when the reply has no such object, and
					// becomes null when the object has no publicKey.
					publicKey = stripe.has("publicKey") ? stripe.getString("publicKey") : null;
				}
				// A non-empty result is sent to the server as the default card id; an empty one
				// sends nothing.
				String cardDefault = UserInfoDB.getInstance(getActivity()).addCreditCards(listCards, listPayments);
				if (!TextUtils.isEmpty(cardDefault)) {
					setDefaultCard(cardDefault);
				}
				postToUi(new Runnable() {
					@Override
					public void run() {
						setupViewPager();
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void setDefaultCard (String cardId) {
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


	private class CardFragmentPagerAdapter extends FragmentPagerAdapter {
		CardFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Position 1 is the cross-zone page; both pages get the same publicKey.
			return CardFragment.newInstance(position == 1, publicKey);
		}
		@Override
		public int getCount() {
			// setupViewPager runs only after handleCardList has set crossZone, so the count
			// matches the reply.
			return crossZone ? 2 : 1;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (position) {
				case 0:
					title = getString(R.string.card_home);
					break;
				case 1:
					title = getString(R.string.affiliation);
					break;
				default:
					title = getString(R.string.card_home);
					break;
			}
			return title;
		}
	}
}
