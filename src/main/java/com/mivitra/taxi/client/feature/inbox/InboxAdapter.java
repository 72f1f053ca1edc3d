/*
 * Lists inbox messages and lets them be filtered by subject text. Rows come from items, which
 * starts as the list passed in and is replaced by each filter result. The first filter copies
 * items into originalItems; from then on insert, remove, addAll and clear change both lists under
 * lock, so the full set survives later filters. getItem, getPosition and getCount all read items,
 * so they reflect the current filter.
 */
package com.mivitra.taxi.client.feature.inbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.Inbox;
import com.mivitra.taxi.client.core.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class InboxAdapter extends ArrayAdapter<Inbox> {

    /**
     * Stays null until the first filter runs. After that it holds the unfiltered list, and insert,
     * remove, addAll and clear keep it in step.
     */
    private ArrayList<Inbox> originalItems;
    private int layoutResId;
    /**
     * The rows currently shown. Once a filter publishes, this is a fresh list and no longer the
     * one given to the constructor.
     */
    private List<Inbox> items;
    private Context context;
    /**
     * Guards items and originalItems, because performFiltering runs on a background thread while
     * the mutators run on the caller's thread.
     */
    private final Object lock = new Object();

    InboxAdapter(Context context, int layoutResId, List<Inbox> items) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
            viewHolder.subject = (TextView) convertView.findViewById(R.id.tvSubject);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tvTimeInbox);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icRead);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its ViewHolder in its tag, so its child views need no
            // new lookup.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Inbox item = getItem(position);
        if (item != null) {
            viewHolder.subject.setText(item.getSubject());
            // Both branches set the typeface and the icon, so a recycled row never keeps the read
            // state of the message it showed before.
            if (!item.isRead()) {
                viewHolder.subject.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                viewHolder.icon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subject.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                viewHolder.icon.setVisibility(View.INVISIBLE);
            }

            String timer = DateUtils.formatDateInBox(item.getCreatedDate(), context);
            viewHolder.time.setText(timer);
        }
        return convertView;
    }

    private class ViewHolder{
        TextView subject;
        TextView time;
        ImageView icon;
    }

    @Override
    public Inbox getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getPosition(Inbox item) {
        return items.indexOf(item);
    }

    /** Every row the adapter holds, whatever the filter shows. */
    List<Inbox> getAllItems() {
        return originalItems != null ? originalItems : items;
    }

    @Override
    public void addAll(@NonNull Collection<? extends Inbox> collection) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.addAll(collection);
            }
            items.addAll(collection);
        }
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void insert(Inbox object, int index) {
        // The mutators edit the lists directly instead of calling the ArrayAdapter versions, and
        // they notify only after the lock is released.
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(index, object);
            }
            items.add(index, object);
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Inbox object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.remove(object);
            }
            items.remove(object);
        }
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public Filter getFilter() {
        // Each call returns a new filter object, but all of them share items and originalItems
        // through the adapter.
        return new ArraysFilter();
    }

    private class ArraysFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken once, on the first filter, from whatever items holds at that
            // moment; every later filter starts from it.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // An empty or null constraint publishes a copy of the full list, not the snapshot
            // itself. items and originalItems therefore stay separate objects, and a mutator that
            // changes both never changes one list twice.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Inbox> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is case-insensitive and can occur anywhere in the subject: the
                // constraint "pay" keeps "Payment due" and "Re: pay slip" but not "Receipt".
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<Inbox> values;
                synchronized (lock) {
                    values = new ArrayList<>(originalItems);
                }

                final int count = values.size();
                final ArrayList<Inbox> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final Inbox value = values.get(i);
                    final String valueText = value.getSubject().toLowerCase();

                    // A row with an empty subject never matches a non-empty constraint.
                    if (TextUtils.isEmpty(valueText))
                        continue;
                    if (valueText.contains(prefixString))
                        newValues.add(value);
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Runs on the UI thread and swaps items as a whole, so getCount and getItem switch to the
         * filtered rows at the next redraw.
         */
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            //noinspection unchecked
            items = (ArrayList<Inbox>) results.values;
            notifyDataSetChanged();
        }
    }
}
