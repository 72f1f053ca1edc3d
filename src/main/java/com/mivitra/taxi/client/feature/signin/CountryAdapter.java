/*
 * Supplies the list rows and drop-down rows for a list of Country items. Each row shows the
 * country's name, its code text and a flag image set as the background. Both row methods inflate
 * the same country_item layout once per row view and cache its three child views in a ViewHolder
 * stored as the view's tag. They then rebind those views from getItem on every call, so recycled
 * rows skip the findViewById lookups.
 */
package com.mivitra.taxi.client.feature.signin;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.Country;

public class CountryAdapter extends ArrayAdapter<Country> {
	private Resources resources;
	private LayoutInflater inflater;


	/**
	 * Passes 0 as the layout resource because both row methods inflate their own layout. The
	 * adapter starts empty and is filled through ArrayAdapter's add methods.
	 */
	public CountryAdapter(Context context) {
		super(context, 0);
		resources = context.getResources();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.country_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.mNameView = (TextView) convertView.findViewById(R.id.country_name);
			viewHolder.mCodeView = (TextView) convertView.findViewById(R.id.country_code);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Country country = getItem(position);
		// A null item leaves the row untouched, so a recycled view keeps showing the previous
		// country's name, code and flag.
		if (country != null) {
			viewHolder.mNameView.setText(country.getName());
			viewHolder.mCodeView.setText(country.getCountryCodeStr());
			viewHolder.mImageView.setBackgroundResource(country.getResId(resources));
		}

		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.country_item, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.mNameView = (TextView) convertView.findViewById(R.id.country_name);
			viewHolder.mCodeView = (TextView) convertView.findViewById(R.id.country_code);
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Country country = getItem(position);
		if (country != null){
			viewHolder.mNameView.setText(country.getName());
			viewHolder.mCodeView.setText(country.getCountryCodeStr());
			viewHolder.mImageView.setBackgroundResource(country.getResId(resources));
		}
		return convertView;
	}

	/**
	 * Holds the looked-up child views; any convertView handed back in is expected to carry one of
	 * these in its tag.
	 */
	private static class ViewHolder {
		public TextView mNameView;
		public TextView mCodeView;
		public ImageView mImageView;
	}
}
