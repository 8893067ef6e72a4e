/*
 * A settings screen that routes each menu row to its own activity, logs the user out, and shows
 * the stored user's avatar. onCreate wires the rows to one shared click listener and reads the
 * first stored CalmeraUserInfo row. It then configures the ImageLoader singleton with a
 * placeholder: faceImage.jpg from external storage when it decodes, otherwise a bundled drawable.
 * It requests the user's icon URL into the round head image, then decodes the same file again and,
 * if it decodes, sets it on the view directly. onClick maps each view id to a target activity, and
 * AnimateFirstDisplayListener fades an image in only the first time its URI finishes loading in
 * the process.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.calmera.login.SlidingScreenActivity;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.util.BaseActivity;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 修改密码 反馈 注销
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {

	private TextView title, mytime;
	private ImageButton imbReturn;
	private ActionBar actionBar;
	private RelativeLayout myinfo, rlChat, rlPassword, rlCommonQuestion,
			rlAboutUs, rlMark, rlComents, rlGuide;
	private ImageButton ibLogout;
	private CalmeraUserInfo user;
	private String type;// 判断从哪个页面跳转过来
	private DisplayImageOptions options;
	private CircleImageView headImage;
	protected ImageLoader imageLoader;
	/**
	 * A single listener instance is passed to every displayImage call this activity makes.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_setting);

		type = getIntent().getStringExtra("type");
		rlChat = (RelativeLayout) findViewById(R.id.rl_wechat);
		rlChat.setOnClickListener(this);

		rlPassword = (RelativeLayout) findViewById(R.id.rl_change_password);
		rlPassword.setOnClickListener(this);

		rlCommonQuestion = (RelativeLayout) findViewById(R.id.rl_common_question);
		rlCommonQuestion.setOnClickListener(this);

		rlAboutUs = (RelativeLayout) findViewById(R.id.rl_about_us);
		rlAboutUs.setOnClickListener(this);

		ibLogout = (ImageButton) findViewById(R.id.ib_logout);
		ibLogout.setOnClickListener(this);

		rlComents = (RelativeLayout) findViewById(R.id.rl_comments);
		rlComents.setOnClickListener(this);

		rlGuide = (RelativeLayout) findViewById(R.id.rl_guide);
		rlGuide.setOnClickListener(this);

		rlMark = (RelativeLayout) findViewById(R.id.rl_mark);
		rlMark.setOnClickListener(this);

		headImage = (CircleImageView) findViewById(R.id.circleImageView1);

		// DbUtils.create(this) opens the default database; the same lookup is repeated on logout.
		DbUtils dbUtils = DbUtils.create(this);
		try {
			user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		FileInputStream fis = null;
		Bitmap bt = null;
		File file = new File(Environment.getExternalStorageDirectory(),
				"faceImage.jpg");
		// A missing file throws FileNotFoundException, an IOException, so it is caught here and bt
		// stays null.
		try {
			fis = new FileInputStream(Environment.getExternalStorageDirectory()
					+ "/faceImage.jpg");
			// decodeStream returns null for data it cannot decode, which also routes to the
			// bundled-drawable branch.
			bt = BitmapFactory.decodeStream(fis);// 读取图片内容
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageLoader = ImageLoader.getInstance();
		// Both branches build the same options apart from the placeholder: memory and disk
		// caching, EXIF orientation, and corners rounded with a 20 px radius.
		if (null != bt) {
			Drawable drawable_default = new BitmapDrawable(bt);
			// The singleton is configured before displayImage below, which needs a configured
			// loader.
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(SetActivity.this));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(drawable_default)
					.showImageForEmptyUri(drawable_default)
					.showImageOnFail(drawable_default).cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(20)).build();

		} else {

			imageLoader.init(ImageLoaderConfiguration
					.createDefault(SetActivity.this));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.sample_2)
					.showImageForEmptyUri(R.drawable.sample_2)
					.showImageOnFail(R.drawable.sample_2).cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(20)).build();
		}
		
		// user comes from the first row read above and stays null if there is none or that read
		// failed; then the empty-URI image is shown.
		imageLoader.displayImage(user == null ? null : user.getUsericon(), headImage, options,
				animateFirstListener);
		
		
		File file1 = new File(Environment.getExternalStorageDirectory(),
				"faceImage.jpg");
		// This read runs after the icon request is queued, and the bitmap it decodes is set on the
		// head image directly rather than only as a placeholder.
		try {
			fis = new FileInputStream(Environment.getExternalStorageDirectory()
					+ "/faceImage.jpg");
			bt = BitmapFactory.decodeStream(fis);// 读取图片内容
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If this read fails, bt keeps the value from the first read, so a file that decoded then
		// is still applied.
		if (null != bt) {
			Drawable drawable_default = new BitmapDrawable(bt);
			headImage.setImageDrawable(drawable_default);

		}

	}

	/**
	 * Swaps in the list-screen bar layout with the password title and wires the return button,
	 * then binds the password and logout rows again to the same listener.
	 */
	private void init() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		title.setText("修改密码");

		rlPassword = (RelativeLayout) findViewById(R.id.rl_change_password);
		rlPassword.setOnClickListener(this);

		ibLogout = (ImageButton) findViewById(R.id.ib_logout);
		ibLogout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each navigation case adds CLEAR_TOP, so if the target already sits in this task it comes
		// forward and the activities above it are finished.
		switch (v.getId()) {
		case R.id.rl_wechat:
			Intent weChatIntent = new Intent(SetActivity.this,
					WeChatActivity.class);
			weChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(weChatIntent);
			break;
		case R.id.rl_change_password:
			Intent changePasswordIntent = new Intent(SetActivity.this,
					ChangePasswordActivity.class);
			changePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(changePasswordIntent);
			break;
		case R.id.rl_common_question:
			Intent commonQuestionIntent = new Intent(SetActivity.this,
					CommonQuestionActivity.class);
			commonQuestionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(commonQuestionIntent);
			break;
		case R.id.rl_comments:
			Intent commentsIntent = new Intent(SetActivity.this,
					CommentsActivity.class);
			commentsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(commentsIntent);
			break;
		case R.id.rl_guide:
			Intent guideIntent = new Intent(SetActivity.this,
					SlidingScreenActivity.class);
			// Only the guide case adds an extra, "type" set to "set".
			guideIntent.putExtra("type", "set");
			guideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(guideIntent);
			break;
		case R.id.rl_mark:
			Intent markIntent = new Intent(SetActivity.this,
					MarkActivity.class);
			markIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(markIntent);
			break;
		case R.id.rl_about_us:
			Intent aboutUsIntent = new Intent(SetActivity.this,
					AboutUsActivity.class);
			aboutUsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(aboutUsIntent);
			break;
		// Logout deletes the first stored user row, then opens the login screen in a cleared task,
		// so Back cannot return to the logged-out tabs. A DbException is only logged, and login
		// still opens.
		case R.id.ib_logout:
			DbUtils dbUtils = DbUtils.create(this);
			CalmeraUserInfo user;
			try {
				user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
				dbUtils.delete(user);
			} catch (DbException e) {
				e.printStackTrace();
			}
			Intent loginIntent = new Intent(SetActivity.this,
					CalmeraLoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(loginIntent);
			break;
		case R.id.imbtn_return:
			Intent intent = new Intent(SetActivity.this, MainActivity.class);
			// Hands back the "type" this screen was opened with, which is null when the caller
			// sent none.
			intent.putExtra("type", type);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Static nested class, so it holds no reference to the activity that created it.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the record of shown URIs is shared by every instance and
		 * load thread for the life of the process; entries are never removed.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A completion without a bitmap leaves the view untouched and records nothing.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completion for URI u fades in over 500 ms and adds u to the
				// list; reopening the screen and loading u again shows it without the fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
