/*
 * Shows a result dialog for one finished class: the score as a percentage, the class name, and the
 * local user's name, taken from the launching intent and the database. One button returns to the
 * listen, read or speak screen for the same class. The other opens TestReviewActivity and passes
 * on the review and pick lists received here.
 */
package com.calmera.function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraPracticeManager;
import com.bribera.domain.CalmeraUserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;

/**
 * 实现功能：分数页
 *
 */
public class ScoreActivity extends Activity implements View.OnClickListener {
	private Button btn_fanhui;
	private Button btn_review;
	private TextView tv_score;
	private int score;
	private TextView tv_name;
	private String type;
	private String classid;
	private String packageid;
	private String bookid;
	private TextView tv_title;
	private String classname;
	private ArrayList<CalmeraPracticeManager> reviewlist;
	private ArrayList<String> picklist;

	/**
	 * 启动一个Activitiy
	 * @param savedInstanceState Bundle
	 * return void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofxml_scroe);
		// Full width and content height; touching outside does not finish it, so one of the
		// buttons must be used.
		getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			      android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		setFinishOnTouchOutside(false);
		classid=getIntent().getExtras().getString("classid");
		packageid=getIntent().getExtras().getString("packageid");
		bookid=getIntent().getExtras().getString("bookid");
		classname=getIntent().getExtras().getString("classname");
		type=getIntent().getExtras().getString("type");
		// The score is shown as-is with a percent sign, for example 85 shows "85%"; getInt yields
		// 0 when the extra is absent.
		score=getIntent().getExtras().getInt("score");
		btn_fanhui=(Button) findViewById(R.id.b_score);
		btn_review=(Button) findViewById(R.id.b_review);
		tv_score=(TextView) findViewById(R.id.tv_scoreoooo);
		tv_name=(TextView) findViewById(R.id.tv_name);
		DbUtils db = DbUtils.create(this);
		try {
			// Takes the first stored user; an empty username falls back to the phone number.
			CalmeraUserInfo user=(CalmeraUserInfo) db.findFirst(Selector.from(CalmeraUserInfo.class));
			if (user.getUsername().equals("")) {
				tv_name.setText(user.getPhone());
			}else {
				tv_name.setText(user.getUsername());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Both lists are passed unchanged to TestReviewActivity by the review button.
		reviewlist=(ArrayList<CalmeraPracticeManager>) getIntent().getSerializableExtra("reviewlist");
		picklist=(ArrayList<String>) getIntent().getSerializableExtra("picklist");
		tv_title=(TextView) findViewById(R.id.textView2);
		tv_title.setText(classname);
		btn_fanhui.setOnClickListener(this);
		btn_review.setOnClickListener(this);
		tv_score.setText(score+"%");
		
		
	}

	//隐藏ActionBar
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		// The action bar is hidden each time the options menu is prepared.
		getActionBar().hide();
		return true;
	}
	
	/**
	 * 按钮监听 函数
	 * @param  v（点击控件View）
	 * return void 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_score:
			Intent intent= null;
			// Type "2" maps to ListenActivity, "1" to ReadAcitivity and "3" to SpeakAcitivity;
			// only these three values choose a target screen.
			if("2".equals(type)){
				 intent = new Intent(ScoreActivity.this, ListenActivity.class);
			}else if("1".equals(type)){
				//阅读课表跳入阅读界面
				intent = new Intent(ScoreActivity.this, ReadAcitivity.class);
			}else if("3".equals(type)){
				intent = new Intent(ScoreActivity.this, SpeakAcitivity.class);
			}
			Bundle mBundle1 = new Bundle();
			mBundle1.putString("type", type);
			mBundle1.putString("classid", classid);
			mBundle1.putString("bookid", bookid);
			mBundle1.putString("packageid", packageid);
			intent.putExtras(mBundle1);
			// CLEAR_TOP returns to an existing instance of the target in the task and closes the
			// screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);		
			break;
		case R.id.b_review:
			Intent intent1 = new Intent(ScoreActivity.this, TestReviewActivity.class);
			// The lists travel as Serializable extras next to the same type, class, package and
			// book ids.
			intent1.putExtra("reviewlist",reviewlist);
			intent1.putExtra("picklist", picklist);
			Bundle mBundle = new Bundle();
			mBundle.putString("type", type);
			mBundle.putString("classid", classid);
			mBundle.putString("packageid", packageid);
			mBundle.putString("bookid", bookid);
			intent1.putExtras(mBundle);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			break;

		default:
			break;
		}
	}
	
	
}
