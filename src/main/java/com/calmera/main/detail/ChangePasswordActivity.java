/*
 * Lets the user change their password. The action bar's submit button reads three fields and
 * checks that none is blank and that the two new entries match. It then posts the old and new
 * passwords, with the stored user id and ticket, to the server. A JSON reply whose Status is
 * "Success" opens the login screen and passes it the phone number that init reads from the local
 * user table; any other reply or a network failure only shows a toast. init must run before any
 * click, because it binds the views and listeners that onClick uses.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.login.CalmeraLoginActivity;
import com.calmera.login.GetPasswordActivity;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.simplealertdialog.SimpleAlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

	/**
	 * Old, new and confirm password inputs; only their trimmed text is checked and sent.
	 */
	private EditText etOld, etNew, etCofirm;
	private ActionBar actionBar;
	private ImageButton imbReturn, ibTijiao;
	/**
	 * Phone number from the first stored CalmeraUserInfo row, set in init. It stays null when the
	 * table is empty or the query throws, and it is passed to the login screen as the "rgstype"
	 * extra in that state too.
	 */
	private String userid;
	private ProgressDialog progressDialog;
	private TextView title;
	private RelativeLayout rlColor;
	private TextView tv_find;
	private TextView tv_title;
	/**
	 * Extras copied in onCreate; an absent extra leaves its field null.
	 */
	private String des, cos, name, url, id;
	private TextView tv_des, tv_cos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_change_password);
		Intent intent = getIntent();
		des = intent.getStringExtra("des");
		cos = intent.getStringExtra("cos");
		name = intent.getStringExtra("name");
		url = intent.getStringExtra("url");
		id = intent.getStringExtra("id");
		init();
	}

	public void init() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.set_actionbar_layout);
		View mActionbarView = getActionBar().getCustomView();
		title = (TextView) mActionbarView.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout) mActionbarView.findViewById(R.id.rl_color);
		imbReturn = (ImageButton) mActionbarView.findViewById(R.id.imbtn_return);

		ibTijiao = (ImageButton) mActionbarView.findViewById(R.id.ib_tijiao);
		ibTijiao.setOnClickListener(this);

		imbReturn.setOnClickListener(this);
		title.setText("修改密码");
		etOld = (EditText) findViewById(R.id.et_old);
		etNew = (EditText) findViewById(R.id.et_nword);
		etCofirm = (EditText) findViewById(R.id.et_confrimword);
		tv_find = (TextView) findViewById(R.id.textView2);
		tv_find.setOnClickListener(this);
		// The local database is read once per init, and a DbException is only logged.
		DbUtils dbUtils = DbUtils.create(this);
		try {
			CalmeraUserInfo calmeraUserInfo = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			if (calmeraUserInfo != null) {
				userid = calmeraUserInfo.getPhone();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView2:
		case R.id.btn_getPasword:

			Intent intentw = new Intent(this, GetPasswordActivity.class);
			intentw.putExtra("phone", ValidateUtils.getPhone(this));
			// With CLEAR_TOP, if the target is already in the back stack, the activities above it
			// are finished instead of a new copy being stacked on top.
			intentw.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentw);
			break;
		case R.id.imbtn_return:
			Intent intent1 = new Intent(this, MainActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("type", "write");
			intent1.putExtras(mBundle);

			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			break;

		case R.id.ib_tijiao:
			// The dialog is shown before the input is validated, so each rejecting branch below
			// has to dismiss it itself.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();

			String _old = etOld.getText().toString().trim();
			String _new = etNew.getText().toString().trim();
			String _new2 = etCofirm.getText().toString().trim();
			// Because of the trimming, a field holding only spaces counts as empty.
			if (TextUtils.isEmpty(_old) || TextUtils.isEmpty(_new2) || TextUtils.isEmpty(_new)) {

				new SimpleAlertDialogFragment.Builder().setTitle("提示").setMessage("密码输入不能为空").setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create().show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
			} else if (!_new.equals(_new2)) {

				new SimpleAlertDialogFragment.Builder().setTitle("提示").setMessage("新密码两次输入不相同").setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create().show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
			} else {
				// The endpoint is the three constants concatenated in this order.
				String requestUrl = new StringBuilder(Constants.CALMERA_URL).append(Constants.JS_STRAT).append(Constants.JS_CHANGE_PASSWORD).toString();
				RequestParams params = new RequestParams();
				params.addBodyParameter("userid", ValidateUtils.getUserid(this));
				params.addBodyParameter("ticket", ValidateUtils.getTicket(this));
				params.addBodyParameter("old", _old);
				// The confirm field is sent as the new password; at this point it equals _new
				// because of the check above.
				params.addBodyParameter("new", _new2);

				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, requestUrl, params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println(responseInfo.contentType);
						System.out.println(responseInfo.result);
						System.out.println(responseInfo.result.toString());
						String response = responseInfo.result.toString();
						// Skip anything that precedes the JSON body; a body without one fails to parse
						response = response.substring(Math.max(response.indexOf("{"), 0));
						try {
							JSONObject json = new JSONObject(response);
							// A reply without a "Status" key throws JSONException, which is only
							// logged, so no toast appears for it.
							String status = (String) json.get("Status");
							if (status.equals("Success")) {
								Toast.makeText(ChangePasswordActivity.this, "修改密码成功", Toast.LENGTH_LONG).show();
								Intent intentChange = new Intent(ChangePasswordActivity.this, CalmeraLoginActivity.class);
								intentChange.putExtra("rgstype", userid);
								intentChange.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intentChange);

							} else {
								Toast.makeText(ChangePasswordActivity.this, "修改密码失败", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after both the success and the failure toast, and after a logged
						// parse error.
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The dialog is dismissed before the toast so the spinner does not stay
						// over a failed request.
						progressDialog.dismiss();
						Toast.makeText(ChangePasswordActivity.this, "登录失败，请检查大小写是否正确", Toast.LENGTH_LONG).show();

					}

				});
			}
		}
	}
}
