/*
 * Pages through reviewed questions, one TestFragment per question. onCreate reads the class, book,
 * package and type ids and two parallel lists from the launching intent, then colors the custom
 * action bar by type. It builds the pager adapter last, because the adapter reads the review
 * list's size when it is created. The return button reopens the screen that matches the type with
 * the same ids, or finishes for any other type.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraPracticeManager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class TestReviewActivity extends FragmentActivity implements View.OnClickListener{
	//初始化组件
	PageIndicator mIndicator;
	private ImageButton imbReturn;
	private TextView title;
	private RelativeLayout rlColor;
	private ActionBar actionBar;
	/**
	 * Questions in page order; picklist holds the pick for the same index.
	 */
	private ArrayList<CalmeraPracticeManager> reviewlist;
	private ArrayList<String> picklist;
	
	
	private String classid;
	private String bookid;
	private String packageid;
	/**
	 * "1", "2" or "3" selects the bar color and the return screen.
	 */
	private String type;
	
	TestFragmentAdapter mAdapter;
	ViewPager mPager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.test_review);// 设置布局文件
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);// 设置为自定义显示ActionBar
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);// 设置布局文件
		View view = getActionBar().getCustomView();// 获得自定义ActionBar视图
		rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);// 初始化
		// Blue is the default; the type check below overrides it for "2" or "3".
		rlColor.setBackgroundResource(R.color.blue);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);// 初始化并添加监听
		title = (TextView) view.findViewById(R.id.ancionbartext);// 初始化
		title.setText("错题回顾");
		
		imbReturn.setOnClickListener(this);
		
		// getExtras must be non-null and carry these keys, and type must be present because it is
		// compared with equals.
		classid = getIntent().getExtras().getString("classid");		
		bookid = getIntent().getExtras().getString("bookid");
		type = getIntent().getExtras().getString("type");
		packageid = getIntent().getExtras().getString("packageid");
		if (type.equals("2")) {
			rlColor.setBackgroundResource(R.color.green);
		} else if (type.equals("1")) {
			rlColor.setBackgroundResource(R.color.blue);
		} else if (type.equals("3")) {
			rlColor.setBackgroundResource(R.color.orange);
		}
		// Read before the adapter is built, since the adapter takes its count from this list's
		// size.
		reviewlist=(ArrayList<CalmeraPracticeManager>) getIntent().getSerializableExtra("reviewlist");
		picklist=(ArrayList<String>) getIntent().getSerializableExtra("picklist");
		


		mAdapter = new TestFragmentAdapter(getSupportFragmentManager());
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
	}
		
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent intent = new Intent();
			if (type.equals("2")) {
				intent = new Intent(this, ListenActivity.class);
			} else if (type.equals("1")) {
				intent = new Intent(this, ReadAcitivity.class);
			} else if (type.equals("3")) {
				intent = new Intent(this, SpeakAcitivity.class);
			} else {
				// No class screen for another type: go back to the screen below.
				finish();
				break;
			}
			Bundle mBundle = new Bundle();
			mBundle.putString("type", type);
			mBundle.putString("classid", classid);
			mBundle.putString("packageid", packageid);
			mBundle.putString("bookid", bookid);
			intent.putExtras(mBundle);
			// With CLEAR_TOP, an instance of the target already in the task comes to the front,
			// and the activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}
    
	class TestFragmentAdapter extends FragmentPagerAdapter {
		
		
		/**
		 * Fixed when the adapter is created; it changes only through setCount.
		 */
		private int mCount = reviewlist.size();
		public TestFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The same position indexes both lists, so picklist needs at least as many entries as
			// reviewlist.
			return new TestFragment(reviewlist.get(position), picklist.get(position));
		}

		@Override
		public int getCount() {
			return mCount;
		}
		
		public void setCount(int count) {
			// Only counts from 1 to 10 are accepted; any other value is ignored and the pager is
			// not notified.
			if (count > 0 && count <= 10) {
				mCount = count;
				notifyDataSetChanged();
			}
		}
		
	}
	
}
