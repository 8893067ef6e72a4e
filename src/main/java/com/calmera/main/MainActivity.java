/*
 * Hosts four tab pages in the TabHost of a TabActivity: home, discovery, user info and settings.
 * Each page is an activity started from an Intent, four radio buttons act as the tab bar, and a
 * custom action bar title follows the selection. onCreate reads the intent extras, builds the tabs
 * in initTab, picks the starting tab from the "type" extra and then wires the buttons in init. The
 * "typefirst" and "changebook" extras are passed on to the home page, while "typethen" changes
 * what the back key does.
 */
package com.calmera.main;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.main.detail.ChoosePackageActivity;
import com.calmera.main.detail.DiscoveryActivity;
import com.calmera.main.detail.HomeActivity;
import com.calmera.main.detail.SetActivity;
import com.calmera.main.detail.UserInfoActivity;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends TabActivity implements ActionBar.TabListener,
		View.OnClickListener {
	private RadioButton main_tab_home;
	private RadioButton main_tab_dis;
	private RadioButton main_tab_userinfo;
	private RadioButton main_tab_set;
	private ActionBar actionBar;

	/**
	 * Each tag names a tab in the TabHost and is also its indicator label; "dis" and "userinfo"
	 * double as values of the incoming "type" extra, but the settings tab is chosen by "write",
	 * not by SET_TAG.
	 */
	private static String HOME_TAG = "home";
	private static String DISCOVERY_TAG = "dis";
	private static String USERINFO_TAG = "userinfo";
	private static String SET_TAG = "set";
	TabHost tabHost;
	private TextView actionbartext;
	LinearLayout listenLayout;
	/**
	 * Holds the "typethen" extra, read once in onCreate and checked on each back key release in
	 * dispatchKeyEvent.
	 */
	private String isComefromChoosepackageActivity;
	// 第一个登入的标示
	private String isComefromLoginActivity;
	// 是否换书的标示
	private String changebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		UmengUpdateAgent.update(this);
		main_tab_home = (RadioButton) findViewById(R.id.main_tab_home);
		main_tab_dis = (RadioButton) findViewById(R.id.main_tab_dis);
		main_tab_userinfo = (RadioButton) findViewById(R.id.main_tab_userinfo);
		main_tab_set = (RadioButton) findViewById(R.id.main_tab_set);
		// All extras are read before initTab runs, because initTab reads isComefromLoginActivity
		// and changebook when it builds the home page intent.
		String type = getIntent().getStringExtra("type");
		isComefromChoosepackageActivity = getIntent().getStringExtra("typethen");
		isComefromLoginActivity = getIntent().getStringExtra("typefirst");
		changebook = getIntent().getStringExtra("changebook");
		// initActionbar
		actionBar = getActionBar();
		// Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the action bar shows
		// just the custom layout whose text view holds the page title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar_layout);
		actionbartext = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.ancionbartext);
		// initTab must come before the branches below, since setCurrentTabByTag can only find tags
		// already added; when "type" is null or matches none of them, the first tab added, home,
		// stays current.
		initTab();
		if (type != null && type.equals(DISCOVERY_TAG)) {
			tabHost.setCurrentTabByTag(DISCOVERY_TAG);
			main_tab_dis.setChecked(true);
			actionbartext.setText("易魔豆发现");
		} else if (type != null && type.equals(USERINFO_TAG)) {
			tabHost.setCurrentTabByTag(USERINFO_TAG);
			main_tab_userinfo.setChecked(true);
			actionbartext.setText("易魔豆个性化");
		} else if (type != null && type.equals("write")) {
			tabHost.setCurrentTabByTag(SET_TAG);
			main_tab_set.setChecked(true);
			actionbartext.setText("易魔豆设置");
		}
		
		init();
	}
	
	/**
	 * Each listener switches the TabHost to its tag, checks its radio button and sets the title;
	 * the text view is looked up again on each click so actionbartext refers to the view in the
	 * custom layout installed at that moment.
	 */
	public void init(){
		main_tab_home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					tabHost.setCurrentTabByTag(HOME_TAG);
					main_tab_home.setChecked(true);
					// Only the home listener reinstalls actionbar_layout before the lookup; the
					// other three reuse whatever custom view is installed.
					getActionBar().setCustomView(R.layout.actionbar_layout);
					actionbartext = (TextView) getActionBar().getCustomView()
							.findViewById(R.id.ancionbartext);
					actionbartext.setText("易魔豆首页");
			}
		});
		main_tab_dis.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag(DISCOVERY_TAG);
				main_tab_dis.setChecked(true);
				actionbartext = (TextView) getActionBar().getCustomView()
						.findViewById(R.id.ancionbartext);
				actionbartext.setText("易魔豆发现");
			}
		});
		main_tab_userinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag(USERINFO_TAG);
				main_tab_userinfo.setChecked(true);
				actionbartext = (TextView) getActionBar().getCustomView()
						.findViewById(R.id.ancionbartext);
				actionbartext.setText("易魔豆个性化");
			}
		});
		main_tab_set.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag(SET_TAG);
				main_tab_set.setChecked(true);
				actionbartext = (TextView) getActionBar().getCustomView()
						.findViewById(R.id.ancionbartext);
				actionbartext.setText("易魔豆设置");
			}
		});
		
	}

	/**
	 * 活动页面
	 * */
	public void initTab() {
		// Tabs are added in the order home, discovery, user info, settings; the first one added is
		// shown unless onCreate selects another.
		tabHost = getTabHost();
		Intent homeIntent = new Intent(this, HomeActivity.class);
		// Only the exact value "login" marks the home page with type "first", and only "change" is
		// forwarded as changebook; other values and null add nothing to the intent.
		if (isComefromLoginActivity != null) {
			if (isComefromLoginActivity.equals("login")) {
				homeIntent.putExtra("type", "first");
			}
		}
		if (changebook != null) {
			if (changebook.equals("change")) {
				homeIntent.putExtra("changebook", "change");
			}
		}

		tabHost.addTab(tabHost.newTabSpec(HOME_TAG).setIndicator(HOME_TAG)
				.setContent(homeIntent));
		tabHost.addTab(tabHost
				.newTabSpec(DISCOVERY_TAG)
				.setIndicator(DISCOVERY_TAG)
				.setContent(new Intent(this, DiscoveryActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec(USERINFO_TAG)
				.setIndicator(USERINFO_TAG)
				.setContent(new Intent(this, UserInfoActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(SET_TAG).setIndicator(SET_TAG)
				.setContent(new Intent(this, SetActivity.class)));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When "typethen" is non-null and non-empty, releasing back also opens ChoosePackageActivity
		// with type "change". The event is still passed to super, so the normal back handling runs
		// as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (isComefromChoosepackageActivity != null) {
				if (!isComefromChoosepackageActivity.equals("")) {
					Intent intent = new Intent(this, ChoosePackageActivity.class);
					intent.putExtra("type", "change");
					startActivity(intent);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
