/*
 * Shows the static common-questions screen with a custom action bar titled "常见问题". The only
 * interaction is the action-bar return button, which reopens MainActivity with type "write" and
 * CLEAR_TOP, finishing this screen. The intent extras read in onCreate are not used elsewhere in
 * this class.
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

public class CommonQuestionActivity extends Activity implements View.OnClickListener{
	private String id;
	private String url;
	private String cos;
	private String des;
	private String name;
	private ActionBar actionBar;
	private TextView title;
	private RelativeLayout rlColor;
	private ImageButton imbReturn;
	private TextView tv_title;
	private TextView tv_cos;
	private TextView tv_des;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_common_question);
		des= getIntent().getStringExtra("des");
		cos= getIntent().getStringExtra("cos");
		name= getIntent().getStringExtra("name");
		url= getIntent().getStringExtra("url");
		id= this.getIntent().getStringExtra("id");
		init();
	}
	
	public void init(){
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Uses a different action-bar layout from the feedback screen, but it must still contain
		// the ancionbartext, rl_color and imbtn_return ids looked up below.
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
        View view = getActionBar().getCustomView();
        title =(TextView)view.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout)view.findViewById(R.id.rl_color);
		
        imbReturn = (ImageButton)view.findViewById(R.id.imbtn_return);
        imbReturn.setOnClickListener(this);
        title.setText("常见问题");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			// CLEAR_TOP returns to an existing MainActivity and finishes this activity above it.
			Intent intent = new Intent(CommonQuestionActivity.this,MainActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("type", "write");
            intent.putExtras(mBundle); 
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
			break;
			
		default:
			break;
		}

	}
	
}
