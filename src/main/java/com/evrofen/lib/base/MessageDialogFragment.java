/*
 * Shows an alert dialog whose content comes entirely from the arguments bundle, so it can be
 * rebuilt after recreation. Button taps report the stored dialog id to a listener. That listener
 * is either the host activity or the fragment whose tag was passed in. It is looked up on attach,
 * and looked up again at tap time if it is still unset.
 */
package com.evrofen.lib.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

public class MessageDialogFragment extends DialogFragment {

	public static interface DialogListener {
		void onPositive(int dialogId);

		void onNegative(int dialogId);
	}

	private DialogListener listener;

	/**
	 * A null title or message omits that part, and a null label omits that button; tag names the
	 * calling fragment, and theme wraps the activity context.
	 */
	public static MessageDialogFragment newInstance(int dialogId, String title,
			String message, String okLabel, String cancelLabel, String tag,
			int theme) {

		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("DIALOG_ID", dialogId);
		args.putString("TITLE", title);
		args.putString("MESSAGE", message);
		args.putString("OK_LABEL", okLabel);
		args.putString("CANCEL_LABEL", cancelLabel);
		args.putString("TAG", tag);
		args.putInt("THEME", theme);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		resolveListener(activity);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		final int dialogId = args.getInt("DIALOG_ID", 0);
		String title = args.getString("TITLE", null);
		String message = args.getString("MESSAGE", null);
		String okLabel = args.getString("OK_LABEL", null);
		String cancelLabel = args.getString("CANCEL_LABEL", null);
		int theme = args.getInt("THEME");
		ContextThemeWrapper c = new ContextThemeWrapper(getActivity(), theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		if (okLabel != null) {
			builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onPositive(dialogId);
					} else {
						// Retries the lookup, which helps when the caller fragment could not be
						// found during onAttach; if the lookup still fails, the tap is dropped.
						if (resolveListener(getActivity())) {
							listener.onPositive(dialogId);
						}
					}
				}
			});
		}
		if (cancelLabel != null) {
			builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNegative(dialogId);
					} else {
						if (resolveListener(getActivity())) {
							listener.onNegative(dialogId);
						}
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The activity takes priority over the tagged fragment; on failure the listener is cleared and
	 * false is returned.
	 */
	private boolean resolveListener(Activity activity) {
		// DebugLog.log has an empty body, so these calls produce no output.
		DebugLog.log(getClass().getSimpleName(), "★ Msg Dialog Listener Setting");
		if (activity == null) {
			return false;
		}
		if (activity instanceof DialogListener) {
			listener = (DialogListener) activity;
			return true;
		}

		// 呼び出し元からのtag指定
		String tag = getArguments().getString("TAG");
		DebugLog.log(getClass().getSimpleName(), "★ Msg Dialog caller TAG:" + tag);
		// Without a tag, only the activity is considered.
		if (tag != null) {
			Fragment caller = activity.getFragmentManager().findFragmentByTag(
					tag);
			if (caller instanceof DialogListener) {
				listener = (DialogListener) caller;
				return true;
			}
		}
		listener = null;
		DebugLog.log(getClass().getSimpleName(), "★ Msg Dialog Listener false");
		return false;
	}
}
