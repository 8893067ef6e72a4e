// Stands in for the SimpleAlertDialog library class com.simplealertdialog.SimpleAlertDialog.
package com.simplealertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class SimpleAlertDialog extends AlertDialog {

	public SimpleAlertDialog(Context context) {
		super(context);
	}

	public interface OnClickListener {
		void onDialogPositiveButtonClicked(SimpleAlertDialog dialog, int requestCode, View view);

		void onDialogNegativeButtonClicked(SimpleAlertDialog dialog, int requestCode, View view);
	}
}
