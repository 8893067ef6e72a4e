// Stands in for the SimpleAlertDialog library class com.simplealertdialog.SimpleAlertDialogFragment.
package com.simplealertdialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SimpleAlertDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments() == null ? new Bundle() : getArguments();
		final SimpleAlertDialog dialog = new SimpleAlertDialog(getActivity());
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				SimpleAlertDialog.OnClickListener listener = getListener();
				if (listener == null) {
					return;
				}
				int requestCode = args.getInt("requestCode");
				if (which == DialogInterface.BUTTON_POSITIVE) {
					listener.onDialogPositiveButtonClicked(dialog, requestCode, dialog.getButton(which));
				} else {
					listener.onDialogNegativeButtonClicked(dialog, requestCode, dialog.getButton(which));
				}
			}
		};
		CharSequence text = getText(args, "title");
		if (text != null) {
			dialog.setTitle(text);
		}
		text = getText(args, "message");
		if (text != null) {
			dialog.setMessage(text);
		}
		text = getText(args, "positive");
		if (text != null) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, click);
		}
		text = getText(args, "negative");
		if (text != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, click);
		}
		return dialog;
	}

	private CharSequence getText(Bundle args, String key) {
		if (args.containsKey(key + "Id")) {
			return getActivity().getText(args.getInt(key + "Id"));
		}
		return args.getCharSequence(key);
	}

	private SimpleAlertDialog.OnClickListener getListener() {
		Fragment target = getTargetFragment();
		if (target instanceof SimpleAlertDialog.OnClickListener) {
			return (SimpleAlertDialog.OnClickListener) target;
		}
		if (getActivity() instanceof SimpleAlertDialog.OnClickListener) {
			return (SimpleAlertDialog.OnClickListener) getActivity();
		}
		return null;
	}

	public static class Builder {
		private final Bundle args = new Bundle();
		private boolean cancelable = true;

		private Builder put(String key, CharSequence text) {
			args.remove(key + "Id");
			args.putCharSequence(key, text);
			return this;
		}

		private Builder putId(String key, int resId) {
			args.remove(key);
			args.putInt(key + "Id", resId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			return put("title", title);
		}

		public Builder setTitle(int resId) {
			return putId("title", resId);
		}

		public Builder setMessage(CharSequence message) {
			return put("message", message);
		}

		public Builder setMessage(int resId) {
			return putId("message", resId);
		}

		public Builder setPositiveButton(CharSequence text) {
			return put("positive", text);
		}

		public Builder setPositiveButton(int resId) {
			return putId("positive", resId);
		}

		public Builder setNegativeButton(CharSequence text) {
			return put("negative", text);
		}

		public Builder setNegativeButton(int resId) {
			return putId("negative", resId);
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setRequestCode(int requestCode) {
			args.putInt("requestCode", requestCode);
			return this;
		}

		public SimpleAlertDialogFragment create() {
			SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
			fragment.setArguments(new Bundle(args));
			fragment.setCancelable(cancelable);
			return fragment;
		}
	}
}
