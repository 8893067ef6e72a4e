/*
 * Drives the app from its launcher through the screens it opens, inside Robolectric with native
 * graphics so views draw real pixels. start selects each guide page in turn, clicks whichever
 * start button is visible and builds the activity that click asked for. show lays each screen out
 * at a fixed 480×800, gathers its visible texts through collect and writes the drawing to a
 * numbered PNG. The shot counter lives across calls to show and fixes the file order.
 */
package com.calmera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.login.SlidingScreenActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): runs the launcher in Robolectric and follows the screens
 * it opens, printing each screen's class and texts and saving a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Screens saved so far; show pre-increments it, so the first file is numbered 1.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		// Called before the guide activity is built, so it runs ahead of any screen's lifecycle.
		StandInServer.ensureRunning();
		SlidingScreenActivity guide = Robolectric.buildActivity(SlidingScreenActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		// Each page is selected without smooth scrolling, and the main looper is idled so the
		// pager settles on it before the capture; three pages give three shots.
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			show(guide);
		}
		// Defaults to the last child's button. The loop below replaces it with any child whose
		// button is visible, because pager child order need not follow page order; if several are
		// visible, the last one wins.
		View start = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn_start);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (button.getVisibility() == View.VISIBLE) {
				start = button;
			}
		}
		start.performClick();
		// Robolectric only records the started intent, so the next activity is built here from the
		// class named in its component.
		Intent next = shadowOf(guide).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		show(Robolectric.buildActivity(cls, next).setup().get());
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Exact 480×800 specs plus a manual layout give the decor view the same size as the bitmap
		// drawn below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		// The bracketed title is read only when there is a custom action bar view, from its
		// ancionbartext; otherwise the brackets are empty.
		CharSequence bar = activity.getActionBar() != null && activity.getActionBar().getCustomView() != null
				? ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.ancionbartext)).getText() : "";
		System.out.println("== " + activity.getClass().getName() + " [" + bar + "]" + texts);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example, the third capture of SlidingScreenActivity is saved as
		// 3-SlidingScreenActivity.png, under a folder relative to the working directory.
		File png = new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   " + png.getPath());
	}

	private void collect(View view, StringBuilder texts) {
		// Views that are not visible or have no on-screen rectangle, such as pager pages outside
		// the window, are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
