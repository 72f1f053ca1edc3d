/*
 * Builds and shows alert dialogs and toasts over an Activity. Each dialog starts from getBuilder,
 * usually shows its text in the dialog_custom layout, cannot be cancelled by the user, and has
 * buttons that cancel the dialog before calling the given Listener. showDialog then runs on the UI
 * thread, closes the dialog tracked in the static currentDialog and stores the new one there. At
 * most one dialog from this class is tracked at a time, and closeMessage can dismiss it from
 * anywhere; toasts and showProgress also call closeMessage first.
 */
package com.mivitra.taxi.client.core.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivitra.taxi.R;
import com.mivitra.taxi.library.util.Log;

public class Messages {

	/**
	 * The last dialog shown through showDialog; it is set on the UI thread and cleared by
	 * closeMessage once cancelled.
	 */
	private static AlertDialog currentDialog;

	/**
	 * Listener, to notify who call it
	 */
	public interface Listener {
		/**
		 * Called from a button's click handler after the dialog has been cancelled.
		 */
		void onClick();
	}

	/**
	 * Shows a string resource with a single OK button. Because the dialog cannot be cancelled, OK
	 * is the user's only way out and always calls listener, unless closeMessage or a newer dialog
	 * closes it first, in which case listener is never called.
	 */
	public static void showMessage(final Activity activity, int resourceMessage, Listener listener) {

		AlertDialog.Builder builder = getBuilder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView message = v.findViewById(R.id.tv_content_mess);
		message.setText(resourceMessage);
		builder.setView(v);

		builder.setCancelable(false)
		.setPositiveButton(R.string.ok, (dialog, id) -> {
			// The dialog is cancelled before listener runs, so a listener that opens another
			// message does not find this one still showing.
			dialog.cancel();
			listener.onClick();
		});

		showDialog(activity, builder);
	}

	/**
	 * Same as the resource version but takes plain text.
	 */
	public static void showMessage(final Activity activity, String text, Listener listener) {

		AlertDialog.Builder builder = getBuilder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView message = v.findViewById(R.id.tv_content_mess);
		message.setText(text);
		builder.setView(v);

		builder.setCancelable(false)
		.setPositiveButton(R.string.ok, (dialog, id) -> {
			dialog.cancel();
			listener.onClick();
		});
		showDialog(activity, builder);
	}

