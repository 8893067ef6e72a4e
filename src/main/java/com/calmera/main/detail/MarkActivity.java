/*
 * A rating screen with a custom action bar whose return button sends the user back to MainActivity
 * with "type" set to "write". onCreate reads five string extras and then calls init to install the
 * bar; onClick handles only that button.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;

public class MarkActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rlColor;
	private ImageButton imbReturn;
	private TextView title,tv_cos,tv_des,tv_title;
	
	private ActionBar actionBar;
	
	private String des;
	private String cos;
	private String name;
	private String url;
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_mark);
		
		// getStringExtra yields null for any extra the caller did not set, as SetActivity's launch
		// intent does not.
		des = getIntent().getStringExtra("des");
		cos = getIntent().getStringExtra("cos");
		name = getIntent().getStringExtra("name");
		url = getIntent().getStringExtra("url");
		id = getIntent().getStringExtra("id");
		init();
	}
	
	public void init(){
		actionBar = getActionBar();
		// Passing only DISPLAY_SHOW_CUSTOM replaces every display option, so the bar shows just
		// the custom layout below.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getActionBar().setCustomView(R.layout.set_actionbar_layout);
	    View view = getActionBar().getCustomView();
	    title = (TextView) view.findViewById(R.id.ancionbartext);
	    rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);
	    imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
	    imbReturn.setOnClickListener(this);
	    title.setText("评分");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent intent = new Intent(MarkActivity.this,
					MainActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("type", "write");
			intent.putExtras(mBundle);
			// CLEAR_TOP finishes the activities above an existing MainActivity in this task,
			// including this one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}
}
