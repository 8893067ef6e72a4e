/*
 * Collects a free-text feedback message and posts it, with the locally stored user id, to the
 * server's feedback endpoint. onCreate reads the intent extras and calls init. init sets up the
 * custom action bar, the submit button and a live character counter, and loads the user id from
 * the local database. onClick either returns to MainActivity or starts an asynchronous xUtils
 * POST. The POST callback checks a JSON "Status" field, clears the input on success and shows an
 * alert whose OK button, through onDialogPositiveButtonClicked, also returns to MainActivity. A
 * progress dialog covers the request and is dismissed in the empty-input, parsed-reply and
 * network-failure paths.
 */
package com.calmera.main.detail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.util.Constants;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends Activity implements View.OnClickListener, SimpleAlertDialog.OnClickListener {
	private String id;
	private String url;
	private String cos;
	private String des;
	private String name;
	private ActionBar actionBar;
	private TextView title;
	private RelativeLayout rlColor;
	private ImageButton imbReturn;
	private TextView tv_title;
	private TextView tv_cos;
	private TextView tv_des;
	private ImageButton ibTijiao;
	private EditText et_comments;
	private TextView tv_wordsnum;
	private ProgressDialog progressDialog;
	/**
	 * Set once in init from the first stored user row, then sent as the "userid" body parameter on
	 * every submit.
	 */
	private String userid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_comments);		
		des= getIntent().getStringExtra("des");
		cos= getIntent().getStringExtra("cos");
		name= getIntent().getStringExtra("name");
		url= getIntent().getStringExtra("url");
		id= this.getIntent().getStringExtra("id");
		init();
	}
	
	public void init(){
		actionBar = getActionBar();
		// With only DISPLAY_SHOW_CUSTOM set, the action bar shows just the custom view inflated on
		// the next line, without the default title or home icon.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.set_actionbar_layout);
        // The title, colour bar and return button live in this inflated action-bar view, so they
        // are looked up here rather than in the activity content.
        View view = getActionBar().getCustomView();
        title =(TextView)view.findViewById(R.id.ancionbartext);
		rlColor = (RelativeLayout)view.findViewById(R.id.rl_color);
		
        imbReturn = (ImageButton)view.findViewById(R.id.imbtn_return);
        imbReturn.setOnClickListener(this);
        title.setText("问题反馈");
        
        ibTijiao = (ImageButton)findViewById(R.id.ib_tijiao);
        ibTijiao.setOnClickListener(this);
        
        et_comments =  (EditText)findViewById(R.id.editText1);
        tv_wordsnum = (TextView)findViewById(R.id.textView1);
        et_comments.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the current length against 200; for example, 37 typed characters show
				// "37/200". The 200 here is only display text.
				tv_wordsnum.setText(s.length()+"/200");
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        // If no CalmeraUserInfo row exists, or the query throws, userid stays null and that value
        // is what gets posted.
        DbUtils dbUtils = DbUtils.create(CommentsActivity.this);
		try {
			// findFirst returns the first row, or null if there are none; the null check keeps
			// userid unset in that case.
			CalmeraUserInfo user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			if(user != null){
				userid = user.getUserid();
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			// CLEAR_TOP finishes every activity above an existing MainActivity in the task,
			// including this one, and the "write" type tells MainActivity which screen to show.
			Intent intent = new Intent(CommentsActivity.this,MainActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("type", "write");
            intent.putExtras(mBundle); 
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
			break;
		case R.id.ib_tijiao:
			// The progress dialog is shown before the input is validated, so the empty-input
			// branch below must dismiss it as well.
			progressDialog = new ProgressDialog(CommentsActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			 // Trimming means input made only of whitespace counts as empty and triggers the
			 // alert.
			 String comments = et_comments.getText().toString().trim();
			 if(TextUtils.isEmpty(comments)){
				 // Request code 1 is also used by the success alert. onDialogPositiveButtonClicked
				 // ignores the code, so OK on either alert navigates back to MainActivity.
				 SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
			        .setTitle("提示")
			        .setMessage("输入不能为空")
			        .setPositiveButton(android.R.string.ok)
			        .setRequestCode(1)
			        .create();
			        alert.show(getFragmentManager(), "dialog");
			        progressDialog.dismiss();
			 }else{
				
				 // This local variable shadows the url field, which keeps the value from the
				 // intent extra.
				 String url = Constants.CALMERA_URL;
				 url+="/api_private/E_feedback.php";
				 RequestParams params = new RequestParams();
				 params.addBodyParameter("userid", userid);
				 params.addBodyParameter("content", comments);
				 HttpUtils http =  new HttpUtils();
				 // send returns at once; the reply is handled later in onSuccess or onFailure.
				 http.send(HttpRequest.HttpMethod.POST,url,params,new RequestCallBack<String>(){
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println(responseInfo.contentType);
						System.out.println(responseInfo.result);
						System.out.println(responseInfo.result.toString());
						String res = responseInfo.result.toString();
						// Anything before the first "{" in the body is dropped before JSON
						// parsing. A body without a brace fails to parse.
						res = res.substring(Math.max(res.indexOf("{"), 0));
						try{
							JSONObject result = new JSONObject(res);
							// get throws JSONException if "Status" is missing, and that is handled
							// by the catch below. The cast requires the value to be a JSON string.
							String status = (String) result.get("Status");
							// Only the exact string "Success" counts as accepted; any other status
							// shows the failure toast.
							if (status.equals("Success")) {
								Toast.makeText(CommentsActivity.this,"您的意见提交成功", Toast.LENGTH_LONG).show();
								et_comments.setText("");
								et_comments.setHint("再写一条");
								SimpleAlertDialogFragment alert = new SimpleAlertDialogFragment.Builder()
								 .setTitle("提交成功")
								 .setMessage("非常感谢您的建议，我们的客服将会在三个工作日内处理。")
						         .setPositiveButton(android.R.string.ok)
						         .setRequestCode(1)
						         .create();
						         alert.show(getFragmentManager(), "dialog");
							}else{
								Toast.makeText(CommentsActivity.this,"提交失败", Toast.LENGTH_LONG).show();
							}
						}catch (JSONException e) {
							Toast.makeText(CommentsActivity.this,"提交失败", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						// Placed after the try/catch so the dialog closes whether or not the reply
						// parsed.
						progressDialog.dismiss();
					}
					@Override
					public void onFailure(HttpException error,
							String msg) {
						progressDialog.dismiss();
						Toast.makeText(CommentsActivity.this,"提交失败", Toast.LENGTH_LONG).show();
					}
					 
				 });
			 }
                 
		default:
			break;
		}

	}

	@Override
	public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		// Runs for the OK button of either alert this activity shows, and navigates to
		// MainActivity in the same way as the return button.
		Intent intent = new Intent(CommentsActivity.this,MainActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("type", "write");
        intent.putExtras(mBundle); 
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);		
	}

	/**
	 * No alert here sets a negative button, so there is nothing to handle.
	 */
	@Override
	public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		
	}
	
}
