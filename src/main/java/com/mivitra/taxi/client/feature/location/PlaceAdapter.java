/*
 * Fills a list with PlaceAutocomplete results, one row per item showing its description field.
 * Rows use the same layout as the saved-location rows and are reused through a holder kept in each
 * view's tag.
 */
package com.mivitra.taxi.client.feature.location;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.map.PlaceAutocomplete;

public class PlaceAdapter extends ArrayAdapter<PlaceAutocomplete> {

    private Context context;
    /**
     * The context is kept for getView, which casts it to Activity to inflate rows, so a context
     * that is not an Activity fails there. Items arrive later through addAll.
     */
    public PlaceAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.search_location_item, parent, false);
            holder.addressText = (TextView) convertView.findViewById(R.id.tvNameLocation);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        final PlaceAutocomplete item = getItem(position);
        holder.addressText.setText(item.description);
        return convertView;
    }

    private class ViewHolder {
        TextView addressText;
    }

}
