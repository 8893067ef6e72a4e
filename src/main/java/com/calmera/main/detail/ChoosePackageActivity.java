/*
 * Lists the signed-in user's learning packages and samples, lets the user pick one, and redeems
 * activation codes. init reads the first stored CalmeraUserInfo row and parses its package and
 * sample JSON strings into CalmeraPackage objects. It inserts unseen ones into the local database,
 * carries over the stored selection state for known ones, and gives the shared packgelist to the
 * adapter. Tapping a row marks that package as selected in the database and opens
 * ChooseBookActivity. A successful activation rewrites the user's stored list strings and
 * relaunches this activity, so init parses them again.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUserInfo;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick, switching on view id, serves the action bar return button, the activation button
 * and the add-package button.
 */
public class ChoosePackageActivity extends BaseActivity implements View.OnClickListener {

	private ActionBar actionBar;
	private ImageButton imbReturn;
	private ListView packageListView;
	/**
	 * Its data list is packgelist itself, so a list view position indexes packgelist directly in
	 * the item click handler.
	 */
	private MypackgeListAdapter myadpter;

	private EditText formatCode;
	/**
	 * Read from the launching intent and passed on unchanged to ChooseBookActivity; null when the
	 * intent has no "type" extra.
	 */
	private String type;
	/**
	 * Taken from the stored user row in init; sent with activation requests and stamped on every
	 * parsed package.
	 */
	private String userid;
	private List<CalmeraPackage> packgelist = new ArrayList<CalmeraPackage>();
	private ImageView ibFormat;
	private ProgressDialog progressDialog;
	private DisplayImageOptions options;
	private ImageButton addPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_choese_package);
		type = getIntent().getStringExtra("type");

		init();
	}

	public void init() {

		// 设置自定义的标题栏
		actionBar = getActionBar();
		// With only DISPLAY_SHOW_CUSTOM set, the standard title and home views are hidden, so the
		// custom layout's text view acts as the title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listen_actionbar_layout);
		View view = getActionBar().getCustomView();

		TextView titleTextView = (TextView) view.findViewById(R.id.ancionbartext);

		titleTextView.setText("学习包选择");

		ImageButton imbookButton = (ImageButton) view.findViewById(R.id.imb_addbook);
		// The shared action bar layout has an add-book button that has no use here; INVISIBLE
		// hides it but keeps its space.
		imbookButton.setVisibility(View.INVISIBLE);

		imbReturn = (ImageButton) view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		// 根据cantent 获得listview
		packageListView = (ListView) findViewById(R.id.lv_packagelist);

		// 获得各种控件，赋值等操作
		ibFormat = (ImageView) findViewById(R.id.im_format);
		ibFormat.setOnClickListener(this);

		formatCode = (EditText) findViewById(R.id.et_code);

		// The default package image shows while loading, for an empty URI and on failure; images
		// are cached in memory and on disk and drawn with corners rounded by 20 px.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.package_default).showImageForEmptyUri(R.drawable.package_default)
				.showImageOnFail(R.drawable.package_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		addPackage = (ImageButton) findViewById(R.id.ib_add_package);
		addPackage.setOnClickListener(this);

		// 对输入框的文字监听，若为空，则不能使用激活码

		formatCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The activation button is shown only while the code field holds text, and hides
				// again whenever the field is emptied.
				if (formatCode.length() == 0) {

					ibFormat.setVisibility(View.INVISIBLE);

				} else {
					ibFormat.setVisibility(View.VISIBLE);
				}

			}

			// 编辑框的文本改变之前执行
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// 编辑框的文本改变之后执行
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Only the first CalmeraUserInfo row is read; if there is none, userid stays null and the
		// list stays empty.
		DbUtils db = DbUtils.create(this);
		try {
			CalmeraUserInfo userinfo = db.findFirst(Selector.from(CalmeraUserInfo.class));
			if (userinfo != null) {
				userid = userinfo.getUserid();

				// 获得packagelist列表
				String packgelistString = userinfo.getPackagelistString();

				// An empty string means the user has no packages, so this part adds nothing.
				if (packgelistString.equals("")) {

				} else {
					// 把packagelist列表转换成类对象数组判空，然后保存在本地数据库
					JSONArray pArray = new JSONArray(packgelistString);
					for (int i = 0; i < pArray.length(); i++) {
						JSONObject every = pArray.getJSONObject(i);
						CalmeraPackage packs = new CalmeraPackage();
						packs.setPackageid(every.getString("packageid"));
						packs.setPackagename(every.getString("packagename"));
						packs.setPackageicon(every.getString("packageicon"));
						packs.setPackagedes(every.getString("description"));
						packs.setEndtime(every.getString("endtime"));
						packs.setUserid(userid);
						// Rows are matched on both packageid and userid, so the same package held
						// by two users is stored as two rows.
						CalmeraPackage pac = db.findFirst(Selector.from(CalmeraPackage.class).where("packageid", "=", every.getString("packageid")).and("userid", "=", userid));
						// A new package is inserted. For a stored one, only its state is copied
						// onto the fresh object, so an earlier selection survives the reload while
						// the stored row's other fields are left as they were.
						if (pac == null) {
							db.saveBindingId(packs);
						} else {
							packs.setState(pac.getState());
						}
						System.out.println(packs.toString());
						System.out.println(every.toString());
						// Each parsed entry is added whether new or already stored, so packages
						// come first and samples after, each in JSON order.
						packgelist.add(packs);
					}
				}
				// 获得samplelist列表
				String samleListString = userinfo.getSamleListString();
				if (samleListString.equals("")) {
				} else {
					JSONArray sArray = new JSONArray(samleListString);
					for (int j = 0; j < sArray.length(); j++) {
						JSONObject every = sArray.getJSONObject(j);
						CalmeraPackage packs = new CalmeraPackage();
						// Samples are stored as CalmeraPackage rows, with sampleid used as the
						// packageid. The parent package goes into packageBelong.
						packs.setPackageid(every.getString("sampleid"));
						packs.setPackagename(every.getString("samplename"));
						packs.setPackageicon(every.getString("sampleicon"));
						packs.setPackagedes(every.getString("description"));
						packs.setEndtime(every.getString("endtime"));
						packs.setPackageBelong(every.getString("package"));
						packs.setUserid(userid);

						CalmeraPackage Pac = db.findFirst(Selector.from(CalmeraPackage.class).where("packageid", "=", every.getString("sampleid")).and("userid", "=", userid));
						if (Pac == null) {
							db.saveBindingId(packs);
						} else {
							packs.setState(Pac.getState());
						}
						System.out.println(packs.toString());
						System.out.println(every.toString());
						packgelist.add(packs);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// 通过listview适配器，把包的信息装入listview
		myadpter = new MypackgeListAdapter(packgelist);
		packageListView.setAdapter(myadpter);

		// 对包含的包进行点击，只能选择一个当前的包
		AdapterView.OnItemClickListener mOnItemClickListener = new myOnclickListener();
		packageListView.setOnItemClickListener(mOnItemClickListener);

	}

	// 按钮的点击事件
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		// 激活码按钮，发送激活请求
		case R.id.im_format:
			// Each outcome branch below dismisses this dialog: success, server error messages, a
			// response with no brace, a JSON error and a network failure.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();

			RequestParams params = new RequestParams();

			params.addBodyParameter("userid", userid);
			// The code is trimmed, so leading or trailing spaces typed by the user are not sent.
			params.addBodyParameter("activationcode", formatCode.getText().toString().trim());

			HttpUtils http = new HttpUtils();
			String activeUrl = Constants.CALMERA_URL + Constants.JS_STRAT + Constants.JS_ACTIVE;

			// 发送请求
			http.send(HttpRequest.HttpMethod.POST, activeUrl, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out.println(responseInfo.contentType);
					System.out.println(responseInfo.result);
					System.out.println(responseInfo.result.toString());

					try {
						String active = responseInfo.result.toString();
						// Text before the first "{" is cut off before parsing, e.g.
						// ok{"Status":"Success"} becomes {"Status":"Success"}. A response with no
						// brace at all is reported as a failed activation.
						int index = active.indexOf("{");

						if (index != -1) {
							active = active.substring(index);
							JSONObject jsonObject = new JSONObject(active);

							if (((String) jsonObject.get("Status")).equals("Success")) {
								// The three lists are kept as raw JSON strings, the same form init
								// parses.
								String viplist = jsonObject.getString("Viplist");
								String packagelist = jsonObject.getString("Packagelist");
								String samplelist = jsonObject.getString("Samplelist");

								DbUtils db = DbUtils.create(ChoosePackageActivity.this);
								try {
									CalmeraUserInfo userInfo = db.findFirst(Selector.from(CalmeraUserInfo.class));
									if (userInfo != null) {
										userInfo.setPackagelistString(packagelist);
										userInfo.setViplistString(viplist);
										userInfo.setSamleListString(samplelist);
										db.update(userInfo);
									}

								}
								catch (DbException e) {
									e.printStackTrace();
								}
								progressDialog.dismiss();

								// Starting this activity again with CLEAR_TOP finishes the current
								// instance and creates a new one, so init reruns on the updated
								// strings and newly activated packages appear.
								Intent inten = new Intent(ChoosePackageActivity.this, ChoosePackageActivity.class);
								inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(inten);

							} else {
								progressDialog.dismiss();
								String message = jsonObject.getString("Message");
								// Known server error codes map to specific messages; any other
								// Message gets a generic failure toast.
								if (message.equals("Error_User_Acted")) {
									Toast.makeText(ChoosePackageActivity.this, "已经使用该激活码激活过", Toast.LENGTH_LONG).show();
								} else if (message.equals("Error_Time_Range")) {
									Toast.makeText(ChoosePackageActivity.this, "不在合法的激活时间内", Toast.LENGTH_LONG).show();
								}
								else if (message.equals("Error_Remain_None")) {
									Toast.makeText(ChoosePackageActivity.this, "该激活码激活次数无剩余", Toast.LENGTH_LONG).show();
								}
								else if (message.equals("Error_Wrong_Userid")) {
									Toast.makeText(ChoosePackageActivity.this, "用户不存在", Toast.LENGTH_LONG).show();
								}
								else if (message.equals("Error_Wrong_Code")) {
									Toast.makeText(ChoosePackageActivity.this, "激活码不存在", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(ChoosePackageActivity.this, "激活操作失败", Toast.LENGTH_LONG).show();
								}

							}
						} else {
							progressDialog.dismiss();
							Toast.makeText(ChoosePackageActivity.this, "激活失败", Toast.LENGTH_LONG).show();
						}

					}
					catch (JSONException e) {
						progressDialog.dismiss();
						Toast.makeText(ChoosePackageActivity.this, "激活失败", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(HttpException error, String msg) {
					progressDialog.dismiss();
					Toast.makeText(ChoosePackageActivity.this, "激活失败", Toast.LENGTH_LONG).show();
				}
			});
			break;
		// CLEAR_TOP removes the activities above an existing MainActivity in the task; the "dis"
		// and "package" extras tell MainActivity which view to open.
		case R.id.ib_add_package:
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("type", "dis");
			intent.putExtra("typethen", "package");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.imbtn_return:
			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	// contentAdapter
	public class MypackgeListAdapter extends BaseAdapter {
		/**
		 * Holds the same list object that was passed in, so later changes to packgelist show up
		 * after a refresh.
		 */
		private List<CalmeraPackage> mypackagelist;

		private LayoutInflater inflater = getLayoutInflater();

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public MypackgeListAdapter(List<CalmeraPackage> mypackagelist) {
			super();
			this.mypackagelist = mypackagelist;

		}

		@Override
		public int getCount() {

			return mypackagelist.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself; getView reads the package straight from mypackagelist.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			ViewHolder holder;
			// A row is inflated only when no recycled view is given. Its children are looked up
			// once and cached in a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {

				view = inflater.inflate(R.layout.package_list_item, parent, false);
				holder = new ViewHolder();

				holder.text1 = (TextView) view.findViewById(R.id.tv_package_title);
				holder.text2 = (TextView) view.findViewById(R.id.tv_total_time);
				holder.image = (ImageView) view.findViewById(R.id.iv_package_photo);
				holder.choosen = (ImageView) view.findViewById(R.id.iv_choosen);
				view.setTag(holder);
			} else {

				holder = (ViewHolder) view.getTag();
			}
			holder.text1.setText(mypackagelist.get(position).getPackagename().toString());

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// Endtime is stored in seconds; appending "000" turns it into milliseconds, e.g. "60"
			// becomes 60000 ms. A non-numeric endtime makes parseLong throw.
			Date endDate = new Date(Long.parseLong(mypackagelist.get(position).getEndtime() + "000"));
			String datest = formatter.format(endDate);
			holder.text2.setText("截止日期: " + datest);
			// The row whose stored state is selected gets the chosen mark. Both branches set
			// visibility because recycled rows keep the last value.
			if (mypackagelist.get(position).getState() == Constants.PACKAGE_STATE_SELECT) {
				holder.choosen.setVisibility(View.VISIBLE);
			} else {
				holder.choosen.setVisibility(View.INVISIBLE);
			}
			// The icon path is taken as relative to the server base URL and joined to it with "/".
			String iconuri = Constants.CALMERA_URL + "/" + mypackagelist.get(position).getPackageicon();
			// Loads the image asynchronously with the rounded-corner options; the listener applies
			// a fade the first time each URI finishes loading.
			imageLoader.displayImage(iconuri, holder.image, options, animateFirstListener);

			return view;
		}

	}

	private static class ViewHolder {

		TextView text2;
		TextView text1;
		ImageView image;
		ImageView choosen;

	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * This static list is shared by every adapter for the life of the process, so an icon
		 * fades in only on its first completed load. It is a synchronized wrapper so calls from
		 * different threads are serialized.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load (null bitmap) is neither animated nor recorded, so a later successful
			// load of the same URI still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Handles row taps: it moves the selected state in the database to the tapped package, then
	 * opens that package's book list.
	 */
	public class myOnclickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			CalmeraPackage selectpackage;
			DbUtils db = DbUtils.create(ChoosePackageActivity.this);
			try {
				// First clears the current choice by setting this user's first row in the selected
				// state back to not selected.
				selectpackage = db.findFirst(Selector.from(CalmeraPackage.class).where("state", "=", Constants.PACKAGE_STATE_SELECT)
						.and("userid", "=", ValidateUtils.getUserid(ChoosePackageActivity.this)));
				if (selectpackage != null) {
					selectpackage.setState(Constants.PACKAGE_STATE_NOT_SELECT);
					db.update(selectpackage);

				}

				// The tapped package is then looked up by its id and the user id from
				// ValidateUtils and marked selected. Doing this after the reset keeps the first
				// query from picking up the row just selected.
				selectpackage = db.findFirst(Selector.from(CalmeraPackage.class).where("packageid", "=", packgelist.get(position).getPackageid())
						.and("userid", "=", ValidateUtils.getUserid(ChoosePackageActivity.this)));

				selectpackage.setState(Constants.PACKAGE_STATE_SELECT);
				db.update(selectpackage);

			}
			catch (DbException e) {
				e.printStackTrace();
			}

			Intent intent;
			intent = new Intent(ChoosePackageActivity.this, ChooseBookActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("type", type);
			mBundle.putString("formpackage", "1");// 用于从packageActivity启动的点击目录
			Log.d("type", "la" + type);
			// The package id comes from packgelist at the tapped position, which matches the
			// adapter's row because both use the same list.
			mBundle.putString("packageid", packgelist.get(position).getPackageid());
			intent.putExtras(mBundle);
			startActivity(intent);

		}
	}
}
