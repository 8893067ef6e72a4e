/*
 * Profile-completion screen: it shows the first stored user's email, username and nickname plus a
 * face image read from external storage. Each of the three text rows opens the same edit screen
 * with a type extra naming the field, the face image starts an image picker, and return goes back
 * to the main screen's user tab. A picked image is decoded, written as JPEG to the fixed face
 * file, and shown again.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraUserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 完善个人信息：头像、邮箱、真实姓名、昵称
 */
public class UserinfoCompleteActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code that links the picker result to onActivityResult.
	 */
	private static final int PICK_FACE = 1;
	/**
	 * The first stored user row; its userid is passed to the edit screen.
	 */
	private CalmeraUserInfo user;
	private ImageView ivFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_userinfo_complete);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.listenmain_actionbar_layout);
		View view = actionBar.getCustomView();
		((TextView) view.findViewById(R.id.ancionbartext)).setText("个人信息");
		view.findViewById(R.id.imbtn_return).setOnClickListener(this);
		try {
			user = DbUtils.create(this).findFirst(CalmeraUserInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		ivFace = (ImageView) findViewById(R.id.iv_face);
		ivFace.setOnClickListener(this);
		// Runs after ivFace is assigned because showFace draws into it.
		showFace();
		((TextView) findViewById(R.id.tv_email)).setText(user.getEmail());
		((TextView) findViewById(R.id.tv_username)).setText(user.getUsername());
		((TextView) findViewById(R.id.tv_nikiname)).setText(user.getNikiname());
		findViewById(R.id.rl_email).setOnClickListener(this);
		findViewById(R.id.rl_username).setOnClickListener(this);
		findViewById(R.id.rl_nikiname).setOnClickListener(this);
	}

	/**
	 * A fixed file in the external storage root, read and written by this screen.
	 */
	private File faceFile() {
		return new File(Environment.getExternalStorageDirectory(), "faceImage.jpg");
	}

	private void showFace() {
		// decodeFile gives null when the file is missing or unreadable, and the layout image then
		// stays in place.
		Bitmap bitmap = BitmapFactory.decodeFile(faceFile().getPath());
		if (bitmap != null) {
			ivFace.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null only for a click from a view not listed below; all registered views are
		// listed.
		String type = null;
		switch (v.getId()) {
		case R.id.iv_face:
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_FACE);
			return;
		case R.id.imbtn_return:
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("type", "userinfo");
			// The "userinfo" extra together with CLEAR_TOP brings back the existing main screen
			// for its user tab.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		case R.id.rl_email:
			type = "email";
			break;
		case R.id.rl_username:
			type = "username";
			break;
		case R.id.rl_nikiname:
			type = "nikiname";
			break;
		}
		// One edit screen serves all three fields, and the type extra tells it which one.
		Intent change = new Intent(this, ChangeEmailActivity.class);
		change.putExtra("type", type);
		change.putExtra("userid", user.getUserid());
		startActivity(change);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, any other request or a missing result leaves the face unchanged.
		if (requestCode != PICK_FACE || resultCode != RESULT_OK || data == null) {
			return;
		}
		// 选中的图片保存为 faceImage.jpg，首页、个性化和设置都从这里读取头像
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// The stream is closed before the null check so it is not left open when the data is
			// not an image.
			in.close();
			if (bitmap == null) {
				// A null bitmap is turned into an IOException so that it shares the failure toast
				// with read and write errors.
				throw new IOException("not an image");
			}
			FileOutputStream out = new FileOutputStream(faceFile());
			// Re-encoded as JPEG at quality 90, overwriting the previous face file whatever format
			// was picked.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			showFace();
		} catch (IOException e) {
			Toast.makeText(this, "头像保存失败", Toast.LENGTH_SHORT).show();
		}
	}
}
