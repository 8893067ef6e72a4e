/*
 * Guide pager shown at start-up or from settings: it builds one coloured page per guide text, and
 * only the last page shows the start button. Pressing it either finishes back to settings when the
 * intent type is "set", or opens the main screen if a stored user exists and the login screen if
 * not, finishing the guide in both cases.
 */
package com.calmera.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraUserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

/*******************************************************************************
 * ClassName  	:  SlidingScreenActivity
 * Package		:  com.calmera.login
 * Description	:  引导页，软件启动时显示；从设置进入时(type=set)返回设置
 ******************************************************************************/
public class SlidingScreenActivity extends Activity implements View.OnClickListener {
	/**
	 * Indexed together with COLORS by page position, so both arrays must keep the same length.
	 */
	private static final String[] GUIDES = { "听力：听原文，看双语字幕", "阅读：点词查义，加入生词本",
			"口语和单词：跟读练习，记录学习时间" };
	private static final int[] COLORS = { R.color.blue, R.color.green, R.color.orange };
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_sliding_screen);
		getActionBar().hide();
		// Null when the intent has no "type" extra, which counts as a normal start.
		type = getIntent().getStringExtra("type");
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_guide);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return GUIDES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are returned directly from instantiateItem, so the key object is the view
				// itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Inflated without attaching so that the explicit addView below is the only place
				// the page joins the container.
				View page = getLayoutInflater().inflate(R.layout.xml_guide_page, container, false);
				page.setBackgroundResource(COLORS[position]);
				((TextView) page.findViewById(R.id.tv_guide)).setText(GUIDES[position]);
				Button start = (Button) page.findViewById(R.id.btn_start);
				// 最后一页显示进入按钮
				start.setVisibility(position == GUIDES.length - 1 ? View.VISIBLE : View.GONE);
				// Set on every page, but only the last page shows the button.
				start.setOnClickListener(SlidingScreenActivity.this);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pairs with the addView in instantiateItem; the pager drops pages that are off
				// screen.
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// 从设置进入时回到设置页
		if ("set".equals(type)) {
			finish();
			return;
		}
		// Stays null both when no user row exists and when the query fails, and both cases send
		// the user to login.
		CalmeraUserInfo user = null;
		try {
			user = DbUtils.create(this).findFirst(CalmeraUserInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 已登录的用户直接进入主界面
		startActivity(new Intent(this, user == null ? CalmeraLoginActivity.class : MainActivity.class));
		// Finishing keeps the guide out of the back stack.
		finish();
	}
}
