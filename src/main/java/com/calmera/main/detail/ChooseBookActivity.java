/*
 * Hosts ChooseBookFragment in the sample_content_fragment container and passes it the incoming
 * "packageid" extra as an argument. The custom action bar shows a title and a return button, and
 * hides the add-book button. Return goes back to ChoosePackageActivity when the "formpackage"
 * extra is "1", otherwise to MainActivity, in both cases with CLEAR_TOP.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;

public class ChooseBookActivity extends Activity implements View.OnClickListener {

	private ActionBar actionBar;
	private String type;
	private ImageButton imbReturn;
	private String fromString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_listen);

		// Null when the extra is absent, which the return handler treats the same as any value
		// other than "1".
		fromString = getIntent().getStringExtra("formpackage");
		init();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		ChooseBookFragment mContent = new ChooseBookFragment();

		Bundle mBundle = new Bundle();
		mBundle.putString("type", type);
		mBundle.putString("packageid", getIntent().getStringExtra("packageid"));
		mContent.setArguments(mBundle);

		// replace removes whatever fragment is already in the container before adding this one.
		transaction.replace(R.id.sample_content_fragment, mContent);

		transaction.commit();

	}

	public void init() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		getActionBar().setCustomView(R.layout.listen_actionbar_layout);
		View mActionbarView = getActionBar().getCustomView();

		TextView titleBar = (TextView) mActionbarView.findViewById(R.id.ancionbartext);
		titleBar.setText("课本选择");

		ImageButton imbMenu = (ImageButton) mActionbarView.findViewById(R.id.imb_addbook);
		// INVISIBLE keeps the button's space in the bar, so the other views stay where they would
		// be with the button shown.
		imbMenu.setVisibility(View.INVISIBLE);
		imbReturn = (ImageButton) mActionbarView.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			// Checking for null first avoids calling equals on a missing extra.
			if (fromString != null && fromString.equals("1")) {
				Intent mIntent = new Intent(this, ChoosePackageActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			} else {
				Intent mIntent = new Intent(this, MainActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
			break;

		default:
			break;
		}

	}
}
