/*
 * Discovery screen with two buttons that swap one fragment container between a course-package list
 * and an app list, opening on the course list.
 */
package com.calmera.main.detail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calmera.eemmww.R;
import com.bribera.util.Constants;

/**
 * 发现：课程包和应用两个列表
 */
public class DiscoveryActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_discovery);
		findViewById(R.id.btn_dis_course).setOnClickListener(this);
		findViewById(R.id.btn_dis_app).setOnClickListener(this);
		show(Constants.PACKAGE_STUDY);
	}

	/**
	 * replace drops whichever list is shown, and the type is also used as the fragment tag.
	 */
	private void show(String type) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_dis_content, CourseFragment.newInstance(type), type).commit();
	}

	@Override
	public void onClick(View v) {
		// Any click that is not the app button, including the course button, shows the course
		// list.
		show(v.getId() == R.id.btn_dis_app ? Constants.PACKAGE_APP : Constants.PACKAGE_STUDY);
	}
}
