/*
 * Lets the user change one profile field and keeps the local database in step with the server.
 * Submitting shows a progress dialog, checks the network, then posts the trimmed text; only the
 * email branch validates it first. The request callback parses the reply and, on success, writes
 * the value into the stored user row and opens UserinfoCompleteActivity; otherwise it shows the
 * server's message. The three branches repeat the same request and reply handling, differing only
 * in the field name and the setter used.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改email
 * */
public class ChangeEmailActivity extends Activity implements View.OnClickListener {
	/**
	 * Edits one user field, chosen by the "type" extra: "email", "username" or "nikiname". The new
	 * value is posted to E_userupdate.php and copied into the local CalmeraUserInfo row once the
	 * server reports success.
	 */
	private EditText et;
	private RelativeLayout rlColor;
	private TextView title;
	private ImageButton imbReturn;
	private Button submit;
	private ActionBar actionBar;
	/**
	 * Holds the "type" extra; it selects the hint and title in init and the branch in onClick, and
	 * equals is called on it, so the caller must set it.
	 */
	private String type;
	private ProgressDialog progressDialog;
	/**
	 * Sent as the userid body parameter with each update, exactly as read from the "userid" extra.
	 */
	private String userid;
	private String cos;
	private TextView tv_cos;
	private TextView tv_des;
	private String url;
	private String name;
	private String id;
	private String des;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_change_email);
		// Both extras are read before init, which branches on type.
		type = getIntent().getStringExtra("type");
		userid = getIntent().getStringExtra("userid");
		init();
	}

	public void init() {
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout) view.findViewById(R.id.rl_color);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);

		imbReturn.setOnClickListener(this);
		et = (EditText) findViewById(R.id.tv_phoneoremail);
		submit = (Button) findViewById(R.id.btn_submit);
		submit.setOnClickListener(this);
		// A type other than the three leaves the hint and title as the layouts define them.
		if (type.equals("email")) {
			et.setHint("邮箱");
			title.setText("修改邮箱");
		} else if (type.equals("username")) {
			et.setHint("真实姓名");
			title.setText("真实姓名");
		} else if (type.equals("nikiname")) {
			et.setHint("昵称");
			title.setText("修改昵称");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// The dialog is shown before the network and input checks, so the paths below that end
			// the attempt call dismiss themselves.
			progressDialog = new ProgressDialog(ChangeEmailActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			// Declared final so the request callbacks, which run after onClick returns, can use it
			// to update the stored user.
			final DbUtils dbUtils = DbUtils
					.create(ChangeEmailActivity.this);
			if (ValidateUtils.isNetworkConnected(this)) {
				if (type.equals("username")) {
					// Trimmed before sending, so "  Ann " is posted and stored as "Ann"; unlike
					// the email branch, no check runs here, so an empty value is posted too.
					final String username = et.getText().toString().trim();
					RequestParams params = new RequestParams();

					// All three fields go to the same endpoint; the field parameter names which
					// user field the value is for.
					params.addBodyParameter("userid", userid);
					params.addBodyParameter("field", "username");
					params.addBodyParameter("value", username);
					HttpUtils http = new HttpUtils();
					String CITY_PATH_JSON = Constants.CALMERA_URL;
					// The path is appended to Constants.CALMERA_URL, so the base address is
					// defined in one place.
					CITY_PATH_JSON += "/api_private/E_userupdate.php";
					http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									// The content type and raw body are printed to standard output
									// before parsing.
									System.out
											.println(responseInfo.contentType);
									System.out.println(responseInfo.result);
									System.out.println(responseInfo.result
											.toString());
									try {
										String res = responseInfo.result
												.toString();
										// The response may carry text before the JSON object, so
										// parsing starts at the first "{". For example, in
										// "ok{\"Status\":\"Success\"}" the object starts at index
										// 2. A body without one fails to parse and only closes the
										// dialog.
										int startI = res.indexOf("{");
										res = res.substring(Math.max(startI, 0));
										JSONObject result = new JSONObject(res);
										// A reply without Status or Message makes get throw
										// JSONException, which the outer catch turns into a closed
										// dialog.
										if (((String) result.get("Status"))
												.equals("Success")) {
											Intent intent = new Intent(
													ChangeEmailActivity.this,
													UserinfoCompleteActivity.class);
											try {
												// The first CalmeraUserInfo row is taken to be the
												// current user. It is updated only after the server
												// accepts the change, so the local copy follows the
												// server.
												CalmeraUserInfo user = dbUtils.findFirst(Selector
														.from(CalmeraUserInfo.class));
												user.setUsername(username);
												// update writes the changed object back to its row.
												dbUtils.update(user);
												progressDialog.dismiss();
											} catch (DbException e) {
												e.printStackTrace();
											}

											// The page change sits outside the inner try, so it
											// happens even when the local update threw
											// DbException.
											startActivity(intent);
										} else {
											// On any other Status, for example "Fail", the
											// server's Message text is shown and the dialog
											// closed, but this page stays open so the user can
											// edit and submit again.
											Toast.makeText(
													ChangeEmailActivity.this,
													(String) result
															.get("Message"), Toast.LENGTH_SHORT)
													.show();
											progressDialog.dismiss();
										}

									} catch (JSONException e) {
										progressDialog.dismiss();
										e.printStackTrace();
									}

								}

								// Called when the request itself fails; the dialog closes and a
								// toast asks the user to check the connection, with no retry.
								@Override
								public void onFailure(HttpException error,
										String msg) {
									progressDialog.dismiss();
									Toast.makeText(ChangeEmailActivity.this,
											"修改E-mail，请检查网络连接", Toast.LENGTH_LONG).show();
								}

							});
				} else if (type.equals("nikiname")) {
					// Same flow as the username branch; only the field name and the setter differ.
					final String nikiname = et.getText().toString().trim();
					RequestParams params = new RequestParams();

					params.addBodyParameter("userid", userid);
					params.addBodyParameter("field", "nikiname");
					params.addBodyParameter("value", nikiname);
					HttpUtils http = new HttpUtils();
					String CITY_PATH_JSON = Constants.CALMERA_URL;
					CITY_PATH_JSON += "/api_private/E_userupdate.php";
					http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									System.out
											.println(responseInfo.contentType);
									System.out.println(responseInfo.result);
									System.out.println(responseInfo.result
											.toString());
									try {
										String res = responseInfo.result
												.toString();
										int startI = res.indexOf("{");
										res = res.substring(Math.max(startI, 0));
										JSONObject result = new JSONObject(res);
										if (((String) result.get("Status"))
												.equals("Success")) {
											Intent intent = new Intent(
													ChangeEmailActivity.this,
													UserinfoCompleteActivity.class);
											try {
												CalmeraUserInfo user = dbUtils.findFirst(Selector
														.from(CalmeraUserInfo.class));
												// Stores the new nikiname locally, after the server
												// accepted it.
												user.setNikiname(nikiname);
												dbUtils.update(user);
												progressDialog.dismiss();
											} catch (DbException e) {
												e.printStackTrace();
											}

											startActivity(intent);
										} else {
											Toast.makeText(
													ChangeEmailActivity.this,
													(String) result
															.get("Message"), Toast.LENGTH_SHORT)
													.show();
											progressDialog.dismiss();
										}

									} catch (JSONException e) {
										progressDialog.dismiss();
										e.printStackTrace();
									}

								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									progressDialog.dismiss();
									Toast.makeText(ChangeEmailActivity.this,
											"修改E-mail，请检查网络连接", Toast.LENGTH_LONG).show();
								}

							});
				} else if (type.equals("email")) {
					final String email = et.getText().toString().trim();
					// The email is validated locally before any request; an invalid one ends the
					// attempt with a toast and no server call.
					if (ValidateUtils.isEmail(email)) {
						RequestParams params = new RequestParams();

						params.addBodyParameter("userid", userid);
						params.addBodyParameter("field", "email");
						params.addBodyParameter("value", email);
						HttpUtils http = new HttpUtils();
						String CITY_PATH_JSON = Constants.CALMERA_URL;
						CITY_PATH_JSON += "/api_private/E_userupdate.php";
						http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params,
								new RequestCallBack<String>() {

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										System.out
												.println(responseInfo.contentType);
										System.out.println(responseInfo.result);
										System.out
												.println(responseInfo.result
														.toString());
										try {
											String res = responseInfo.result
													.toString();
											int startI = res.indexOf("{");
											res = res.substring(Math.max(startI, 0));
											JSONObject result = new JSONObject(
													res);
											// Same handling as the other two branches, with
											// setEmail writing the checked address.
											if (((String) result.get("Status"))
													.equals("Success")) {
												Intent intent = new Intent(
														ChangeEmailActivity.this,
														UserinfoCompleteActivity.class);
												try {
													CalmeraUserInfo user = dbUtils.findFirst(Selector
															.from(CalmeraUserInfo.class));
													user.setEmail(email);
													dbUtils.update(user);
													progressDialog.dismiss();
												} catch (DbException e) {
													e.printStackTrace();
												}

												startActivity(intent);
											} else {
												Toast.makeText(
														ChangeEmailActivity.this,
														(String) result
																.get("Message"),
														Toast.LENGTH_SHORT).show();
												progressDialog.dismiss();
											}

										} catch (JSONException e) {
											progressDialog.dismiss();
											e.printStackTrace();
										}

									}

									@Override
									public void onFailure(
											HttpException error, String msg) {
										progressDialog.dismiss();
										Toast.makeText(ChangeEmailActivity.this,
												"修改E-mail，请检查网络连接", Toast.LENGTH_LONG)
												.show();
									}

								});
					}else {
						Toast.makeText(this, "请输入正确的Email", Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}

				} else {
					Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			} else {
				// 无网络时关闭加载框
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
			break;
		case R.id.imbtn_return:
			// Return opens UserinfoCompleteActivity with no extras or flags, the same page a
			// successful update leads to.
			Intent intent = new Intent(ChangeEmailActivity.this,
					UserinfoCompleteActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
