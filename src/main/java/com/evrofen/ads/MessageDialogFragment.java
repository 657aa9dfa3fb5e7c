package com.evrofen.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button, shown after a finished job. OK reports the dialog's code to the
 * host activity. The interstitial ad unit id travels in the arguments for the ads service.
 */
public class MessageDialogFragment extends DialogFragment {

	public static interface MessageDialogListener {
		void onMessageResult(int which);
	}

	private MessageDialogListener listener;

	public static MessageDialogFragment newInstance(int which, String message, String adUnitId) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("WHICH", which);
		args.putString("MESSAGE", message);
		args.putString("AD_UNIT_ID", adUnitId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MessageDialogListener) {
			listener = (MessageDialogListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int which = args.getInt("WHICH", 0);
		return new AlertDialog.Builder(getActivity())
				.setMessage(args.getString("MESSAGE"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						if (listener != null) {
							listener.onMessageResult(which);
						}
					}
				})
				.create();
	}
}
