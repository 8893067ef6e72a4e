/*
 * With no one stored, checks that the three-page guide's visible start button leads to the login
 * screen.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;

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
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		assertEquals(3, pager.getAdapter().getCount());
		// the button sits on the last page
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Whichever child holds the visible button is clicked, because the pager's child order
		// need not match page order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
		Intent next = Jobs.nextStarted(guide);
		assertEquals(CalmeraLoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
