/*
 * Looks up the card list and the add-card view in the inflated layout and assigns both to
 * AddNewCardDialog. It routes add-card clicks to onAddCardClick through a debouncing listener, and
 * reset clears both fields.
 */
package com.mivitra.taxi.client.feature.trip.request;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxi.R;

public class AddNewCardDialog$$ViewInjector<T extends AddNewCardDialog> implements ButterKnife.Injector<T>
{
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source)
	{
		View view;
		view = finder.findRequiredView(source, R.id.lvCards, "field 'lvCards'");
		target.lvCards = finder.castView(view, R.id.lvCards, "field 'lvCards'");
		// The add-card view is stored as a plain View, so no cast is made, and the same lookup
		// also carries the click binding.
		view = finder.findRequiredView(source, R.id.tvAddNewCard, "field 'tvAddNewCard' and method 'onAddCardClick'");
		target.tvAddNewCard = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View v)
			{
				target.onAddCardClick();
			}
		});
	}

	@Override
	public void reset(T target)
	{
		target.lvCards = null;
		target.tvAddNewCard = null;
	}
}
