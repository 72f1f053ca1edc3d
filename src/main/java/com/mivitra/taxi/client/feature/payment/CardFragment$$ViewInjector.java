/*
 * Butter Knife injector that binds CardFragment's card list and add-card button from an inflated
 * view. It also routes clicks on the button to onAddCardClick through a debouncing listener, and
 * reset sets both fields back to null. Both views are looked up as required, so a layout without
 * either id makes inject fail instead of leaving a field null.
 */
package com.mivitra.taxi.client.feature.payment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class CardFragment$$ViewInjector<T extends CardFragment> implements ButterKnife.Injector<T> {
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.lvCard, "field 'mListViewCard'");
		target.mListViewCard = finder.castView(view, R.id.lvCard, "field 'mListViewCard'");
		view = finder.findRequiredView(source, R.id.btn_add_personal_card, "field 'btnAddPersonalCard' and method 'onAddCardClick'");
		target.btnAddPersonalCard = finder.castView(view, R.id.btn_add_personal_card, "field 'btnAddPersonalCard'");
		// At this point view still holds the button found just above, not the list.
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(
					android.view.View clickedView
				) {
					target.onAddCardClick();
				}
			});
	}

	@Override public void reset(T target) {
		target.mListViewCard = null;
		target.btnAddPersonalCard = null;
	}
}
