/*
 * Shows a screen with a custom action-bar title and a return button, and a button that opens an
 * external messaging app. When ValidateUtils.isAvilible finds that app's package installed, a
 * click copies a fixed account name to the clipboard, shows a toast and starts the app's launcher
 * activity; otherwise it shows a toast asking for installation. The return button goes back to
 * MainActivity with a "type" extra.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.util.ValidateUtils;

public class WeChatActivity extends Activity implements View.OnClickListener {

	private ImageButton goChat;
	private TextView title;
	private ImageButton imbReturn;
	private RelativeLayout rlColor;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_wechat);
		init();
	}

	public void init() {
		actionBar = getActionBar();
		// DISPLAY_SHOW_CUSTOM alone hides the default title and home icon, leaving only the custom
		// view set next.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		// The title and return button are looked up in the action bar's custom view, not in the
		// content layout; goChat comes from the content layout.
		title = (TextView) view.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		title.setText("关注官方微信");
		goChat = (ImageButton) findViewById(R.id.btn_wechat);
		goChat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wechat: {
			if (ValidateUtils.isAvilible(this, "com.tencent.mm")) {
				Intent launchIntent = new Intent();
				// An explicit component plus MAIN and LAUNCHER starts the app at its entry screen;
				// NEW_TASK puts it in its own task.
				ComponentName cmp = new ComponentName("com.tencent.mm",
						"com.tencent.mm.ui.LauncherUI");
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.setComponent(cmp);
				// The text is copied before the launch so it is ready to paste inside the other
				// app.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText("示例学堂");
				Toast.makeText(this, "公众号已经复制到剪贴板", Toast.LENGTH_LONG).show();
				startActivityForResult(launchIntent, 0);
			} else {
				Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}
		case R.id.imbtn_return:
			Intent intent = new Intent(this, MainActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("type", "write");
			intent.putExtras(mBundle);
			// CLEAR_TOP removes any activities above an existing MainActivity in the back stack
			// instead of stacking a new copy on top of them.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
