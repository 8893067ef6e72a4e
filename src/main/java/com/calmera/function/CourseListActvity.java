/*
 * Shows the class list for one book and skill type. It reads bookid, packageid and type from the
 * launching intent, styles the action bar from the local book record, and hosts a
 * CourseListFragment that receives the same three values. Its buttons return to MainActivity, open
 * a confirm dialog that wipes this book's downloaded files for the type, or open Dis2Activity for
 * the whole package that the current package belongs to. Whole-package details come from the local
 * xUtils database; when they are missing, they are fetched from the server, stored, and looked up
 * again in the HTTP callback.
 */
package com.calmera.function;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.calmera.main.detail.Dis2Activity;
import com.bribera.domain.CalmeraAllPackage;
import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraClass;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUnit;
import com.bribera.util.BaseActivity;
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
import com.simplealertdialog.SimpleAlertDialog;
import com.simplealertdialog.SimpleAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListActvity extends BaseActivity implements View.OnClickListener,
		SimpleAlertDialog.OnClickListener{
	/**
	 * Set from the launching intent in onCreate before init runs; bookid and type scope every
	 * database query and the delete path.
	 */
	private String bookid;
	private String type;
	private ImageButton imbReturn,imBuyAll,delete,imDownloadAll;
	private RelativeLayout rlColor,rlBottom;
	private TextView title;
	/**
	 * One inner list of classes per unit, appended in unit order by loadListDate; each call
	 * appends without clearing what is already there.
	 */
	private List<List<CalmeraClass>> classlist = new ArrayList<List<CalmeraClass>>();
	private ActionBar actionBar;
	private String packageid;
	
	/**
	 * 启动Activitiy
	 * @param icicle Bundle
	 * return void
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_listen_info);
		// getExtras() is read directly, so the launching intent must carry these extras, and type
		// must be non-null because init and onClick call type.equals on it.
		bookid = getIntent().getExtras().getString("bookid");
		packageid=getIntent().getExtras().getString("packageid");
		type=getIntent().getExtras().getString("type");
		// init needs bookid, type and packageid already assigned, since it queries by them and
		// parses packageid.
		init();
		FragmentTransaction fragmentTransaction = getFragmentManager()  
				.beginTransaction();  
		CourseListFragment fg = new CourseListFragment();
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("bookid", bookid);
		b.putString("packageid" , packageid);
		fg.setArguments(b);
		// The fragment is placed in sample_content_fragment under the tag "top"; commit schedules
		// the add rather than running it at once.
		fragmentTransaction.add(R.id.sample_content_fragment, fg, "top");
		fragmentTransaction.commit();
	}
	
	/**
	 * 初始化界面
	 * return void
	 */
	public void init(){
		
		rlBottom = (RelativeLayout) findViewById(R.id.btn);
		imBuyAll = (ImageButton) findViewById(R.id.ib_buy_complete_package);
		imDownloadAll = (ImageButton) findViewById(R.id.ib_download_all);
		imBuyAll.setOnClickListener(this);
			
		actionBar = getActionBar();  
		// DISPLAY_SHOW_CUSTOM alone swaps the default title bar for the custom layout, whose views
		// are then found through getCustomView.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listeninfo_actionbar_layout);
		View aBarView = getActionBar().getCustomView();
		title = (TextView) aBarView.findViewById(R.id.ancionbartext);
		rlColor=(RelativeLayout) aBarView.findViewById(R.id.rl_color);
		imbReturn = (ImageButton) aBarView.findViewById(R.id.imbtn_return);
		// The button with id imb_addbook is held as delete; onClick sends it to the
		// delete-downloads dialog.
		delete = (ImageButton) aBarView.findViewById(R.id.imb_addbook);
		delete.setOnClickListener(this);
		imbReturn.setOnClickListener(this);
		DbUtils db = DbUtils.create(this);
		try {
			CalmeraBook3 book=(CalmeraBook3)db.findFirst(Selector.from(CalmeraBook3.class)
					.where("bookid", "=",bookid));
			if (book!=null) {
				// Colour and title suffix follow the type: listen is green, read blue, speak
				// orange. Any other type, or no stored book row, leaves the bar as laid out.
				if (type.equals(Constants.CALMERA_TYPE_LISTEN)) {
					rlColor.setBackgroundResource(R.color.green);
					title.setText(book.getBookname()+"听力课表");
				}else if (type.equals(Constants.CALMERA_TYPE_READ)) {
					rlColor.setBackgroundResource(R.color.blue);
					title.setText(book.getBookname()+"阅读课表");
				}else if (type.equals(Constants.CALMERA_TYPE_SPEAK)) {
					rlColor.setBackgroundResource(R.color.orange);
					title.setText(book.getBookname()+"口语课表");
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		//如果packageid大于1000000，整体购买应该显示
		if (Integer.parseInt(packageid)>1000000) {
			rlBottom.setVisibility(View.VISIBLE);
			imBuyAll.setVisibility(View.VISIBLE);
		}else{
			try {
				// Queries the first class record of this book and type whose download state is not
				// "already downloaded".
				CalmeraClassManager classManager = db.findFirst(Selector.from(CalmeraClassManager.class)
						.where("bookid", "=", bookid)
						.and("downloadstate","!=",Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD)
						.and("type", "=", type));
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 按钮监听 函数
	 * @param  v（点击控件View）
	 * return void 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent intent=new Intent(CourseListActvity.this,MainActivity.class);		
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the top and
			// finishes the activities above it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			startActivity(intent);
			break;
		case R.id.imb_addbook:
			// skillName stays empty for an unknown type, so the message then names no skill.
			String skillName="";
			if (type.equals(Constants.CALMERA_TYPE_LISTEN)) {
				skillName="听力";
			}else if (type.equals(Constants.CALMERA_TYPE_READ)) {
				skillName="阅读";
			}else if (type.equals(Constants.CALMERA_TYPE_SPEAK)) {
				 skillName="口语";
			}
			
			// Not cancelable, so the user must pick a button; request code 2 reaches
			// onDialogPositiveButtonClicked, which does not check it.
			SimpleAlertDialogFragment dialogFragment = new SimpleAlertDialogFragment.Builder()
				.setTitle("提示")
				.setMessage("您要删除本册已下载的"+skillName+"内容么")
				.setCancelable(false)
				.setPositiveButton("继续")
				.setNegativeButton("取消")
				.setRequestCode(2)
				.create();
			dialogFragment.show(getFragmentManager(), "dialog");
			break;	
			
		case R.id.ib_buy_complete_package:
			final DbUtils db = DbUtils.create(this);
			try {
				// This expects a local CalmeraPackage row for packageid. Its packageBelong names
				// the whole package to be sold.
				CalmeraPackage pack = (CalmeraPackage) db.findFirst(Selector
						.from(CalmeraPackage.class).where("packageid",
								"=",packageid));
				// packageBelong is the whole package's id; it is final so the HTTP callback below
				// can read it.
				final String packageBelong=pack.getPackageBelong();
				CalmeraAllPackage ac = (CalmeraAllPackage) db.findFirst(Selector.from(CalmeraAllPackage.class).where("packageid", "=",packageBelong));
				// With a cached whole-package row the detail screen opens at once; otherwise the
				// package list is downloaded first.
				if (ac!=null) {
					String id = ac.getPackageid();
					String des = ac.getDescription();
					String cos = ac.getPrice();
					String name = ac.getPackagename();
					String url = ac.getPackageicon();
					// Dis2Activity gets id, description, price, name and icon URL under the extra
					// keys id, des, cos, name and url.
					Intent i = new Intent(this, Dis2Activity.class);
					i.putExtra("id", id);
					i.putExtra("des", des);
					i.putExtra("cos", cos);
					i.putExtra("name", name);
					i.putExtra("url", url);
					startActivity(i);
				}else {
					final RequestParams params = new RequestParams();
					// userid and ticket come from ValidateUtils and are sent as POST body fields.
					params.addBodyParameter("userid", ValidateUtils.getUserid(this)); 
					params.addBodyParameter("ticket",ValidateUtils.getTicket(this)); 
					HttpUtils http = new HttpUtils();
					String CITY_PATH_JSON = Constants.CALMERA_URL +Constants.JS_STRAT + Constants.JS_GET_PACKAGELIST ;
					// send is asynchronous: onClick returns at once and onSuccess runs later on
					// the response body.
					http.send(HttpRequest.HttpMethod.POST,
							CITY_PATH_JSON,
							params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									System.out.println(responseInfo.contentType);
									System.out.println(responseInfo.result);
									
									System.out.println(responseInfo.result.toString());
									try {
										String result=responseInfo.result.toString();
										// Drops any text before the first "{" so JSONObject gets
										// the object. A body with no "{" is parsed whole and ends
										// in the JSONException catch below.
										result = result.substring(Math.max(result.indexOf("{"), 0));
										JSONObject jsonObject=new JSONObject(result);
										// The response must hold a "Package" array. Each entry
										// needs all seven fields, or getString/getInt throws and
										// the loop stops at that entry, keeping the rows already
										// saved.
										JSONArray resultArray=jsonObject.getJSONArray("Package");
										for (int i = 0; i < resultArray.length(); i++) {
											CalmeraAllPackage package1=new CalmeraAllPackage();
											JSONObject packageJsonObject=resultArray.getJSONObject(i);
											package1.setPackageid(packageJsonObject.getString("packageid"));
											package1.setPackagename((packageJsonObject.getString("packagename")));
											package1.setPrice((packageJsonObject.getString("price")));
											package1.setDescription((packageJsonObject.getString("description")));
											package1.setFinish((packageJsonObject.getInt("finish")));
											package1.setAppinit((packageJsonObject.getInt("appinit")));
											package1.setPackageicon((packageJsonObject.getString("packageicon")));
											
											CalmeraAllPackage packageEnttiy=(CalmeraAllPackage) db.findFirst(
													Selector.from(CalmeraAllPackage.class)
													.where("packageid", "=", packageJsonObject.getString("packageid")));
											// An existing row with the same packageid is deleted
											// before the new one is saved, so each id ends with
											// one row holding the latest server values.
											if (packageEnttiy==null) {
												db.saveBindingId(package1);
											}else {
												db.delete(packageEnttiy);
												db.saveBindingId(package1);
											}
											
										}
										// Looks the whole package up again now that the list is
										// stored; if the server list lacks it, nothing opens.
										CalmeraAllPackage ac = (CalmeraAllPackage) db.findFirst(Selector.from(CalmeraAllPackage.class).where("packageid", "=",packageBelong));
										if (ac!=null) {
											String id = ac.getPackageid();
											String des = ac.getDescription();
											String cos = ac.getPrice();
											String name = ac.getPackagename();
											String url = ac.getPackageicon();
											Intent i = new Intent(CourseListActvity.this, Dis2Activity.class);
											i.putExtra("id", id);
											i.putExtra("des", des);
											i.putExtra("cos", cos);
											i.putExtra("name", name);
											i.putExtra("url", url);
											startActivity(i);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (DbException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(HttpException error, String msg) {
									
								} 

					});
				}
			} catch (DbException e) {
				e.printStackTrace();
			}	
			break;		
		default:
			break;
		}
	}
	
	/**
	 * 加载数据
	 * return void
	 */
	public void loadListDate(){
		// For each unit of this book and type, the classes of that unit and type are appended as
		// one inner list, so classlist index i lines up with unit index i.
		DbUtils db = DbUtils.create(this);
		try {
			final List<CalmeraUnit> unitlist = db.findAll(Selector.from(CalmeraUnit.class)
					.where("bookid", "=", bookid)
					.and("type", "=",type));
			if (unitlist!=null) {
				for (int i = 0; i < unitlist.size(); i++) {
					String unitid=unitlist.get(i).getUnitid();
					final List<CalmeraClass> classLists = new ArrayList<CalmeraClass>();
					final List<CalmeraClass> unitLists = db.findAll(Selector.from(CalmeraClass.class)
							.where("unitid", "=",
									unitid)
							.and("type", "=",type));
					classlist.add(unitLists);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 点击确定删除所以下载
	 * return void
	 */
	@SuppressLint("SdCardPath")
	@Override
	public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		DbUtils db = DbUtils.create(this);
		try {
			// Every class record of this book and type is fetched, whatever its current download
			// state.
			List<CalmeraClassManager> list = db.findAll(Selector.from(CalmeraClassManager.class)
					.where("bookid", "=", bookid)
					.and("type", "=",type));
			// Only this book's classes of this type lose their files, and their records are reset:
			// not learned, not downloaded, progress 0.
			for (int i = 0; i < list.size(); i++) {
				// Files live under /sdcard/calmera/<type>/<classid>; for example, type 2 and class
				// 15 removes /sdcard/calmera/2/15.
				ValidateUtils.deleteDirectory("/sdcard/calmera/"+type+"/"+list.get(i).getClassid());
				list.get(i).setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
				list.get(i).setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD);
				list.get(i).setProgress(0.0f);
				// Each record is written back one at a time, and one catch covers the loop, so a
				// DbException part way leaves earlier records reset and later ones unchanged.
				db.update(list.get(i));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		// MainActivity is started here without CLEAR_TOP, unlike the return button.
		Intent intent=new Intent(CourseListActvity.this,MainActivity.class);		
		startActivity(intent);
	}

	/**
	 * Cancel does nothing beyond closing the dialog, so downloads stay in place.
	 */
	@Override
	public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		
	}
	
}
