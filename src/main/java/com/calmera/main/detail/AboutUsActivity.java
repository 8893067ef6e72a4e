/*
 * Shows an about page with a custom action bar holding a title and a return button; pressing
 * return goes back to MainActivity on its settings tab.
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

public class AboutUsActivity extends Activity implements View.OnClickListener{
	private RelativeLayout rlColor;
	private TextView title;
	private ImageButton imbReturn;
	private ActionBar actionBar;
	private String des;
	private String cos;
	private TextView tv_cos;
	private TextView tv_des;
	private String url;
	private String name;
	private String id;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_about_us);
		des = getIntent().getStringExtra("des");
		cos = getIntent().getStringExtra("cos");
		name = getIntent().getStringExtra("name");
		url = getIntent().getStringExtra("url");
		id = getIntent().getStringExtra("id");
		init();
	}

	public void init() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);
		// The title, color bar and return button come from the custom action bar view, not from
		// the content layout, so they are looked up on that view.
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		title.setText("关于我们");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent intent = new Intent(AboutUsActivity.this, MainActivity.class);
			Bundle mBundle=new Bundle();  
			// MainActivity.onCreate maps the "write" type to its settings tab.
			mBundle.putString("type","write");  
			intent.putExtras(mBundle);
			// With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task the activities
			// above it, this one included, are finished, so the back stack does not grow on each
			// return.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
