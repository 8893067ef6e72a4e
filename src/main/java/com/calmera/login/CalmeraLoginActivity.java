/*
 * Logs a user in with a phone number and password, then copies the server's reply into the local
 * xUtils database before opening MainActivity. onCreate reads the launch extras, init wires the
 * views and listeners, and onClick dispatches on the clicked view's id. The login branch validates
 * the input, then POSTs asynchronously; on success the callback stores the user, the selected
 * package and book, that book's units, and its read, listen and speak classes, then starts
 * MainActivity. The username and password fields are refreshed from the text boxes on each click
 * and focus change, and the other branches read them too, for example the forgot-password intent.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraClass;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUnit;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * ClassName  	:  CalmeraLoginActivity
 * Package		:  com.calmera.login
 * Description	:  实现登录功能
 * 
 ******************************************************************************/
public class CalmeraLoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds only the centred, red server-error toast built in the success callback; every other
	 * message uses a throwaway Toast.
	 */
	private Toast toast;
	private EditText unameEt;
	private EditText upassEt;
	private TextView title;
	private ImageButton imbReturn;
	private Button rgsbtn;
	private Button loginbtn;
	private Button getpassword;
	private ActionBar actionBar;
	/**
	 * Trimmed text of the account box, rewritten by onClick and by the focus listener; the success
	 * callback declares a local of the same name, so this field keeps the typed text.
	 */
	private String username;
	private String password;
	/**
	 * A new dialog is created on each login click, and the callbacks dismiss whatever dialog this
	 * field holds when they run, so they act on the dialog of the latest click.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Starts as the bare base URL; onClick resets it to the base before appending the login path,
	 * so repeated clicks do not stack suffixes.
	 */
	private String CITY_PATH_JSON = Constants.CALMERA_URL;
	/**
	 * Sent as the request's "type" body parameter; the shown code only ever sets it to "phone".
	 */
	private String type;
	/**
	 * Filled from the login reply in the success callback, along with packageid below, and used as
	 * keys for the book, unit and class rows written there.
	 */
	private String bookid;
	private String packageid;
	//软件第一次启动时没有登录，登录完成之后，返回到相关的界面
	private String loginType;
	//从注册界面返回的登录，手机号显示过来
	private String rgstype;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_login);
		// Both extras are read only when the intent carries an extras bundle; otherwise loginType
		// and rgstype stay null, and init treats a null loginType like any value other than
		// "change".
		if(getIntent()!=null&&getIntent().getExtras()!=null){
			loginType = getIntent().getExtras().getString("type");
		rgstype=getIntent().getStringExtra("rgstype");
		}
		// init must run after setContentView, because its findViewById calls need the inflated
		// layout, and after the extras are read, because it branches on loginType.
		init();
	}

	/**
	 * 组件初始化
	 */
	public void init() {
		// Replaces the action bar content with a custom layout; this relies on the theme providing
		// an action bar, since getActionBar returns null when there is none.
		actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title = (TextView) view.findViewById(R.id.ancionbartext);
		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		// The back button starts hidden and is shown again below only when the screen was opened
		// with type "change".
		imbReturn.setVisibility(View.GONE);
		loginbtn = (Button) findViewById(R.id.btn_login);
		loginbtn.setOnClickListener(this);
		rgsbtn = (Button) findViewById(R.id.btn_loginregister);
		rgsbtn.setOnClickListener(this);
		getpassword = (Button) findViewById(R.id.btn_getPasword);
		getpassword.setOnClickListener(this);
		unameEt = (EditText) findViewById(R.id.tv_phoneoremail);
		upassEt = (EditText) findViewById(R.id.tv_loginpassword);
		//用户开始登陆，重新修改密码，回退时显示
		if(loginType!=null&&loginType.equals("change")){
			imbReturn.setVisibility(View.VISIBLE);
		}else{
			// Any other entry prefills the account box with the phone number passed back from
			// registration.
			unameEt.setText(rgstype);
		}
		imbReturn.setOnClickListener(this);
		title.setText("登录");
		// Validates the account on focus loss only. Examples: "abc" gets the error mark; an empty
		// box gets none; an e-mail address passes here but is rejected later by the login click,
		// which accepts phone numbers only.
		unameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				username = unameEt.getText().toString().trim();
				password = upassEt.getText().toString().trim();
				if(!hasFocus){
					if (!ValidateUtils.isMobileNO(username)&&!ValidateUtils.isEmail(username)&&username.length()!=0) {
						unameEt.setError("请输入合法的手机号码或邮箱");
					}
					
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Both boxes are read before the switch, so every branch sees the current text; the
		// forgot-password branch forwards this username.
		username = unameEt.getText().toString().trim();
		password = upassEt.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_login:
			// The dialog is shown before any check, so each validation branch below must dismiss
			// it before breaking out.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("正在登录...");
			progressDialog.show();
			if (!ValidateUtils.isNetworkConnected(this)) {
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			}
			// 用户名和密码都不能为空
			
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment.Builder()
						.setTitle("提示").setMessage("手机号码或密码不能为空")
						.setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create();
				fragment.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;
			}
			// Only a phone number selects a login type; anything else, including a valid e-mail
			// address, stops here with an alert.
			if (ValidateUtils.isMobileNO(username) == true) {
				type = "phone";
			}else {
				SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment.Builder()
						.setTitle("提示").setMessage("请输入合法的手机号")
						.setPositiveButton(android.R.string.ok)
						.setRequestCode(1).create();
				fragment.show(getFragmentManager(), "dialog");
				progressDialog.dismiss();
				break;
			}
			// Reset to the base first, so the URL is the base plus the start and login path
			// segments, whatever an earlier click left in the field.
			CITY_PATH_JSON = Constants.CALMERA_URL;
			CITY_PATH_JSON = CITY_PATH_JSON + Constants.JS_STRAT
					+ Constants.JS_LOGIN;
			// The login request sends three form fields: the type, the account and the password.
			RequestParams params = new RequestParams();
			params.addBodyParameter("type", type);
			params.addBodyParameter("account", username);
			params.addBodyParameter("password", password);
			HttpUtils http = new HttpUtils();
			// The request runs asynchronously, so onClick returns at the break below while the
			// dialog stays up until one of the callbacks dismisses it.
			http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.contentType);
							System.out.println(responseInfo.result);
							System.out.println((responseInfo.result).toString());
							try {
								String res = responseInfo.result.toString();
								// The reply may carry text in front of the JSON, so everything
								// before the first '{' is dropped. Example:
								// "ok{\"Status\":\"Success\"}" gives index 2 and the substring
								// "{\"Status\":\"Success\"}"; a reply with no '{' gives -1 and the
								// error toast.
								int index = res.indexOf("{");
								if (index == -1) {
									toast = Toast.makeText(
											getApplicationContext(), "服务器异常,请稍后再试！",
											Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									LinearLayout toastView = (LinearLayout) toast
											.getView();
									toastView.setBackgroundColor(getResources()
											.getColor(R.color.red));
									toast.setView(toastView);
									toast.show();
									progressDialog.dismiss();
								} else {
									res = res.substring(index);
									JSONObject result = new JSONObject(res);
									// get throws JSONException when the key is missing, and the
									// cast throws ClassCastException when the value is not a
									// string; only the former is caught below.
									String status = (String) result
											.get("Status");
									if (status.equals("Success")) {

										String userid = (String) result
												.get("UserID");
										String username = (String) result
												.get("UserName");
										String nikiname = (String) result
												.get("NikiName");
										String ticket = (String) result
												.get("Ticket");

										String tickettime = (String) result
												.get("TicketTime");
										String phone = (String) result
												.get("Phone");

										String email = (String) result
												.get("Email");
										String location = (String) result
												.get("Location");
										String usericon = (String) result
												.get("Usericon");
										String school = (String) result
												.get("School");
										String grade = (String) result
												.get("Grade");
										// These three lists are kept as raw JSON text in the user
										// row, not parsed here.
										String vipString = result
												.getString("Viplist");
										String pagString = result
												.getString("Packagelist");
										String SampleList = result
												.getString("Samplelist");
										String packageString = result
												.getString("Package");
										CalmeraUserInfo uif = new CalmeraUserInfo();
										uif.setUserid(userid);
										uif.setUsername(username);
										uif.setNikiname(nikiname);
										// 头像保存为路径的形式
										uif.setUsericon(Constants.CALMERA_URL
												+ "/" + usericon);
										uif.setTicket(ticket);
										uif.setTickettimeString(tickettime);
										uif.setPhone(phone);
										uif.setEmail(email);
										uif.setLocation(location);
										uif.setSchool(school);
										uif.setGrade(grade);
										uif.setViplistString(vipString);
										uif.setPackagelistString(pagString);
										uif.setSamleListString(SampleList);
										// 将登陆时间存储到数据库
										uif.setDate(System.currentTimeMillis());
										// The database is opened with the activity as context, and
										// the same handle is used for every read and write below,
										// all inside one try block.
										DbUtils db3 = DbUtils
												.create(CalmeraLoginActivity.this);
										try {
											// Only one user row is kept: the first stored row is
											// overwritten with whoever logs in now, whatever its
											// old userid, with the same fields a new row gets.
											CalmeraUserInfo entity = db3
													.findFirst(Selector
															.from(CalmeraUserInfo.class));
											if (entity != null) {
												entity.setUserid(userid);
												entity.setUsername(username);
												entity.setNikiname(nikiname);
												entity.setTicket(ticket);
												entity.setTickettimeString(tickettime);
												entity.setPhone(phone);
												entity.setEmail(email);
												entity.setUsericon(uif.getUsericon());
												entity.setLocation(location);
												entity.setSchool(school);
												entity.setGrade(grade);
												entity.setViplistString(vipString);
												entity.setPackagelistString(pagString);
												entity.setSamleListString(SampleList);
												entity.setDate(System
														.currentTimeMillis());
												db3.update(entity);
											} else {
												// With no user row yet, the new object is inserted,
												// and saveBindingId writes the generated id back
												// into it.
												db3.saveBindingId(uif);
											}
											// 数据库中存储当前用户的信息，操作，判断用户是否在使用
											CalmeraPackage calmeraPackage = new CalmeraPackage();
											// getString throws JSONException when Packageid is
											// missing; by then the user row above is already
											// written and is not rolled back.
											packageid = result
													.getString("Packageid");
											String packagename = result
													.getString("Packagename");
											calmeraPackage
													.setPackageid(packageid);
											calmeraPackage
													.setPackageBelong(packageString);
											calmeraPackage
													.setPackagename(packagename);
											calmeraPackage.setUserid(userid);
											// 修改之前选择的包和书籍，更新选择状态
											CalmeraPackage entitypackage2 = db3
													.findFirst(Selector
															.from(CalmeraPackage.class)
															.where("state",
																	"=",
																	Constants.PACKAGE_STATE_SELECT)
															.and("userid", "=",
																	userid));
											// 数据库中如果存在的话修改状态
											if (entitypackage2 != null) {
												entitypackage2
														.setState(Constants.PACKAGE_STATE_NOT_SELECT);
												db3.update(entitypackage2);
											}
											// The deselect above must run before this select: when
											// the returned package is the one already selected, it
											// is first cleared and then marked again; in the
											// reverse order it would end up unselected.
											CalmeraPackage package2 = db3
													.findFirst(Selector
															.from(CalmeraPackage.class)
															.where("packageid",
																	"=",
																	packageid)
															.and("userid", "=",
																	userid));
											if (package2 == null) {
												calmeraPackage
														.setState(Constants.PACKAGE_STATE_SELECT);
												db3.saveBindingId(calmeraPackage);
											} else {
												package2.setState(Constants.PACKAGE_STATE_SELECT);
												db3.update(package2);
											}
											bookid = result.getString("Bookid");
											JSONObject bookresult = result
													.getJSONObject("Bookinfo");
											String bookname = bookresult
													.getString("bookname");
											String press = bookresult
													.getString("press");
											String bookicon = bookresult
													.getString("bookicon");
											String publishtime = bookresult
													.getString("publishtime");
											String des = bookresult
													.getString("description");
											String wordsize = bookresult
													.getString("wordsize");
											String wordurl = bookresult
													.getString("wordurl");
											String chengetimeString = bookresult
													.getString("changetime");
											// An empty changetime leaves 0; a non-numeric value
											// throws NumberFormatException, which neither catch
											// block below handles.
											Integer chengetime = new Integer(0);
											if (!chengetimeString.equals("")) {
												chengetime = Integer
														.valueOf(chengetimeString);
											}											
											// 修改为以前的其他书籍状态改变
											List<CalmeraBook3> entityBook2 = db3
													.findAll(Selector
															.from(CalmeraBook3.class)
															.where("state",
																	"=",
																	Constants.BOOK_STATE_SELECT)
															.and("userid", "=",
																	userid)
															.and("packageid",
																	"=",
																	packageid));
											if (entityBook2 != null
													&& entityBook2.size() != 0) {
												// 会把所有的状态改为未选择，然后更新
												for (int i = 0; i < entityBook2
														.size(); i++) {
													entityBook2
															.get(i)
															.setState(
																	Constants.BOOK_STATE_NOT_SELECT);
												}
												db3.updateAll(entityBook2);
											}
											// Same deselect-then-select order as for packages. An
											// existing book row only gets its package id and state
											// updated; its name, icon and other metadata are
											// written only when the row is first created.
											CalmeraBook3 entityBook = db3
													.findFirst(Selector
															.from(CalmeraBook3.class)
															.where("bookid",
																	"=", bookid)
															.and("userid", "=",
																	userid)
															.and("packageid",
																	"=",
																	packageid));
											if (entityBook != null) {
												entityBook.setPackageid(packageid);
												entityBook
														.setState(Constants.BOOK_STATE_SELECT);
												db3.update(entityBook);
											} else {
												CalmeraBook3 book2 = new CalmeraBook3();
												book2.setBookicon(bookicon);
												book2.setBookid(bookid);
												book2.setPackageid(packageid);
												book2.setBookname(bookname);
												book2.setPublishTime(publishtime);
												book2.setDescription(des);
												book2.setState(Constants.BOOK_STATE_SELECT);
												book2.setUserid(userid);
												book2.setWordsize(wordsize);
												book2.setWordurl(wordurl);
												book2.setPress(press);
												db3.saveBindingId(book2);
											}
											// getJSONArray throws when the book has no "unit"
											// array; an empty array adds no units.
											JSONArray unitarray = bookresult
													.getJSONArray("unit");
											for (int i = 0; i < unitarray.length(); i++) {
												JSONObject unitobject = unitarray
														.getJSONObject(i);
												final CalmeraUnit unit = new CalmeraUnit();
												String unitidString = unitobject
														.getString("unitid");
												unit.setBookid(bookid);
												unit.setUnitid(unitidString);
												unit.setUnitname(unitobject
														.getString("unitname"));
												// optString returns an empty string for a missing
												// description or icon, where getString would throw
												// and abort the rest of the import.
												unit.setUnitdes(unitobject
														.optString("description"));
												unit.setUniticon(unitobject
														.optString("uniticon"));
												// A unit is looked up by unitid alone, not by book
												// or user, so a unit already stored is neither
												// re-inserted nor updated with the new name or icon.
												final CalmeraUnit unit2 = db3
														.findFirst(Selector
																.from(CalmeraUnit.class)
																.where("unitid",
																		"=",
																		unitidString));
												if (unit2 == null) {
													db3.saveBindingId(unit);
												}
												// Each unit must carry "read", "listen" and "speak"
												// arrays; a missing key throws JSONException and
												// stops the import at that point.
												JSONArray readarray = unitobject
														.getJSONArray("read");
												for (int j = 0; j < readarray
														.length(); j++) {
													JSONObject classObject = readarray
															.getJSONObject(j);
													CalmeraClass readclass = new CalmeraClass();
													String classid = classObject
															.getString("classid");
													readclass.setBookid(bookid);
													readclass
															.setUnitid(unitidString);
													readclass.setClassid(classid);
													readclass
															.setTitle(classObject
																	.getString("title"));
													readclass
															.setResurl(classObject
																	.getString("resurl"));
													readclass
															.setClassdes(classObject
																	.getString("description"));
													readclass
															.setPackageid(packageid);
													readclass
															.setAvailabitity(classObject
																	.getString("availability"));
													readclass
															.setSize(classObject
																	.getString("size"));
													// The literal type 1 is stored here while the
													// existence check below filters on
													// Constants.CALMERA_TYPE_READ. The two must agree, or
													// the check never finds this row and a new copy is
													// inserted on every login. The same holds for
													// 2/LISTEN and 3/SPEAK.
													readclass
															.setType(1);
													// Class rows are keyed by classid, type and
													// packageid but not userid, so users who share a
													// package share one class row, while the manager
													// rows below are kept per user.
													CalmeraClass findrCalmeraClass = db3
															.findFirst(Selector
																	.from(CalmeraClass.class)
																	.where(
																			"classid",
																			"=",
																			classid)
																	.and(
																			"type",
																			"=",
																			Constants.CALMERA_TYPE_READ)
																	.and(
																			"packageid",
																			"=",
																			packageid));
													if (findrCalmeraClass == null) {
														db3.saveBindingId(readclass);
													}
													// 存储班级管理器
													CalmeraClassManager findManager = db3
															.findFirst(Selector
																	.from(CalmeraClassManager.class)
																	.where(
																			"bookid",
																			"=",
																			bookid)
																	.and(
																			"classid",
																			"=",
																			classid)
																	.and("userid",
																			"=",
																			userid)
																	.and("type",
																			"=",
																			Constants.CALMERA_TYPE_READ));
													if (findManager == null) {
														CalmeraClassManager classManager = new CalmeraClassManager();
														classManager
																.setClassid(classid);
														classManager
																.setBookid(bookid);
														classManager
																.setType(Constants.CALMERA_TYPE_READ);
														classManager
																.setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
														classManager
																.setScore("0");
														// 标记所属的用户
														classManager
																.setUserid(userid);
														db3.saveBindingId(classManager);
													}
												}
												// Listen classes follow the same steps as read
												// classes, with type 2 on the class row and the
												// listen constant in both lookups and on the
												// manager.
												JSONArray listenarray = unitobject
														.getJSONArray("listen");
												for (int j = 0; j < listenarray
														.length(); j++) {
													JSONObject classObject = listenarray
															.getJSONObject(j);
													CalmeraClass readclass = new CalmeraClass();
													String classid = classObject
															.getString("classid");
													readclass.setBookid(bookid);
													readclass
															.setUnitid(unitidString);
													readclass.setClassid(classid);
													readclass
															.setTitle(classObject
																	.getString("title"));
													readclass
															.setResurl(classObject
																	.getString("resurl"));
													readclass
															.setClassdes(classObject
																	.getString("description"));
													readclass
															.setAvailabitity(classObject
																	.getString("availability"));
													readclass
															.setPackageid(packageid);
													readclass
															.setSize(classObject
																	.getString("size"));
													readclass
															.setType(2);
													CalmeraClass findrCalmeraClass = db3
															.findFirst(Selector
																	.from(CalmeraClass.class)
																	.where(
																			"classid",
																			"=",
																			classid)
																	.and(
																			"type",
																			"=",
																			Constants.CALMERA_TYPE_LISTEN)
																	.and(
																			"packageid",
																			"=",
																			packageid));
													if (findrCalmeraClass == null) {
														db3.saveBindingId(readclass);
													}
													// 存储班级管理器
													CalmeraClassManager findManager = db3
															.findFirst(Selector
																	.from(CalmeraClassManager.class)
																	.where(
																			"bookid",
																			"=",
																			bookid)
																	.and(
																			"classid",
																			"=",
																			classid)
																	.and("userid",
																			"=",
																			userid)
																	.and("type",
																			"=",
																			Constants.CALMERA_TYPE_LISTEN));
													if (findManager == null) {
														CalmeraClassManager classManager = new CalmeraClassManager();
														classManager
																.setClassid(classid);
														classManager
																.setBookid(bookid);
														classManager
																.setType(Constants.CALMERA_TYPE_LISTEN);
														classManager
																.setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
														classManager
																.setScore("0");
														classManager
																.setUserid(userid);
														db3.saveBindingId(classManager);
													}
												}
												// Speak classes repeat the same steps with type 3
												// and the speak constant.
												JSONArray speakarray = unitobject
														.getJSONArray("speak");
												for (int j = 0; j < speakarray
														.length(); j++) {
													JSONObject classObject = speakarray
															.getJSONObject(j);
													if (classObject != null) {
														CalmeraClass readclass = new CalmeraClass();
														String classid = classObject
																.getString("classid");
														readclass
																.setBookid(bookid);
														readclass
																.setUnitid(unitidString);
														readclass
																.setClassid(classid);
														readclass
																.setTitle(classObject
																		.getString("title"));
														readclass
																.setResurl(classObject
																		.getString("resurl"));
														readclass
																.setClassdes(classObject
																		.getString("description"));
														readclass
																.setAvailabitity(classObject
																		.getString("availability"));
														readclass
																.setPackageid(packageid);
														readclass
																.setSize(classObject
																		.getString("size"));
														readclass
																.setType(3);
														CalmeraClass findrCalmeraClass = db3
																.findFirst(Selector
																		.from(CalmeraClass.class)
																		.where(
																				"classid",
																				"=",
																				classid)
																		.and(
																				"type",
																				"=",
																				Constants.CALMERA_TYPE_SPEAK)
																		.and(
																				"packageid",
																				"=",
																				packageid));
														if (findrCalmeraClass == null) {
															db3.saveBindingId(readclass);
														}
														// 存储班级管理器
														CalmeraClassManager findManager = db3
																.findFirst(Selector
																		.from(CalmeraClassManager.class)
																		.where(
																				"bookid",
																				"=",
																				bookid)
																		.and(
																				"classid",
																				"=",
																				classid)
																		.and(
																				"userid",
																				"=",
																				userid)
																		.and(
																				"type",
																				"=",
																				Constants.CALMERA_TYPE_SPEAK));
														if (findManager == null) {
															CalmeraClassManager classManager = new CalmeraClassManager();
															classManager
																	.setClassid(classid);
															classManager
																	.setBookid(bookid);
															classManager
																	.setType(Constants.CALMERA_TYPE_SPEAK);
															classManager
																	.setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
															classManager
																	.setScore("0");
															classManager
																	.setUserid(userid);
															db3.saveBindingId(classManager);
														}
													}

												}
											}
										} catch (DbException e) {
											e.printStackTrace();
										}

										progressDialog.dismiss();
										// Reached after the import with the "typefirst" extra set
										// to "login"; FLAG_ACTIVITY_CLEAR_TOP finishes the
										// activities above an existing MainActivity instance in
										// the task instead of stacking a new screen on top.
										Intent intent = new Intent(
												CalmeraLoginActivity.this,
												MainActivity.class);
										intent.putExtra("typefirst", "login");
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									} else {
										progressDialog.dismiss();
										// getString throws JSONException when the failure reply
										// has no Message key, which the outer catch reports as a
										// parse failure; the dialog was already dismissed just
										// above.
										String message = result
												.getString("Message");
										// Two known server codes get their own text: a database
										// error on the server, and a wrong account or password.
										// Any other code shows a generic login failure.
										if (message.equals("Error_Query_Failed")) {
											Toast.makeText(
													CalmeraLoginActivity.this,
													"服务器数据库错误",
													Toast.LENGTH_LONG).show();
										} else if (message
												.equals("Error_Wrong_Password")) {
											Toast.makeText(
													CalmeraLoginActivity.this,
													"账号或密码错误",
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(
													CalmeraLoginActivity.this,
													"登录失败", Toast.LENGTH_LONG)
													.show();
										}
									}
								}
							} catch (JSONException e) {
								// A parse error raised after some rows were stored leaves those
								// rows in the database, and the user stays on the login screen.
								progressDialog.dismiss();
								Toast.makeText(CalmeraLoginActivity.this,
										"登录失败2，json解析失败", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Covers transport failures reported by HttpUtils, such as no reply or
							// an HTTP error status.
							progressDialog.dismiss();
							Toast.makeText(CalmeraLoginActivity.this,
									"登录失败3，网络异常", Toast.LENGTH_LONG).show();
						}
					});
			break;
		/*
		 * 注册 到注册界面
		 */
		case R.id.btn_loginregister:
			// Registration receives loginType, so that screen can carry on the same entry mode it
			// was given.
			Intent itent2 = new Intent(CalmeraLoginActivity.this,
					CalmeraRegisterActivity.class);
			itent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			itent2.putExtra("type", loginType);
			startActivity(itent2);
			break;
		/*
		 * 获取密码
		 */
		case R.id.btn_getPasword:
			Intent intent1 = new Intent(CalmeraLoginActivity.this,
					GetPasswordActivity.class);
				// The trimmed account text goes to the password-reset screen as "phone"; it is
				// passed even when empty or not a valid number.
				intent1.putExtra("phone", username);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			break;
		    /***
		     * 标题栏返回按钮
		     */
		case R.id.imbtn_return:
			// Shown only in "change" mode; this returns to MainActivity with type "userinfo" and
			// clears the activities stacked above it.
			Intent intent3=new Intent(CalmeraLoginActivity.this, MainActivity.class);
			intent3.putExtra("type", "userinfo");
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent3);
			break;
		default:
			break;
		}

	}

}
