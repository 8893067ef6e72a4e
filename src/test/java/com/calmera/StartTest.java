package com.calmera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calmera.eemmww.R;
import com.calmera.login.CalmeraLoginActivity;
import com.calmera.login.SlidingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void guideLeadsToLoginWhenNobodyIsStored() {
		SlidingScreenActivity guide = Jobs.start(SlidingScreenActivity.class, null);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.vp_guide);
		pager.setCurrentItem(2, false);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		pager.findViewWithTag(null);
		guide.findViewById(R.id.btn_start).performClick();
		Intent next = Jobs.nextStarted(guide);
		assertEquals(CalmeraLoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
