/*
 * Shows a detail screen for one package or course whose text, cost, image path, id and app type
 * arrive as intent extras, and lets the user buy it or redeem an activation code. onCreate reads
 * the extras before calling init, which sets up the action bar, fills the views, starts the image
 * load and reads the ticket and user id from the first stored user row. onClick then acts on those
 * fields: it returns to the main screen, launches an external login app or an SMS composer
 * depending on the id, or posts an activation code and stores the returned lists in the local user
 * row.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Dis2Activity extends BaseActivity implements View.OnClickListener{
	private TextView title,tv_title,tv_cos,tv_des;
	private ImageButton imbReturn,ibBuy,ibCode;
	private ImageView pakcagePhoto;
	private ActionBar actionBar;
	private RelativeLayout rlColor;
	/**
	 * All of these are set in onCreate or init; timeticket and userid stay null when no user row
	 * is stored.
	 */
	private String des,cos,name,url,id,timeticket,userid;
	private int apptype;
	private ProgressDialog progressDialog ;
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_dis_detail);
		// Extras must be read before init, which puts them into the views and builds the image
		// URL.
		des=getIntent().getStringExtra("des");
		cos=getIntent().getStringExtra("cos");
		name=getIntent().getStringExtra("name");
		url=getIntent().getStringExtra("url");
		id=getIntent().getStringExtra("id");
		apptype=getIntent().getIntExtra("apptype", 0);
		init();
	}
	/**
	 * Being a field initializer, this listener exists before onCreate runs, so init can hand it to
	 * the image loader.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	public void init(){
		actionBar=getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View view = getActionBar().getCustomView();
		title=(TextView)view.findViewById(R.id.ancionbartext);
		rlColor=(RelativeLayout)view.findViewById(R.id.rl_color);
		imbReturn=(ImageButton)view.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		// The constant is parsed as an int and compared with the apptype extra, which defaults to
		// 0 when absent, to choose between the two titles.
		if(apptype==Integer.parseInt(Constants.PACKAGE_HAVE_APP)){
			title.setText("应用详情");
		}else{
			title.setText("课程详情");
		}
		DbUtils dbUtils = DbUtils.create(this);
		try {
			// If no user row exists, user is null and getTicket throws; the empty catch then
			// leaves timeticket null.
			CalmeraUserInfo user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			timeticket = user.getTicket();
		} catch (Exception e) {}
		tv_title=(TextView)findViewById(R.id.tv_package_title);
		tv_cos=(TextView)findViewById(R.id.tv_total_time);
		tv_des=(TextView)findViewById(R.id.tv_detail);
		tv_title.setText(name);
		tv_cos.setText("费用： "+cos);
		tv_des.setText(des);
		pakcagePhoto=(ImageView)findViewById(R.id.iv_package_photo);
		
		// The default drawable covers loading, an empty URI and a failed load, and images are
		// cached in memory and on disk with 20-pixel rounded corners.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.package_default)
				.showImageForEmptyUri(R.drawable.package_default)
				.showImageOnFail(R.drawable.package_default)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		// The url extra is a path relative to the server base, joined with a slash.
		String url2=Constants.CALMERA_URL+"/"+url;
		imageLoader.displayImage(url2, pakcagePhoto, options, animateFirstListener);
		ibBuy=(ImageButton)findViewById(R.id.ib_buy);
		ibCode=(ImageButton)findViewById(R.id.ib_code);
		ibBuy.setOnClickListener(this);
		ibCode.setOnClickListener(this);
		DbUtils db=DbUtils.create(this);
		try {
			// The same user row is read again, this time guarded by a null check, to take its user
			// id.
			CalmeraUserInfo entity = db.findFirst(Selector.from(CalmeraUserInfo.class));
			if(entity!=null){
				userid=entity.getUserid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The URI list is static and synchronized, so it is shared by every instance for the life of
	 * the process: each image fades in over 500 ms only on its first successful display and
	 * appears at once afterwards.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap skips both the fade and the record, so a later load of the same URI
			// can still fade in.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent intent = new Intent(this, MainActivity.class);  
            Bundle mBundle = new Bundle();  
            mBundle.putString("type", "dis");  
            intent.putExtras(mBundle);
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it are closed; it receives the "type" extra "dis".
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.ib_buy:
			// The id extra must be a numeric string, or parseInt throws here; only id 2 takes the
			// external-app path, and every other value opens the SMS composer.
			int myid=Integer.parseInt(id);
			Intent intent3;
			switch (myid) {
			case 2:
				// The external app is launched only when the check reports that its package is
				// installed; otherwise a toast is shown.
				if(ValidateUtils.isAvilible(this, "com.example.login")){
					intent3 = new Intent();
					ComponentName cmp = new ComponentName("com.example.login", "com.example.login.LoginActivity");
					intent3.setAction(Intent.ACTION_MAIN);
					intent3.addCategory(Intent.CATEGORY_LAUNCHER);
					intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent3.setComponent(cmp);
					intent3.putExtra("type", "calmera");
					// The ticket and user id are the values read in init, so either may be null if
					// no user row was stored.
					intent3.putExtra("timeticket", timeticket);
					intent3.putExtra("userid", userid);
					// Request code 0.
					startActivityForResult(intent3, 0);
				}else{
					Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				Uri smsToUri = Uri.parse("smsto:10000");    
		        intent3 = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);      
		        intent3.putExtra("sms_body", "emodou测试发送短信");    
		        startActivity(intent3);
				break;
			}
			break;
		case R.id.ib_code:
			final EditText editText=new EditText(this);
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("请输入已有激活码").setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new dialog is stored in the shared field on each confirm, and every branch
					// of the callbacks below dismisses it.
					progressDialog = new ProgressDialog(Dis2Activity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
					RequestParams params=new RequestParams();
					params.addBodyParameter("userid", userid);
					// The code is trimmed, so surrounding spaces typed by the user are not sent.
					String str=editText.getText().toString().trim();
					params.addBodyParameter("activationcode", str);
					HttpUtils http=new HttpUtils();
					String url=Constants.CALMERA_URL;
					url+="/api_private/E_activate.php";
					http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							progressDialog.dismiss();
							Toast.makeText(Dis2Activity.this, "激活失败", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.contentType);
							System.out.println(responseInfo.result);
							System.out.println(responseInfo.result.toString());
							try {
								String  res=responseInfo.result.toString();
								int temp=0;
								// skip anything the server sends before the JSON object
								temp = res.indexOf("{");
								if (temp != -1) {
									res = res.substring(temp);
									JSONObject result = new JSONObject(res);
									// On Success, the Viplist and Packagelist strings replace
									// those in the stored user row before the package chooser
									// opens; the UserID value is read but not used afterwards.
									if(((String) result.get("Status")).equals("Success")){
										String s=(String) result.get("UserID");
										String viplist=result.getString("Viplist");
										String packagelist=result.getString("Packagelist");
										DbUtils db=DbUtils.create(Dis2Activity.this);
										try {
											// If no user row is stored, nothing is updated but the
											// chooser still opens.
											CalmeraUserInfo entity = db.findFirst(Selector.from(CalmeraUserInfo.class));
											if(entity!=null){
												entity.setPackagelistString(packagelist);
												entity.setViplistString(viplist);
												db.update(entity);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}
										progressDialog.dismiss();
										Intent intent=new Intent(Dis2Activity.this,ChoosePackageActivity.class);
										intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}else if(result.getString("Message").equals("Error_User_Acted")){
										progressDialog.dismiss();
										Intent intent=new Intent(Dis2Activity.this,ChoosePackageActivity.class);
										intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}else{
										progressDialog.dismiss();
										Toast.makeText(Dis2Activity.this, "激活失败", Toast.LENGTH_LONG).show();
									}
								}else{
									progressDialog.dismiss();
									Toast.makeText(Dis2Activity.this, "激活失败", Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								progressDialog.dismiss();
								Toast.makeText(Dis2Activity.this, "激活失败", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						
						}
					});
						
				}
			}).setNegativeButton("取消", null).show();

			break;
		}
	}
	
}
