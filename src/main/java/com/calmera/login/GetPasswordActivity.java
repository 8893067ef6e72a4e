/*
 * First step of password recovery: the user enters a phone number, and the server is asked to send
 * a verification code to it. The field starts out filled from the "phone" extra. onClick checks
 * connectivity, then that the input is non-empty, then that it is a mobile number, and only then
 * posts to the send-code endpoint. A "Success" status opens ValidateCodeActivity with the number
 * as "userid"; other statuses and errors show toasts. The other buttons open registration or go
 * back to login. A new progress dialog is created on every submit and is dismissed in the
 * validation branches and in the response handlers.
 */
package com.calmera.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class GetPasswordActivity extends Activity implements OnClickListener{
	private ActionBar actionBar;
	private TextView title;
	private EditText unameEt;
	private Button loginbtn;
	private Button rgsbtn;
	private ImageButton imbReturn;
	private ProgressDialog progressDialog;
	/**
	 * Starts as the base URL only; each submit overwrites it with base + JS_STRAT + JS_SENDCODE
	 * before sending.
	 */
	private String CITY_PATH_JSON = Constants.CALMERA_URL;
	private Toast toast;
	private String  phone;
	/**
	 * Set from the trimmed input on every click, whichever button was pressed. The response
	 * callback reads this field when the reply arrives, not a copy taken at send time.
	 */
	private String username;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_getpassword);
		// init must run before the extra is read, because it looks up unameEt, which the number is
		// written into.
		init();
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		unameEt.setText(phone);
		
		
	}
	/**
	 * Wires the custom action bar's return button and the two layout buttons to this activity's
	 * onClick, and looks up the number field; it relies on setContentView having run, since
	 * findViewById searches the content layout.
	 */
	public void init(){
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		loginbtn = (Button)findViewById(R.id.btn_login);
		loginbtn.setOnClickListener(this);
		rgsbtn =(Button) findViewById(R.id.btn_loginregister);
		rgsbtn.setOnClickListener(this);
		unameEt = (EditText)findViewById(R.id.tv_phoneoremail);
		imbReturn.setOnClickListener(this);
		
		title.setText("找回密码");
	
	}
	@Override
	public void onClick(View v) {
		username = unameEt.getText().toString().trim();
	
		switch (v.getId()) {
		case R.id.btn_login:
			// The dialog is shown before any check, so each failing branch below dismisses it and
			// breaks out of the switch without sending.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			// Connectivity is checked first, so with no network an empty or malformed number gets
			// only the network toast.
			if(!ValidateUtils.isNetworkConnected(this)){
				
					Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
				
				
				
			}else{
			if (TextUtils.isEmpty(username)) {
				SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
						.setTitle("提示").setMessage("手机号码或邮箱不能为空")
					    .setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create();
				alert.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;
			}
			// The request below always declares type "phone", so the input must pass
			// ValidateUtils.isMobileNO to get this far.
			if(!ValidateUtils.isMobileNO(username)){
				SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
						.setTitle("提示").setMessage("请输入合法的手机号")
					    .setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create();
				alert.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;

			}
			
			CITY_PATH_JSON = Constants.CALMERA_URL + Constants.JS_STRAT
					+ Constants.JS_SENDCODE;
			RequestParams params = new RequestParams();
			params.addBodyParameter("account", username);
			params.addBodyParameter("type", "phone");
			HttpUtils http = new HttpUtils();
			// Asynchronous POST: onClick returns at once, and the reply is handled in the
			// callbacks below.
			http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON,
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.contentType);
							System.out.println(responseInfo.result);
							System.out.println(responseInfo.result.toString());
							String r;
							try {
								r = responseInfo.result.toString();
								// Any prefix before the first '{' is dropped. For example, for a
								// body of x{"Status":"Success"}, i is 1 and parsing starts at the
								// brace. With no '{' at all, the reply is reported as a server
								// error rather than parsed.
								int i = r.indexOf("{");
								if (i == -1) {
									toast = Toast.makeText(
											getApplicationContext(),
											"服务器异常,请稍后再试！",
											Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									// The toast's default view is cast to LinearLayout so its
									// background can be tinted red before the toast is shown
									// centred.
									LinearLayout toast_view = (LinearLayout) toast
											.getView();
									toast_view.setBackgroundColor(getResources()
											.getColor(R.color.red));
									toast.setView(toast_view);
									toast.show();
									progressDialog.dismiss();

								} else {
									String res = r.substring(i);
									JSONObject result = new JSONObject(res);
									// get throws JSONException when "Status" is absent, and that
									// lands in the catch below.
									String status = (String) result.get("Status");
									if (status.equals("Success")) {
										progressDialog.dismiss();
									 // The trimmed number goes out as "userid", which
									 // ValidateCodeActivity reads in its init. CLEAR_TOP finishes
									 // any activities above an existing instance of the target in
									 // the task.
									 Intent intent = new Intent (GetPasswordActivity.this,ValidateCodeActivity.class);
									 intent.putExtra("userid", username);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									 startActivity(intent);
										
									} else {
										progressDialog.dismiss();
										String message = result
												.getString("Message");
										// Two known Message codes get specific toasts; any other
										// code, including an unexpected one, gets the generic
										// send-failure toast.
										if (message.equals("Error_Sendcd_Failed")) {
											Toast.makeText(GetPasswordActivity.this,"信息发送失败",Toast.LENGTH_LONG).show();
											
										}else if (message
												.equals("Error_Empty_Account")) {
											Toast.makeText(GetPasswordActivity.this,"账号为空",Toast.LENGTH_LONG).show();
										
										}else {
											Toast.makeText(GetPasswordActivity.this,"发送失败",Toast.LENGTH_LONG).show();
										}
									}
								}

							} catch (JSONException e) {
								progressDialog.dismiss();
								Toast.makeText(GetPasswordActivity.this, "登录失败，请检查大小写是否正确", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							progressDialog.dismiss();
							Toast.makeText(GetPasswordActivity.this, "登录失败，请检查大小写是否正确", Toast.LENGTH_LONG).show();
						}
					});

		}

			break;
	// Registration is opened on top of this screen without passing the typed number.
	case R.id.btn_loginregister:
		Intent itent= new Intent(this,CalmeraRegisterActivity.class);
		
		startActivity(itent);
		break;
	case R.id.imbtn_return:
		// Return opens the login screen with type "userinfo" instead of finishing this activity.
		Intent intent = new Intent (GetPasswordActivity.this,CalmeraLoginActivity.class);
		intent.putExtra("type", "userinfo");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);
		break;
		default:
			break;
		}
	}
	
  
	
	

}
