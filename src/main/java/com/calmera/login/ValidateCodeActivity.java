/*
 * Middle step of password recovery: the user types the code sent to the account received as
 * "userid", and the code is checked on the server. A "Success" status opens ResetPasswordActivity
 * with both the account and the code; that screen sends them again with the new password. Other
 * statuses, malformed replies and network errors show toasts and keep the user on this screen. The
 * return button goes back to GetPasswordActivity with the account as "phone".
 */
package com.calmera.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.util.Constants;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.simplealertdialog.SimpleAlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateCodeActivity extends Activity implements OnClickListener{
	private ActionBar actionBar;
	private TextView title;
	private Button ibTijiao;
	
	private ImageButton imbReturn;
	private EditText etOld;
	/**
	 * Account from GetPasswordActivity. It is sent as "account" with the check request and
	 * forwarded to the reset screen.
	 */
	private String userid;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_validate_code);
		init();
	}
	public void init(){
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.set_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		// Hides the action bar's submit button; btn_tijiao in the layout is the submit control
		// wired here.
		view.findViewById(R.id.ib_tijiao).setVisibility(View.GONE);
		ibTijiao = (Button)findViewById(R.id.btn_tijiao );
		ibTijiao.setOnClickListener(this);
		imbReturn.setOnClickListener(this);
		title.setText("验证手机");
		etOld = (EditText)findViewById(R.id.et_old);
		userid = getIntent().getStringExtra("userid");

	}
	@Override
	public void onClick(View v) {
		String CITY_PATH_JSON;
		switch (v.getId()) {
		case R.id.btn_tijiao:
			
			// The dialog is shown before the empty check, so that branch must dismiss it before
			// breaking out.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			
			String code = etOld.getText().toString().trim();
			if(TextUtils.isEmpty(code)){
				SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
				.setTitle("提示").setMessage("验证码输入不能为空")
			    .setPositiveButton(android.R.string.ok)
				.setRequestCode(1).create();
				alert.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;
			}
			// Rebuilt on each click from the shared base URL plus the check-code path.
			CITY_PATH_JSON = Constants.CALMERA_URL + Constants.JS_STRAT
					+ Constants.JS_CHECKCODE;
			RequestParams params = new RequestParams();
			params.addBodyParameter("account", userid);
			// type is always "phone", matching the send-code request made by GetPasswordActivity
			// for the same account.
			params.addBodyParameter("type", "phone");
			params.addBodyParameter("code", code);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON,
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.contentType);
							System.out.println(responseInfo.result);
							System.out.println(responseInfo.result.toString());
							String 	resultStr = responseInfo.result.toString();
							int i = resultStr.indexOf("{");
							// For a body such as x{"Status":"Success"}, i is 1 and parsing starts
							// at the brace. When i is -1, Math.max turns it into 0, so substring
							// keeps the whole body instead of throwing.
							resultStr = resultStr.substring(Math.max(i, 0));
							JSONObject result;
							try {
								
								result = new JSONObject(resultStr);
								String status = (String) result
										.get("Status");
								// The success branch leaves the dialog open; the dismiss after the
								// try block closes it.
								if (status.equals("Success")) {
									Intent intent = new Intent(
											ValidateCodeActivity.this,
											ResetPasswordActivity.class);
									intent.putExtra("userid",userid);
									// The code typed here is forwarded, so ResetPasswordActivity
									// sends it without asking for it again.
									intent.putExtra("code", code);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									progressDialog.dismiss();	
									String message = result
											.getString("Message");
									// Only two Message codes get specific texts; any other code
									// shows the generic failure text.
									if (message.equals("Error_Query_Failed")) {
										Toast.makeText(ValidateCodeActivity.this,
												"服务器数据库错误", Toast.LENGTH_LONG)
												.show();
									} else if (message
											.equals("Error_Wrong_Password")) {
										Toast.makeText(ValidateCodeActivity.this,
												"账号或密码错误", Toast.LENGTH_LONG)
												.show();
									} else {
										Toast.makeText(ValidateCodeActivity.this,
												"登录失败", Toast.LENGTH_LONG)
												.show();
									}
								}
								
							} catch (JSONException e) {
								// A body that is not valid JSON, or one without "Status" or
								// "Message", ends up here. The dialog is then closed by the
								// dismiss that follows.
								Toast.makeText(ValidateCodeActivity.this,
										"验证失败", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							progressDialog.dismiss();

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							progressDialog.dismiss();
							Toast.makeText(ValidateCodeActivity.this,
									"验证失败", Toast.LENGTH_LONG).show();

						}
					});

			
			
			
			break;
		case R.id.imbtn_return:
			// The account is returned under "phone" so GetPasswordActivity can prefill its number
			// field; CLEAR_TOP drops activities above an existing instance.
			Intent intent = new Intent(ValidateCodeActivity.this,GetPasswordActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("phone", userid);
			intent.putExtras(mBundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			break;
		default:
			break;
		}
	}


}
