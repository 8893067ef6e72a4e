/*
 * Builds a profile screen that shows the stored user's avatar and name, a pie chart of today's
 * study time per module and a line chart of minutes studied on each of the last seven days. init
 * drives everything in order. It decodes an avatar file, configures the image loader, reads the
 * first CalmeraUserInfo row to set userid, and resets the four module totals. It then calls
 * setData and, after it, setData2. setData fills the shared totaltime field, which setData2 reuses
 * as today's point on the line chart and init shows as the total-time text. Clicks on the avatar
 * area or the change-user button open other screens.
 */
package com.calmera.main.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.login.CalmeraLoginActivity;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraUserInfo;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserInfoActivity extends Activity implements View.OnClickListener {

	private CircleImageView ciHead;
	private TextView username;
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private CalmeraUserInfo user;
	private String userid;
	private PieChart mChart;
	private LineChart lChart;
	private ArrayList<String> labels = new ArrayList<String>();
	private CalmeraLearnTime wordsT;
	private CalmeraLearnTime speakT;
	private CalmeraLearnTime readT;
	private CalmeraLearnTime listenT;
	private String mParties[] = new String[] { "单词", "口语", "阅读", "听力" };
	private Long wordsTotalTime;
	private Long speakTotalTime;
	private Long readTotalTime;
	private Long listenTotalTime;
	private Long totaltime = new Long(0);
	private Double last;
	private Double last2;
	private Double last3;
	private Double last4;
	private Double last5;
	private Double last6;
	private Double last7;
	private ImageButton changeuserButton;
	private RelativeLayout rlFace;
	private TextView tvTotalTime;
	// The "MM-dd" dates carry no year, so only records that ended in the last eight days (in
	// seconds, as stored) are counted for the chart's days.
	private final long since = System.currentTimeMillis() / 1000 - 8 * 86400L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_me);
		imageLoader = ImageLoader.getInstance();
		init();
	}

	/**
	 * Sums endTime minus startTime of today's records for userid into totaltime and into the
	 * module total matching the record's type. It then adds one pie slice per module that had any
	 * record. The type strings must match exactly; a record with another type still counts toward
	 * totaltime but gets no slice. The four Long totals must already be non-null, which init
	 * ensures, or += would throw on unboxing.
	 */
	private void setData(int count, float range) {
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		// The format has no year and uses the default time zone, so "today" is the device's local
		// calendar day.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
		Date date = new Date(System.currentTimeMillis());

		String datesteing = formatter.format(date);
		DbUtils dbUtils = DbUtils.create(this); // 定义访问数据库实例 访问用户数据库
		try {
			List<CalmeraLearnTime> entitylist = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing)
					.and("userid", "=", userid).and("endTime", ">", since));

			// Each matched record overwrites the module's marker field (listenT and so on); only
			// its non-null state is used later, to decide whether that module gets a slice.
			if (entitylist != null) {
				Iterator<CalmeraLearnTime> i = entitylist.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					totaltime += (lt.getEndTime() - lt.getStartTime());
					if (lt != null && lt.getType() != null) {
						if (lt.getType().equals("listen")) {
							listenTotalTime += lt.getEndTime()
									- lt.getStartTime();
							listenT = lt;
						} else if (lt.getType().equals("read")) {
							readT = lt;
							readTotalTime += lt.getEndTime()
									- lt.getStartTime();
						} else if (lt.getType().equals("speak")) {
							speakT = lt;
							speakTotalTime += lt.getEndTime()
									- lt.getStartTime();
						} else if (lt.getType().equals("word")) {
							wordsT = lt;
							wordsTotalTime += lt.getEndTime()
									- lt.getStartTime();
						}
					}
				}
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

		// IMPORTANT: In a PieChart, no values (Entry) should have the same
		// xIndex (even if from different DataSets), since no values can be
		// drawn above each other.
		int i = 0;
		// i counts the slices added so far, so the xIndex values stay 0..n-1 without gaps, and
		// colors[i - 1] gives each slice its colour. With only speak and listen records, speak is
		// index 0 (orange) and listen is index 1 (green). colors has one slot per module.
		int[] colors = new int[4];
		ArrayList<String> xVals = new ArrayList<String>();
		if (wordsT != null) {
			yVals1.add(new Entry(wordsTotalTime, i++));
			xVals.add("单词");
			colors[i - 1] = Color.rgb(227, 146, 215);
		}
		if (speakT != null) {
			yVals1.add(new Entry(speakTotalTime, i++));
			xVals.add("说");
			colors[i - 1] = Color.rgb(255, 147, 100);
		}
		if (readT != null) {
			yVals1.add(new Entry(readTotalTime, i++));
			xVals.add("读");
			colors[i - 1] = Color.rgb(95, 176, 232);
		}

		if (listenT != null) {
			yVals1.add(new Entry(listenTotalTime, i++));
			xVals.add("听");
			colors[i - 1] = Color.rgb(107, 238, 198);
		}

		// Entries and labels are added in the same order, so each label in xVals lines up with the
		// slice at the same xIndex.
		PieDataSet set1 = new PieDataSet(yVals1, "模块");
		set1.setSliceSpace(3f);
		set1.setColors(colors);
		PieData data = new PieData(xVals, set1);
		// undo all highlights
		mChart.setData(data);
		// Passing null clears any highlighted slice before the redraw that invalidate requests.
		mChart.highlightValues(null);
		mChart.invalidate();

	}

	/**
	 * Fills labels with the last seven "MM-dd" dates, oldest first, and sums study seconds for the
	 * six previous days, each with its own query. Today's point is not queried again; it reuses
	 * totaltime from setData, so setData must run first or today plots as 0.
	 */
	private void setData2(int count, float range) {
		DbUtils dbUtils = DbUtils.create(this); // 定义访问数据库实例 访问用户数据库
		try {
			CalmeraUserInfo entity = dbUtils.findFirst(Selector
					.from(CalmeraUserInfo.class));
			if (entity != null) {
				entity.getUsername();
			}

			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");

			Date date = new Date(System.currentTimeMillis());
			// Each earlier day is found by subtracting whole days in milliseconds; the largest, 6
			// * 24 * 60 * 60 * 1000 = 518,400,000, still fits in an int.
			Date date2 = new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60
					* 1000);
			Date date3 = new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60
					* 1000);
			Date date4 = new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60
					* 1000);
			Date date5 = new Date(System.currentTimeMillis() - 4 * 24 * 60 * 60
					* 1000);
			Date date6 = new Date(System.currentTimeMillis() - 5 * 24 * 60 * 60
					* 1000);
			Date date7 = new Date(System.currentTimeMillis() - 6 * 24 * 60 * 60
					* 1000);

			String datesteing = formatter.format(date);
			String datesteing2 = formatter.format(date2);
			String datesteing3 = formatter.format(date3);
			String datesteing4 = formatter.format(date4);
			String datesteing5 = formatter.format(date5);
			String datesteing6 = formatter.format(date6);
			String datesteing7 = formatter.format(date7);
			// Oldest date goes first, so label index 0 is six days ago and index 6 is today,
			// matching the xIndex values used for the entries below.
			labels.add(datesteing7);
			labels.add(datesteing6);
			labels.add(datesteing5);
			labels.add(datesteing4);
			labels.add(datesteing3);
			labels.add(datesteing2);
			labels.add(datesteing);
			System.out.println(formatter.format(date));

			List<CalmeraLearnTime> entitylast2 = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing2)
					.and("userid", "=", userid).and("endTime", ">", since));
			List<CalmeraLearnTime> entitylast3 = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing3)
					.and("userid", "=", userid).and("endTime", ">", since));
			List<CalmeraLearnTime> entitylast4 = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing4)
					.and("userid", "=", userid).and("endTime", ">", since));
			List<CalmeraLearnTime> entitylast5 = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing5)
					.and("userid", "=", userid).and("endTime", ">", since));
			List<CalmeraLearnTime> entitylast6 = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing6)
					.and("userid", "=", userid).and("endTime", ">", since));
			List<CalmeraLearnTime> entitylast7 = dbUtils.findAll(Selector
					.from(CalmeraLearnTime.class).where("date", "=", datesteing7)
					.and("userid", "=", userid).and("endTime", ">", since));
			// The sums are reset to 0.0 before the loops add to them; the Double fields would
			// otherwise be null and fail on unboxing.
			last = last2 = last3 = last4 = last5 = last6 = last7 = 0.0;
			// A day's sum adds endTime minus startTime of every record; a day with no records
			// keeps 0.0 and plots as 0.
			if (entitylast2 != null && entitylast2.size() != 0) {
				Iterator<CalmeraLearnTime> i = entitylast2.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					if (lt != null) {
						last2 = last2 + lt.getEndTime() - lt.getStartTime();
					}
				}
			} else
				last2 = 0.0;
			if (entitylast3 != null && entitylast3.size() != 0) {
				Iterator<CalmeraLearnTime> i = entitylast3.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					if (lt != null) {
						last3 = last3 + lt.getEndTime() - lt.getStartTime();
					}
				}
			} else
				last3 = 0.0;
			if (entitylast4 != null && entitylast4.size() != 0) {
				Iterator<CalmeraLearnTime> i = entitylast4.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					if (lt != null) {
						last4 = last4 + lt.getEndTime() - lt.getStartTime();
					}
				}
			} else
				last4 = 0.0;

			if (entitylast5 != null && entitylast5.size() != 0) {
				Iterator<CalmeraLearnTime> i = entitylast5.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					if (lt != null) {
						last5 = last5 + lt.getEndTime() - lt.getStartTime();
					}
				}
			} else
				last5 = 0.0;

			if (entitylast6 != null && entitylast6.size() != 0) {
				Iterator<CalmeraLearnTime> i = entitylast6.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					if (lt != null) {
						last6 = last6 + lt.getEndTime() - lt.getStartTime();
					}
				}
			} else
				last6 = 0.0;

			if (entitylast7 != null && entitylast7.size() != 0) {
				Iterator<CalmeraLearnTime> i = entitylast7.iterator();
				while (i.hasNext()) {
					CalmeraLearnTime lt = i.next();
					if (lt != null) {
						last7 = last7 + lt.getEndTime() - lt.getStartTime();
					}
				}
			} else
				last7 = 0.0;

		} catch (DbException e) {
			e.printStackTrace();
		}
		ArrayList<Entry> yVals = new ArrayList<Entry>();
		// Sums are divided by 60 to get minutes, the chart's unit, keeping fractions: 135 gives
		// 2.25. Today's totaltime is a Long, so it is divided by 60.0.
		yVals.add(new Entry((float) (last7 / 60), 0));
		// xIndex 0 through 6 pair each point with the label at the same position in labels.
		yVals.add(new Entry((float) (last6 / 60), 1));
		yVals.add(new Entry((float) (last5 / 60), 2));
		yVals.add(new Entry((float) (last4 / 60), 3));
		yVals.add(new Entry((float) (last3 / 60), 4));
		yVals.add(new Entry((float) (last2 / 60), 5));
		yVals.add(new Entry((float) (totaltime / 60.0), 6));
		ArrayList<String> xVals = labels;

		// create a dataset and give it a type
		LineDataSet set1 = new LineDataSet(yVals, "时间线");
		set1.setFillColor(Color.RED);
		set1.enableDashedLine(10f, 5f, 0f);
		set1.setColor(Color.rgb(107, 238, 198));
		set1.setCircleColor(Color.rgb(107, 238, 198));
		set1.setLineWidth(3f);
		set1.setCircleSize(6f);
		set1.setFillAlpha(65);
		// This call replaces the red fill set a few lines earlier, so the fill uses the line's own
		// colour.
		set1.setFillColor(Color.rgb(107, 238, 198));

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set1); // add the datasets

		// create a data object with the datasets
		LineData data = new LineData(xVals, dataSets);

		// set data
		lChart.setData(data);

	}

	public void init() {
		// The avatar file sits at the root of external storage; a missing file throws
		// FileNotFoundException, an IOException, so bitmap stays null and the packaged sample_2
		// image is used instead.
		ciHead = (CircleImageView) findViewById(R.id.ci_face);
		Bitmap bitmap = null;
		File file = new File(Environment.getExternalStorageDirectory(),
				"faceImage.jpg");
		// 将保存的图片取出并显示在界面上
		FileInputStream fis;
		try {
			fis = new FileInputStream(
					Environment.getExternalStorageDirectory()	+ "/faceImage.jpg");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException fileException) {
			fileException.printStackTrace();
		}
		// A decoded file becomes the loading, empty-URI and failure placeholder, so the saved face
		// stays visible whatever the stored URI yields. Both branches initialise the loader before
		// displayImage is called further down.
		if (bitmap != null) {
			Drawable drawable_default = new BitmapDrawable(bitmap);
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(drawable_default)
					.showImageForEmptyUri(drawable_default)
					.showImageOnFail(drawable_default).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(20)).build();
		} else {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.sample_2)
					.showImageForEmptyUri(R.drawable.sample_2)
					.showImageOnFail(R.drawable.sample_2).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(20)).build();
		}
		rlFace = (RelativeLayout) findViewById(R.id.rl_face);
		rlFace.setOnClickListener(this);
		// The totals start at zero here, before setData adds to them.
		wordsTotalTime = new Long(0);
		speakTotalTime = new Long(0);
		readTotalTime = new Long(0);
		listenTotalTime = new Long(0);
		username = (TextView) findViewById(R.id.tv_name);

		DbUtils dbUtils = DbUtils.create(this); // 定义访问数据库实例 访问用户数据库

		try {
			// The first CalmeraUserInfo row is the current user. userid must be set here because
			// both chart queries filter by it.
			user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			// An empty username falls back to the phone number; without a stored user the name
			// view keeps its layout text and userid stays null.
			if (user != null) {
				userid = user.getUserid();
				if (user.getUsername().equals("")) {
					username.setText(user.getPhone());
				} else
					username.setText(user.getUsername());
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		} 
		// Loads the stored icon URI into the avatar, or the empty-URI image without a stored user.
		// The fade-in listener animates it only the first time.
		imageLoader.displayImage(user == null ? null : user.getUsericon(), ciHead, options, animateFirstListener);
				
		
		// The same file is decoded again and set directly on the avatar view after the loader
		// request has been made.
		file = new File(Environment.getExternalStorageDirectory(),
				"faceImage.jpg");
		// 将保存的图片取出并显示在界面上
		try {
			fis = new FileInputStream(
					Environment.getExternalStorageDirectory() + "/faceImage.jpg");
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException fileException) {
			fileException.printStackTrace();
		}
		if (bitmap != null) {
			Drawable drawable_default = new BitmapDrawable(bitmap);
			ciHead.setImageDrawable(drawable_default);
		}

		// Chart styling is applied before setData fills the chart and before the animation starts.
		mChart = (PieChart) findViewById(R.id.chart1);
		mChart.setHoleColor(Color.rgb(235, 235, 235));

		mChart.setHoleRadius(60f);

		mChart.setDescription("");
		mChart.setDrawYValues(true);
		mChart.setDrawCenterText(true);
		mChart.setDrawHoleEnabled(true);
		mChart.setRotationAngle(0);
		mChart.setDrawXValues(true);
		// enable rotation of the chart by touch
		mChart.setRotationEnabled(true);
		// Slices show percentages of the total rather than seconds, e.g. 300 s of words and 100 s
		// of listening show as 75% and 25%.
		mChart.setUsePercentValues(true);
		mChart.setCenterText("让学习更有趣");
		// Must come after userid is set and the totals are reset above, and before setData2, which
		// reads the totaltime it produces.
		setData(3, 100);
		mChart.animateXY(1500, 1500);
		Legend pieLegend = mChart.getLegend();
		pieLegend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		pieLegend.setXEntrySpace(7f);
		pieLegend.setYEntrySpace(5f);

		lChart = (LineChart) findViewById(R.id.chart2);
		lChart.setUnit("分钟");
		lChart.setStartAtZero(true);
		// setDrawYValues(false) and setDescription are each called twice; the later call wins, so
		// the description shown is the second text.
		lChart.setDrawYValues(false);
		lChart.setBorderPositions(new BarLineChartBase.BorderPosition[] { BarLineChartBase.BorderPosition.BOTTOM });
		lChart.setDescription("");
		lChart.setNoDataTextDescription("You need to provide data for the chart.");
		lChart.setTouchEnabled(true);
		lChart.setHighlightIndicatorEnabled(false);
		lChart.setDrawYValues(false);
		lChart.setDescription("明天，去超越");
		lChart.setDrawVerticalGrid(false);
		lChart.setDrawGridBackground(false);

		// setData fills labels and the line data; animateX below then draws the line over 3500 ms.
		setData2(7, 300);

		lChart.animateX(3500);

		Legend lineLegend = lChart.getLegend();

		lineLegend.setForm(Legend.LegendForm.LINE);
		changeuserButton = (ImageButton) findViewById(R.id.im_changeuser);
		changeuserButton.setOnClickListener(this);

		tvTotalTime = (TextView) findViewById(R.id.tv_total_time);
		// totaltime is in seconds: 45 shows as seconds only, 135 shows as 2 minutes and 15
		// seconds.
		if (totaltime < 60)
			tvTotalTime.setText(totaltime + "秒");
		else
			tvTotalTime.setText((totaltime / 60) + "分" + (totaltime % 60) + "秒");

	}

	@Override
	public void onClick(View v) {
		// Each button opens its screen with a "type" extra naming the purpose of the visit:
		// "change" for the login screen, "userinfow" for the profile form.
		switch (v.getId()) {
		case R.id.im_changeuser: {
			Intent intent = new Intent(this, CalmeraLoginActivity.class);
			intent.putExtra("type", "change");
			startActivity(intent);
			break;
		}
		case R.id.rl_face: {
			Intent userinfoIntent = new Intent(this, UserinfoCompleteActivity.class);
			userinfoIntent.putExtra("type", "userinfow");
			startActivity(userinfoIntent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fades in an image only the first time its URI finishes loading. The static synchronized list
	 * of shown URIs is shared by every listener instance and thread in the process. A 500 ms fade
	 * plays once per URI, and later loads of that URI appear without animation. Failed loads with
	 * a null bitmap are not recorded.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {

				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
