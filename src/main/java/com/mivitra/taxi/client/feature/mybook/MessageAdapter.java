/*
 * Binds Message items to one of two row layouts chosen by isSender, and hands a failed message's
 * retry back to the owning MessagesActivity.
 */
package com.mivitra.taxi.client.feature.mybook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.model.book.Message;

/**
 * Chat rows: the passenger's messages on one side with their status (sending, sent, failed), the
 * driver's on the other. Tapping a failed message sends it again.
 */
public class MessageAdapter extends ArrayAdapter<Message> {
	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SENT = 1;

	private MessagesActivity activity;
	private LayoutInflater inflater;

	public MessageAdapter(MessagesActivity activity) {
		super(activity, 0);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	private static class ViewHolder {
		private TextView messageView;
		private TextView timeView;
		private TextView statusView;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep recycling within one side, so a sent row is never reused for a
		// received message or the other way round.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).isSender() ? TYPE_SENT : TYPE_RECEIVED;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message message = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The layout is chosen only on inflation; a recycled view already has the right one
			// because getItemViewType matches it.
			convertView = inflater.inflate(message.isSender() ? R.layout.item_message_sent : R.layout.item_message_received,
					parent, false);
			holder.messageView = (TextView) convertView.findViewById(R.id.tvChatMessage);
			holder.timeView = (TextView) convertView.findViewById(R.id.tvChatTime);
			// statusView is looked up in both layouts but is only set for the passenger's own
			// messages.
			holder.statusView = (TextView) convertView.findViewById(R.id.tvChatStatus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.messageView.setText(message.getMessage());
		holder.timeView.setText(message.getCreateTime());
		// A recycled row may still hold the retry listener of an earlier failed message, so the
		// listener is cleared before every bind.
		convertView.setOnClickListener(null);
		convertView.setClickable(false);
		if (message.isSender()) {
			// Status 2 is sending and 1 is sent; any other value counts as failed, and only that
			// case gets a click listener.
			switch (message.getStatus()) {
				case 2:
					holder.statusView.setText(R.string.chat_status_sending);
					break;
				case 1:
					holder.statusView.setText(R.string.chat_status_sent);
					break;
				default:
					holder.statusView.setText(R.string.chat_status_failed);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Setting the status to sending first means the redraw binds the row
							// without a listener, so a second tap cannot resend while the retry is
							// under way.
							message.setStatus(2);
							notifyDataSetChanged();
							activity.reSendMessage(message);
						}
					});
					break;
			}
		}
		return convertView;
	}
}
