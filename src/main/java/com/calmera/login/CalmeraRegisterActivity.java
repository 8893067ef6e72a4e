/*
 * Phone registration screen: the return button simply finishes, and the register button checks
 * network, empty fields and phone format before it posts the account to the server. A progress
 * dialog stays up until the request ends in either callback. On "Success" the login screen is
 * brought back with the phone number and this screen finishes; a user-exists message, any other
 * reply, reply text that is not JSON and a network failure each get their own toast.
 */
package com.calmera.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.simplealertdialog.SimpleAlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * ClassName  	:  CalmeraRegisterActivity
 * Package		:  com.calmera.login
 * Description	:  手机号注册，成功后回到登录界面并显示手机号
 ******************************************************************************/
public class CalmeraRegisterActivity extends Activity implements View.OnClickListener {
	private EditText unameEt;
	private EditText upassEt;
	/**
	 * Created anew on each register attempt and dismissed by whichever callback runs.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_register);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.listenmain_actionbar_layout);
		View view = actionBar.getCustomView();
		((TextView) view.findViewById(R.id.ancionbartext)).setText("注册");
		((ImageButton) view.findViewById(R.id.imbtn_return)).setOnClickListener(this);
		unameEt = (EditText) findViewById(R.id.et_register_phone);
		upassEt = (EditText) findViewById(R.id.et_register_password);
		((Button) findViewById(R.id.btn_register)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imbtn_return) {
			finish();
			return;
		}
		// Final because the success callback passes it on to the login screen.
		final String username = unameEt.getText().toString().trim();
		String password = upassEt.getText().toString().trim();
		// The network check runs first, so without a connection no input dialog is shown.
		if (!ValidateUtils.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			return;
		}
		// 与登录界面相同的检查：不能为空，必须是手机号
		String error = null;
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			error = "手机号码或密码不能为空";
		} else if (!ValidateUtils.isMobileNO(username)) {
			error = "请输入合法的手机号";
		}
		// Input errors show a dialog and send no request.
		if (error != null) {
			new SimpleAlertDialogFragment.Builder().setTitle("提示").setMessage(error)
					.setPositiveButton(android.R.string.ok).setRequestCode(1).create()
					.show(getFragmentManager(), "dialog");
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("正在注册...");
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("type", "phone");
		params.addBodyParameter("account", username);
		params.addBodyParameter("password", password);
		// The body carries type "phone", the account and the password.
		new HttpUtils().send(HttpRequest.HttpMethod.POST,
				Constants.CALMERA_URL + Constants.JS_STRAT + Constants.JS_REGISTER, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.dismiss();
						try {
							String res = responseInfo.result;
							// Parsing starts at the first "{", so text before the JSON is skipped,
							// e.g. "ok{...}" parses from index 2; with no "{" indexOf gives -1,
							// Math.max makes it 0, and an HTML error page then fails to parse and
							// shows the JSON toast.
							JSONObject result = new JSONObject(res.substring(Math.max(res.indexOf("{"), 0)));
							if ("Success".equals(result.getString("Status"))) {
								Toast.makeText(CalmeraRegisterActivity.this, "注册成功",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(CalmeraRegisterActivity.this,
										CalmeraLoginActivity.class);
								// The login screen shows this number in its phone field, so the
								// new user only types the password.
								intent.putExtra("rgstype", username);
								// CLEAR_TOP returns to the login screen already below this one
								// instead of opening a second copy.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} else if ("Error_User_Exist".equals(result.getString("Message"))) {
								Toast.makeText(CalmeraRegisterActivity.this, "该手机号已注册",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(CalmeraRegisterActivity.this, "注册失败",
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(CalmeraRegisterActivity.this, "注册失败，json解析失败",
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						Toast.makeText(CalmeraRegisterActivity.this, "注册失败，网络异常",
								Toast.LENGTH_LONG).show();
					}
				});
	}
}