	/**
	 * Does nothing for a null or finishing activity. On the UI thread it builds a centred toast
	 * from transient_notification, closes any tracked dialog, and logs any exception instead of
	 * throwing it.
	 */
	public static void showToast(final Activity activity, int message, boolean longToast) {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = new Toast(activity);
						toast.setView(activity.getLayoutInflater().inflate(R.layout.transient_notification, null, false));
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setDuration(longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
						toast.setText(message);
						closeMessage();
						toast.show();
					} catch (Exception e) {
						Log.e("Message", "show dialog error :" + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * String version of the resource toast above, with the same guards and dialog closing.
	 */
	public static void showToast(final Activity activity, String message, boolean longToast) {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = new Toast(activity);
						toast.setView(activity.getLayoutInflater().inflate(R.layout.transient_notification, null, false));
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setDuration(longToast ?Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
						toast.setText(message);
						closeMessage();
						toast.show();
					} catch (Exception e) {
						Log.e("Message", "show dialog error :" + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Plain acknowledgement: OK only closes the dialog and there is no callback.
	 */
	public static void showMessage(Activity activity, int message) {

		AlertDialog.Builder builder = getBuilder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tv = v.findViewById(R.id.tv_content_mess);
		tv.setText(message);
		builder.setView(v);

		builder.setCancelable(false)
		.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * The caller supplies the whole content view; only an OK button is added.
	 */
	public static void showMessage(Activity activity, View customLayout) {
		AlertDialog.Builder builder = getBuilder(activity);

		builder.setCancelable(false).setView(customLayout)
		.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * Uses the builder's own message text instead of dialog_custom, so the theme's message styling
	 * applies.
	 */
	public static void showMessage(Activity activity, String message) {
		AlertDialog.Builder builder = getBuilder(activity);

		builder.setCancelable(false).setMessage(message)
		.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * Yes calls listener after closing the dialog; No only closes it.
	 */
	public static void showMessageConfirm(Activity activity, int message, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);

		builder.setCancelable(false).setMessage(message)
		.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
			dialog.cancel();
			listener.onClick();
		}).setNegativeButton(R.string.no, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * The positive button reads Try again and calls listener; the negative OK only closes the
	 * dialog.
	 */
	public static void showMessageTryAgain(Activity activity, int message, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);

		builder.setCancelable(false).setMessage(message)
				.setPositiveButton(R.string.try_again, (dialog, whichButton) -> {
					dialog.cancel();
					listener.onClick();
				}).setNegativeButton(R.string.ok, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * Text version of the yes/no confirmation, shown in dialog_custom instead of the builder's
	 * message.
	 */
	public static void showMessageConfirm(Activity activity, String message, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tv = v.findViewById(R.id.tv_content_mess);
		tv.setText(message);
		builder.setView(v);

		builder.setCancelable(false)
		.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
			dialog.cancel();
			listener.onClick();
		}).setNegativeButton(R.string.no, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * refuse and agree are string resource IDs for the negative and positive button labels; only
	 * agree calls listener.
	 */
	public static void showMessageConfirm(Activity activity, int message, int refuse, int agree, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tv = v.findViewById(R.id.tv_content_mess);
		tv.setText(message);
		builder.setView(v);

		builder.setCancelable(false).setPositiveButton(agree, (dialog, whichButton) -> {
					dialog.cancel();
					listener.onClick();
				})
				.setNegativeButton(refuse, (dialog, whichButton) -> {
					dialog.cancel();
				});
		showDialog(activity, builder);
	}

	public static void showMessageConfirm(Activity activity, String message, int refuse, int agree, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tv = v.findViewById(R.id.tv_content_mess);
		tv.setText(message);
		builder.setView(v);

		builder.setCancelable(false)
		.setPositiveButton(agree, (dialog, whichButton) -> {
			dialog.cancel();
			listener.onClick();
		}).setNegativeButton(refuse, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * Both buttons report back: refuse calls refuseListener and agree calls agreeListener, each
	 * after cancelling. Both must be non-null, since each is called without a check.
	 */
	public static void showMessageConfirm(Activity activity, int message, int refuse, int agree, Listener refuseListener, Listener agreeListener) {
		AlertDialog.Builder builder = getBuilder(activity);

		View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		TextView tv = v.findViewById(R.id.tv_content_mess);
		tv.setText(message);
		builder.setView(v);

		builder.setCancelable(false).setPositiveButton(agree, (dialog, whichButton) -> {
					dialog.cancel();
					agreeListener.onClick();
				})
				.setNegativeButton(refuse, (dialog, whichButton) -> {
					dialog.cancel();
					refuseListener.onClick();
				});

		showDialog(activity, builder);
	}

	/**
	 * Yes/no confirmation around a caller-supplied view; only Yes calls listener.
	 */
	public static void showMessageConfirm(Activity activity, View customLayout, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setCancelable(false).setView(customLayout).setPositiveButton(R.string.yes, (dialog, whichButton) -> {
			dialog.cancel();
			listener.onClick();
		}).setNegativeButton(R.string.no, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * Like the custom-view confirmation above, but with caller-chosen button labels.
	 */
	public static void showMessageConfirm(Activity activity, View customLayout, int refuse, int agree, Listener listener) {
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setCancelable(false).setView(customLayout).setPositiveButton(agree, (dialog, whichButton) -> {
			dialog.cancel();
			listener.onClick();
		}).setNegativeButton(refuse, (dialog, whichButton) -> {
			dialog.cancel();
		});
		showDialog(activity, builder);
	}

	/**
	 * Every dialog in this class is built here, so changing the AppCompat_AlertDialog style
	 * restyles all of them.
	 */
	public static AlertDialog.Builder getBuilder(Activity activity) {
		return new AlertDialog.Builder(activity, R.style.AppCompat_AlertDialog);
	}

	/**
	 * Shows a non-cancelable progress dialog.
	 *
	 * @param activity
	 */
	public static void showProgress(Activity activity) {
		// Closes the tracked dialog at once on the caller's thread; showDialog closes again on the
		// UI thread before tracking the spinner. The spinner cannot be cancelled, so it stays
		// until closeMessage runs or another dialog replaces it.
		closeMessage();
		final View progressBarLayout = activity.getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AlertDialog.Builder builder = getBuilder(activity);
		builder.setCancelable(false)
				.setView(progressBarLayout);
		showDialog(activity, builder);
	}

	public static void showGPSRequire(Activity activity) {
		try {
			AlertDialog.Builder builder = getBuilder(activity);
			// Cancel only closes the dialog; Setting opens the system location settings with
			// FLAG_ACTIVITY_NEW_TASK.
			builder.setMessage(R.string.location_service_not_enable).setCancelable(false).setNegativeButton(R.string.cancel, (dialog, id) -> {
				dialog.cancel();
			}).setPositiveButton(R.string.setting, (dialog, id) -> {
				dialog.cancel();
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(myIntent);
			});
			showDialog(activity, builder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the currently shown dialog, if any.
	 */
	public static void closeMessage() {
		// currentDialog is reset only when the dialog is still showing, so one dismissed in
		// another way stays referenced until the next showDialog replaces it. Any exception from
		// cancel is logged rather than thrown.
		try {
			if (currentDialog != null && currentDialog.isShowing()) {
				currentDialog.cancel();
				currentDialog = null;
			}
		} catch (Exception e) {
			Log.e("Message", "close dialog not in activity !!!: " + e.getMessage());
		}
	}

	/**
	 * Does nothing for a null or finishing activity. runOnUiThread runs the block at once when
	 * already on the UI thread and posts it otherwise. An IllegalArgumentException from create or
	 * show is logged.
	 */
	private static void showDialog(final Activity activity, final AlertDialog.Builder builder) {
		if(activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Closing first keeps a single tracked dialog; without it, the older
						// dialog would stay open but could no longer be reached through
						// closeMessage.
						closeMessage();
						currentDialog = builder.create();
						currentDialog.show();
					} catch (IllegalArgumentException e) {
						Log.e("Message", "show dialog error :" + e.getMessage());
					}
				}
			});
		}
	}
}
