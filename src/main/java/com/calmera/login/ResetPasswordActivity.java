/*
 * Final step of password recovery: it takes the account and verification code that
 * ValidateCodeActivity passed as extras and has the user type a new password twice. It then posts
 * account, code and password to the reset endpoint. A "Success" status shows a confirmation and
 * opens CalmeraLoginActivity with the account under "rgstype". Any other status maps the server's
 * Message to a toast and leaves the user here. The return button goes back to GetPasswordActivity
 * with the account as "phone", which that screen writes into its number field in onCreate.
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

public class ResetPasswordActivity extends Activity implements OnClickListener {
	private ActionBar actionBar;
	private TextView title;
	private Button ibTijiao;
	private ImageButton imbReturn;
	/**
	 * These are set from the launching intent and sent unchanged with the reset request.
	 * getStringExtra gives null for either if the extra is absent.
	 */
	private String userid;
	private String code;
	private EditText etNew;
	private EditText etCofirm;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_reset_password);
		init();
	}
	
	/**
	 * Reads the extras here too, so userid and code are set before any click can use them.
	 */
	public void init(){
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.set_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		// The action bar's own submit button is hidden; submission goes only through btn_tijiao in
		// the content layout.
		view.findViewById(R.id.ib_tijiao).setVisibility(View.GONE);
		ibTijiao = (Button)findViewById(R.id.btn_tijiao );
		ibTijiao.setOnClickListener(this);
		imbReturn.setOnClickListener(this);
		title.setText("修改密码");
		etNew =(EditText) findViewById(R.id.et_nword);
		etCofirm = (EditText)findViewById(R.id.et_confrimword);
		userid = getIntent().getStringExtra("userid");
		code = getIntent().getStringExtra("code");
	}
	@Override
	public void onClick(View v) {
		String CITY_PATH_JSON;
		switch (v.getId()) {
		case R.id.btn_tijiao:
			// Shown before validation, so each validation branch below dismisses it before
			// breaking out of the switch.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			// Both fields are trimmed before comparing, so "abc " and "abc" count as equal, and
			// the trimmed value is what gets sent.
			String newpas = etNew.getText().toString().trim();
			String confirm = etCofirm.getText().toString().trim();
			if(TextUtils.isEmpty(confirm)||TextUtils.isEmpty(newpas)){
				SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
				.setTitle("提示").setMessage("密码输入不能为空")
			    .setPositiveButton(android.R.string.ok)
				.setRequestCode(1).create();
				alert.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;
			}
			// Checked after the emptiness test, so two empty fields show the empty-input alert
			// rather than the mismatch alert.
			if(!newpas.equals(confirm)){
				SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
				.setTitle("提示").setMessage("新密码两次输入不相同")
			    .setPositiveButton(android.R.string.ok)
				.setRequestCode(1).create();
				alert.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;
			}
			CITY_PATH_JSON = Constants.CALMERA_URL + Constants.JS_STRAT
					+ Constants.JS_RESET_PASSWORD;
			RequestParams params = new RequestParams();
			params.addBodyParameter("phone", userid);
			params.addBodyParameter("code", code);
			// confirm equals newpas at this point, so the value sent is the one typed in both
			// fields.
			params.addBodyParameter("password", confirm);
			
			HttpUtils http = new HttpUtils();
			// Asynchronous POST: the dialog stays up until one of the callbacks closes it.
			http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON,
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.contentType);
							System.out.println(responseInfo.result);
							System.out.println(responseInfo.result.toString());
							String 	resultStr = responseInfo.result.toString();
							// Parsing starts at the first '{' so that any text before the JSON
							// object is skipped; a body without one fails to parse below.
							int i = resultStr.indexOf("{");
							resultStr = resultStr.substring(Math.max(i, 0));
							JSONObject result;
							try {
								
								result = new JSONObject(resultStr);
								String status = (String) result
										.get("Status");
								// The success branch does not dismiss the dialog itself; the
								// dismiss after the try block closes it.
								if (status.equals("Success")) {
									
									Toast.makeText(ResetPasswordActivity.this,
											"修改密码成功", Toast.LENGTH_LONG)
											.show();
									Intent intent = new Intent(
											ResetPasswordActivity.this,
											CalmeraLoginActivity.class);
									// The account travels to the login screen under the key
									// "rgstype".
									intent.putExtra("rgstype",userid);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									progressDialog.dismiss();	
									String message = result
											.getString("Message");
									// Codes for a database error and for a missing, expired or
									// mismatched code get their own texts. Any other Message falls
									// back to the generic failure text.
									if (message.equals("Error_Query_Failed")) {
										Toast.makeText(ResetPasswordActivity.this,
												"服务器数据库错误", Toast.LENGTH_LONG)
												.show();
									} else if (message
											.equals("Error_Code_Notexist")) {
										Toast.makeText(ResetPasswordActivity.this,
												"验证码不存在", Toast.LENGTH_LONG)
												.show();
									} else if (message
											.equals("Error_Code_Timeout")) {
										Toast.makeText(ResetPasswordActivity.this,
												"验证码超时过期", Toast.LENGTH_LONG)
												.show();
									} else if (message
											.equals("Error_Code_Notmatch")) {
										Toast.makeText(ResetPasswordActivity.this,
												"验证码不匹配", Toast.LENGTH_LONG)
												.show();
									} else {
										Toast.makeText(ResetPasswordActivity.this,
												"修改密码失败", Toast.LENGTH_LONG)
												.show();
									}
								}
								
							} catch (JSONException e) {
								// A malformed reply shows the generic failure text. The dialog is
								// still closed below.
								Toast.makeText(ResetPasswordActivity.this,
										"修改密码失败", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							// Reached after every branch of the try, including the catch, so the
							// dialog closes whatever the reply contained.
							progressDialog.dismiss();

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Network or HTTP failures skip parsing entirely and show the same
							// generic failure text.
							progressDialog.dismiss();
							Toast.makeText(ResetPasswordActivity.this,
									"修改密码失败", Toast.LENGTH_LONG).show();

						}
					});

			
			
			break;
		case R.id.imbtn_return :
	// Back to the number-entry step: the account is passed in a Bundle under "phone", the key
	// GetPasswordActivity reads to prefill its field.
	Intent intent = new Intent(ResetPasswordActivity.this,GetPasswordActivity.class);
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
