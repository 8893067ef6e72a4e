/*
 * Plays one lesson's audio and shows its timed transcript in a list, highlighting the line being
 * heard and offering a dictionary popup for words the user selects. onCreate reads the lesson ids
 * from the launching intent, then read() parses the lesson's lyric-style file into lrclist, then
 * init() binds the views, loads the title and audio file name from the lesson JSON, configures the
 * AudioWife singleton and updates the class's learning state in the database. Each change to the
 * run-time label moves the playing-line highlight. TextPage selections arrive in selectTextEvent,
 * which fills the popup and stores the selection on the adapter for getView to paint. onResume and
 * onPause bracket a study-time record.
 */
package com.calmera.function;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.AudioWife;
import com.bribera.util.Constants;
import com.bribera.util.LrcBean;
import com.bribera.util.TextPage;
import com.bribera.util.TextPageSelectTextCallBack;
import com.bribera.util.ValidateUtils;
import com.bribera.util.VerticalSeekBar;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ListenActivity extends Activity implements TextPageSelectTextCallBack,View.OnClickListener,SimpleAlertDialog.OnClickListener{
	

	private SeekBar mMediaSeekBar;
	private TextView mRunTime, mTotalTime;
	private View mPlayMedia, mPauseMedia;
	private Context mContext;
	private ImageButton imhan,imhanck;
	private RelativeLayout rl_listview;
	private ProgressDialog progressDialog;
	private Context contex=this;
	private ListView mylistview;
	private ImageView listenword,listenwordck,ibMusic,ibAdd,ibMinus;
	private ImageButton ib_delete,question,imbReturn;
	private VerticalSeekBar verticalSeekBar;
	private ItemAdapter itemadapter;
	private List<LrcBean> lrclist = new ArrayList<LrcBean>();
	private View rl;
	private Long currentTime;
	private RelativeLayout rlProgress,rlExchange;
	private TextView tvWord,tvExchange,title,tvTitle;
	private ActionBar actionBar;
	private RelativeLayout rlColor;
	private boolean plusState=false;
	private String wordurl="";
	private String classid,bookid,type ;
	private String titleString;
	private String userid,ticket,urlString,packageid;
	String videoUrl2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coflisten_activity_main);
		// The launching intent must carry these extras, because getExtras() is dereferenced
		// directly. classid and type also build the local file paths used below.
		classid=getIntent().getExtras().getString("classid");
		bookid=getIntent().getExtras().getString("bookid");
		type=getIntent().getExtras().getString("type");
		packageid=getIntent().getExtras().getString("packageid");
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		// This must run before init(), which hands lrclist to the new ItemAdapter. With classid
		// "12" the path is "/sdcard/calmera/2/12/res/1.lrc".
		lrclist = read(LISTEN_START+classid+LISTEN_LRC);
		init();
		// rlColor and title are only assigned inside init(), so these two calls have to come after
		// it.
		rlColor.setBackgroundResource(R.color.green);
		title.setText("听力");
		
	} 
	public void init(){
		DbUtils dbUtils=DbUtils.create(this);
		try {
			// Takes the first stored user row. Its userid and ticket are used later in word
			// queries and in every sync intent.
			CalmeraUserInfo userinfo=dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			userid=userinfo.getUserid();
			ticket=userinfo.getTicket();
		} catch (DbException e2) {
			e2.printStackTrace();
		}
		actionBar=getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.listenmain_actionbar_layout);
		View v=getActionBar().getCustomView();
		title=(TextView)v.findViewById(R.id.ancionbartext);
		rlColor=(RelativeLayout)v.findViewById(R.id.rl_color);
		imbReturn=(ImageButton)v.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		
		tvTitle=(TextView)findViewById(R.id.tv_title);
		question=(ImageButton)findViewById(R.id.im_question);
		question.setOnClickListener(this);
		
		
		rlProgress=(RelativeLayout)findViewById(R.id.rl_progressba);
		listenword=(ImageView)findViewById(R.id.iv_listenword);
		listenwordck=(ImageView)findViewById(R.id.iv_listenwordck);
		listenword.setOnClickListener(this);
		listenwordck.setOnClickListener(this);
	
		rl_listview=(RelativeLayout)findViewById(R.id.rl_lv);
		rl_listview.setOnClickListener(this);
		
		verticalSeekBar=(VerticalSeekBar)findViewById(R.id.vertical_Seekbar);
		// The per-lesson JSON supplies the display title and the audio file name. If reading or
		// parsing fails, both stay null and the title view is set to null text.
		String stringjson1=ValidateUtils.readFromFile(this, Constants.LOCAL_START+type+"/"+classid+Constants.LOCAL_JSON1);
		JSONObject dataJson;
		try {
			dataJson = new JSONObject(stringjson1);
			titleString=(String) dataJson.get("title");
			urlString=(String) dataJson.get("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tvTitle.setText(titleString);
		
		rl=findViewById(R.id.rl_word);
		ib_delete=(ImageButton)rl.findViewById(R.id.ib_delete);
		
		ib_delete.setOnClickListener(this);
		ibMusic=(ImageView)rl.findViewById(R.id.ib_voice);
		ibAdd=(ImageView)rl.findViewById(R.id.ib_plus);
		ibMinus=(ImageView)rl.findViewById(R.id.ib_minus);
		ibMinus.setOnClickListener(this);
		tvWord=(TextView)rl.findViewById(R.id.tv_word);
		tvExchange=(TextView)rl.findViewById(R.id.tv_exchange);
		rlExchange=(RelativeLayout)rl.findViewById(R.id.rl_exchange);
		rlExchange.setOnClickListener(this);
		ibMusic.setOnClickListener(this);
		ibAdd.setOnClickListener(this);
		mylistview =(ListView)findViewById(R.id.listView1);
		View myview=  getLayoutInflater().inflate(R.layout.cofactivity_end,null);
		mylistview.addFooterView(myview);
		itemadapter=new ItemAdapter(lrclist);
		// Blocking descendant focus lets a tap on a row reach the item click listener, even though
		// each row holds a clickable image.
		mylistview.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS) ;
		mylistview.setAdapter(itemadapter);
		mylistview.setDivider(null);
		mylistview.setOnItemClickListener(new myOnclickListener());
		mContext = contex;
		mPlayMedia = findViewById(R.id.play);
		mPauseMedia = findViewById(R.id.pause);
		mMediaSeekBar = (SeekBar) findViewById(R.id.media_seekbar);
		mRunTime = (TextView) findViewById(R.id.run_time);
		mTotalTime = (TextView) findViewById(R.id.total_time);
		imhan=(ImageButton)findViewById(R.id.imageButton2);
		imhanck=(ImageButton)findViewById(R.id.imageButton9);
		imhan.setOnClickListener(this);
		imhanck.setOnClickListener(this);
		
		// Combines the lesson directory with the file name from the JSON, so the player reads a
		// local file.
		Uri uri = Uri.parse(LISTEN_START+classid+"/"+urlString);
		// The shared AudioWife instance drives these views, and it rewrites mRunTime as playback
		// moves. The TextWatcher below depends on those rewrites.
		AudioWife.getInstance().init(mContext, uri)
				.setPlayView(mPlayMedia)
				.setPauseView(mPauseMedia)
				.setSeekBar(mMediaSeekBar) 
				.setRuntimeView(mRunTime) 
				.setTotalTimeView(mTotalTime);
		
		AudioWife.getInstance().addOnCompletionListener(
				new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						Toast.makeText(getBaseContext(), "Completed",
								Toast.LENGTH_SHORT).show();
					}
				});
		
		
		AudioWife.getInstance().addOnPlayClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

					}

				});
		
		AudioWife.getInstance().addOnPauseClickListener(
				new View.OnClickListener() {
					public void onClick(View view) { 
					
					}
				});
		
		mRunTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			} 

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Fires on each update of the run-time label, so the transcript highlight tracks
				// playback at the label's refresh rate. The position comes from the media player
				// itself, not from the label text.
				String[] timer=mRunTime.getText().toString().split(":");
				int min=Integer.parseInt(timer[0]);
				int sec=Integer.parseInt(timer[1]);
				int i=(min*60+sec)*1000;
				int current=AudioWife.getInstance().getmMediaPlayer().getCurrentPosition();
				int play=itemadapter.getCurrentplay();
				for( int i1=0	;i1<=lrclist.size()-1;i1++){
					LrcBean lrc = lrclist.get(i1);
					int lrctime=lrc.beginTime;
					if(current<lrctime){
						break;
						
					}else{
						if(i1<lrclist.size()-1){
							if(lrclist.get(i1+1).beginTime>current&&play!=i1){
								itemadapter.setCurrentplay(i1);
								// From the fourth line on, except for the last one, the list
								// scrolls to the row above the current line so the previous line
								// stays in view. In a ten-line list, index 5 selects row 4.
								if(i1>2&&i1<lrclist.size()-1){
									mylistview.setSelection(i1-1);
								}else{
									mylistview.setSelection(i1);
								}
								itemadapter.notifyDataSetInvalidated();
							}
						}else{
							
							if(play!=i1){
								itemadapter.setCurrentplay(i1);
								if(i1>2&&i1<lrclist.size()-1){
									mylistview.setSelection(i1-1);
								}else{
									mylistview.setSelection(i1);
								}
								itemadapter.notifyDataSetInvalidated();
								
							}
						}
					}
				}
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		verticalSeekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Splits the vertical bar into three bands. A progress of 0–34 maps to size 1,
				// 35–67 to size 2, and anything above to size 3. For example, a progress of 50
				// gives rows at 18/16 and a title at 23 through getView.
				if(progress<=34){
					itemadapter.setTextsize(1);
					tvTitle.setTextSize(19);
					itemadapter.notifyDataSetChanged();
				}else if(progress<=67){
					itemadapter.setTextsize(2);
					tvTitle.setTextSize(23);
					itemadapter.notifyDataSetChanged();
				}else{
					itemadapter.setTextsize(3);
					tvTitle.setTextSize(28);
					itemadapter.notifyDataSetChanged();
				}
			}
		});
		DbUtils dbUtil=DbUtils.create(this);
		try {
			boolean statueChangLog=true;
			// A matching class row must exist for this book, class and user, because its state is
			// read directly.
			CalmeraClassManager  classm=dbUtil.findFirst(Selector.from(CalmeraClassManager.class).where("bookid","=",bookid).and("classid","=",classid).and("userid", "=", userid));
			// When the second lesson JSON exists, the class becomes "learning" and the question
			// button is shown. Without it, the class goes straight to "learned". A class already
			// learned keeps its state, and statueChangLog stays false.
			if(ValidateUtils.isExist(Constants.LOCAL_START+type+"/"+classid+Constants.LOCAL_JSON2)){
				if(classm.getState()!=Constants.CALMERA_CLASS_STATE_LEARENED){
					classm.setState(Constants.CALMERA_CLASS_STATE_LEARENING);
				}else{
					statueChangLog=false;
				}
				question.setVisibility(View.VISIBLE);
			}else{
					if(classm.getState()!=Constants.CALMERA_CLASS_STATE_LEARENED){
						classm.setState(Constants.CALMERA_CLASS_STATE_LEARENED);
						
					}else{
						statueChangLog=false;
					}
			}
			// The row is written back whether or not its state changed. A sync intent is started
			// only when it did change.
			dbUtil.update(classm);
			if(statueChangLog){
				Intent intent=ValidateUtils.sycStudyRecord(this,bookid, classid,classm.getState()+"" , userid, ticket, Constants.STUDY_RECORD_HAVE);
				startService(intent);
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Paragraph selection from TextPage is accepted but ignored.
	 */
	@Override
	public void selectParagraph(int paragraph) { 
	}
	@Override
	public void onClick(View v) { 
			switch(v.getId()){ 
			
			// Sets the adapter's han flag, which makes getView show each row's lrccn line, and
			// swaps this button for imageButton9, which reverses it.
			case R.id.imageButton2:
				imhan.setVisibility(View.GONE);
				imhanck.setVisibility(View.VISIBLE);
				itemadapter.setHan(true);
				itemadapter.notifyDataSetChanged();
				break;
			case R.id.ib_voice:
				// Lesson audio is paused first so it doesn't play over the word's pronunciation.
				// wordurl comes from selectTextEvent or from an online lookup.
				AudioWife.getInstance().pause();
				if(wordurl!=null&&!wordurl.equals("")){
					ValidateUtils.playUrl(wordurl, itemadapter.getSelecttext(), this, userid);
				}else{
					Toast.makeText(contex, "该生词暂时没有发音", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.ib_delete:
				// Hides the word popup. The text highlight stays until a new selection replaces
				// the adapter's range.
				rl.setVisibility(View.GONE);
				itemadapter.notifyDataSetChanged(); 
				itemadapter.setCurrentitem(-1);
				break;
			case R.id.ib_plus:
				 CalmeraWordManager w=new CalmeraWordManager();
				 DbUtils db=DbUtils.create(contex);
				 try {
					// The word row is looked up by the selected text and the user. If the query
					// fails or finds nothing, w ends up null or stays a blank object.
					w=db.findFirst(Selector.from(CalmeraWordManager.class).where("wordname","=" , itemadapter.getSelecttext()).and("userid","=" , userid));
				} catch (DbException e) {
					e.printStackTrace();
				} 
				 // Only a row whose flag is "0" is switched to "1", saved, synced and reflected in
				 // the plus/minus buttons. A missing row produces a prompt to look the word up
				 // online first. A row already flagged "1" changes nothing.
				 if(w!=null&&w.getIsAddToNewWordsBood().equals("0")){
					 try {
							w.setIsAddToNewWordsBood("1");
							db.update(w);
							ibMinus.setVisibility(View.VISIBLE);
							ibAdd.setVisibility(View.INVISIBLE);
							Intent intent1=ValidateUtils.sycWordBookRecord(this, w, userid, ticket, Constants.STUDY_RECORD_HAVE);
							startService(intent1);
							Toast.makeText(contex, w.getWordname()+"已成功添加到生词本", Toast.LENGTH_SHORT).show();
						} catch (DbException e) {
							e.printStackTrace();
						}
				 }else{
					if(w==null){
						Toast.makeText(contex, "请联网查询后加入生词本", Toast.LENGTH_SHORT).show();
					} 
				 }
				break;
			case R.id.ib_minus:
				 CalmeraWordManager w1=new CalmeraWordManager();
				 DbUtils db1=DbUtils.create(contex);
				 try {
					w1=db1.findFirst(Selector.from(CalmeraWordManager.class).where("wordname","=" , itemadapter.getSelecttext()).and("userid","=" , userid));
				} catch (DbException e) {
					e.printStackTrace();
				}
				 // Mirrors the plus case. Only a row flagged "1" is switched back to "0", saved
				 // and synced. Missing or already-cleared rows are left silently.
				 if(w1!=null&&w1.getIsAddToNewWordsBood().equals("1")){
						try {
							w1.setIsAddToNewWordsBood("0");
							db1.update(w1);
							ibMinus.setVisibility(View.INVISIBLE);
							ibAdd.setVisibility(View.VISIBLE);
							Intent intent1=ValidateUtils.sycWordBookRecord(this, w1, userid, ticket, Constants.STUDY_RECORD_HAVE);
							startService(intent1);
							Toast.makeText(contex, w1.getWordname()+"已成功从生词本移除", Toast.LENGTH_SHORT).show();
						} catch (DbException e) {
							e.printStackTrace();
						}
				 }
				break;
				
		
			case R.id.rl_exchange:	
				// The online lookup only runs while plusState is false, meaning the local
				// dictionary missed. A successful response sets it true, so further taps do
				// nothing until a new selection resets it.
				if(!plusState){
					if(!ValidateUtils.isNetworkConnected(contex)){
						Toast.makeText(contex, "请检查网络连接", Toast.LENGTH_SHORT).show();
						break;
					}
						// The selection is trimmed and lower-cased before being sent as the "w"
						// query parameter, together with the key constant and a JSON format
						// request.
						final String serchString=itemadapter.getSelecttext().toString().trim().toLowerCase();
						progressDialog=new ProgressDialog(contex);
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage("Loading...");
						progressDialog.show();
						RequestParams params = new RequestParams();
						params.addQueryStringParameter("w", serchString);
						params.addQueryStringParameter("key", Constants.CALMERA_CIBAKET);
						params.addQueryStringParameter("type","json");
						HttpUtils http = new HttpUtils();
						http.send(HttpRequest.HttpMethod.GET,
								Constants.CALMERA_CIBAURL,
								params,
								new RequestCallBack<String>() {
									
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										System.out.println(responseInfo.contentType);
									  	System.out.println(responseInfo.result);
									  	System.out.println(responseInfo.result.toString());
									  	// plusState is set before parsing, so even a response that
									  	// can't be parsed blocks a repeat lookup for this
									  	// selection.
									  	plusState=true;
									  	Log.d("ciba", responseInfo.result);
									  	try {
									  		String res=responseInfo.result.toString();
									  		// Drops anything before the first '{' so that only the
									  		// JSON object is parsed. If there is no '{', the
									  		// substring throws and the second not-found toast
									  		// appears.
									  		res=res.substring(res.indexOf("{"));
									  		JSONObject result  =new JSONObject(res);
									  		// An empty word_name means the service had no entry.
									  		// Otherwise the parsed word replaces the popup's text,
									  		// the adapter's selection and wordurl.
									  		if(!((String)result.get("word_name")).equals("")){
									  		CalmeraWord calmeraWord=ValidateUtils.analysWord(result,contex,serchString);
									  		tvWord.setText(calmeraWord.getWordname());
									  		itemadapter.setSelecttext(calmeraWord.getWordname());
									  		tvExchange.setText(calmeraWord.getMeaning());
									  		wordurl=calmeraWord.getVoice();
									  		progressDialog.dismiss();
									  		}else{
									  			Toast.makeText(contex, "您要查找的词不存在1", Toast.LENGTH_SHORT).show();
									  			progressDialog.dismiss();
									  		}
									  	} catch (Exception e) {
									  		Toast.makeText(contex, "您要查找的词不存在2", Toast.LENGTH_SHORT).show();
									  		progressDialog.dismiss();
										}
									}
									@Override
									public void onFailure(HttpException error, String msg) {
										// On a network failure only the progress dialog is closed.
										// No message is shown, and plusState stays false so the
										// user can retry.
										progressDialog.dismiss();
								}
								});
				}
				break;
			case R.id.imageButton9:
				imhan.setVisibility(View.VISIBLE);
				imhanck.setVisibility(View.GONE);
				itemadapter.setHan(false);
				itemadapter.notifyDataSetChanged();
				break;
			case R.id.iv_listenwordck:
				// iv_listenwordck and iv_listenword swap with each other to hide or show the
				// player panel rlProgress.
				rlProgress.setVisibility(View.GONE);
				listenwordck.setVisibility(View.GONE);
				listenword.setVisibility(View.VISIBLE);
				break;
			case R.id.im_question:
				
				// Opens the test screen with the same lesson ids and the displayed title. This
				// button is visible only when the second lesson JSON exists.
				Intent testIntent=new Intent(contex,TestAcitivity.class);
				Bundle b=new Bundle();
				b.putString("bookid", bookid);
				b.putString("classname",tvTitle.getText().toString().trim());
				b.putString("type",type);
				b.putString("packageid", packageid);
				b.putString("classid", classid);
				testIntent.putExtras(b);
				startActivity(testIntent);
				break;
			case R.id.iv_listenword:
				rlProgress.setVisibility(View.VISIBLE);
				listenwordck.setVisibility(View.VISIBLE);
				listenword.setVisibility(View.GONE);
				break;
			case R.id.imbtn_return:
				Intent intent = new Intent(this,CourseListActvity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("type", type);
				mBundle.putString("classid", classid);
				mBundle.putString("packageid", packageid);
				mBundle.putString("bookid", bookid);
				intent.putExtras(mBundle);
				// CLEAR_TOP brings an existing course-list instance forward and finishes the
				// activities above it, including this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent);
				break;
			
		}
	}
	 /**
	  * Binds each LrcBean to a row. Its selection fields are written by the activity (some
	  * directly), and each refresh reads them back to colour and size the rows.
	  */
	 class ItemAdapter extends BaseAdapter {
		 private   String selecttext;
		 private boolean han=false;
		 /**
		  * index2 is the row holding the current text selection, and start/end are character
		  * offsets into that row's lrcBody. selectTextEvent assigns these fields directly.
		  */
		 private int index2,start,end;
		 private List<LrcBean> lrclist = new ArrayList<LrcBean>();
		 private int currentitem=-1;
		 /**
		  * Index of the line being played, or -1 before the first sync. It is written by the
		  * run-time watcher and by each row's listen button.
		  */
		 private int currentplay=-1;
		 /**
		  * 1, 2 or 3, chosen by the vertical seek bar. The default of 2 gives medium text.
		  */
		 private int textsize=2;
		 public int getTextsize() {return textsize; }
		public void setTextsize(int textsize) {this.textsize = textsize;}
		 public int getCurrentplay() {return currentplay; }
		public void setCurrentplay(int currentplay) {this.currentplay = currentplay;}
		 public String getSelecttext() {return selecttext;}
		public void setSelecttext(String selecttext) {this.selecttext = selecttext;}
		public ItemAdapter(List<LrcBean> lrclist) {
			this.lrclist = lrclist;
		}
		
		public int getCurrentitem() {return currentitem;}
		public void setCurrentitem(int currentitem) { this.currentitem = currentitem; }
		@Override
		public int getCount() {
			return lrclist.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the LrcBean, so callers must index lrclist
			// themselves.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			final int index=position;
			ViewHolder holder;
			if (convertView == null) {
				itemView = getLayoutInflater().inflate(R.layout.item_list, parent,false);
				holder = new ViewHolder();
				holder.text = (TextPage) itemView.findViewById(R.id.mytestpage);
				holder.text2=(TextView) itemView.findViewById(R.id.tv_han);
				holder.imListenButton=(ImageView) itemView.findViewById(R.id.iv_listen_laba);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			
			holder.text2.setText(lrclist.get(position).lrccn);
			if(!han){
				holder.text2.setVisibility(View.GONE);
			}else{
				holder.text2.setVisibility(View.VISIBLE);
					
			}
			if(currentplay==position){
				holder.text.setTextColor(Color.rgb(196, 49, 93));
				holder.text2.setTextColor(Color.rgb(196, 49, 93));
			}else{
				holder.text.setTextColor(Color.rgb(73, 73, 73));
				holder.text2.setTextColor(Color.rgb(190, 190, 190));
			}
			holder.text.setText(lrclist.get(position).lrcBody); 
			holder.text.setTextpageSelectTextCallBack(ListenActivity.this, index);
			// The background span is applied only to the row where the selection was made. It is
			// rebuilt from the plain lrcBody, replacing the text set just above.
			if(index2==index&&selecttext!=null){
			     SpannableStringBuilder  style = new SpannableStringBuilder(lrclist.get(position).lrcBody);
	     		style.setSpan(new BackgroundColorSpan(Color.rgb(108, 250, 202)), start,
	     				end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	     		holder.text.setText(style);
			}
			// A new listener is attached on each bind and captures this row's index. A tap sets
			// the highlight, seeks the player to the line's beginTime and starts playback.
			holder.imListenButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean vsibale=mMediaSeekBar.getVisibility()==View.GONE?true:false;
					setCurrentplay(index);
					AudioWife.getInstance().getmMediaPlayer().seekTo(lrclist.get(index).beginTime);
					if(vsibale){
						mMediaSeekBar.setVisibility(View.GONE);
					}
					AudioWife.getInstance().play();
					itemadapter.notifyDataSetInvalidated();
				}
			});
			// Size pairs are English line then lrccn line: 15/13, 18/16 and 21/19 for sizes 1–3.
			if(textsize==1){
				holder.text.setTextSize(15);
				holder.text2.setTextSize(13);
			}else if(textsize==2){
				holder.text.setTextSize(18);
				holder.text2.setTextSize(16);
			}else if(textsize==3){
				holder.text.setTextSize(21);
				holder.text2.setTextSize(19);
			}
			return itemView;
		}
		public boolean isHan() {
			return han;
		}
		public void setHan(boolean han) {
			this.han = han;
		}
	}
	private static class ViewHolder {
		TextPage text;
		TextView text2;
		ImageView imListenButton;
	}
	/**
	 * Parses a lyric-style file into LrcBeans in file order. A line that ends with ']' holds only
	 * timestamps and yields empty-bodied entries. Any other line yields one entry per leading tag,
	 * all sharing the text after the last ']'. Times are converted as minutes·60000 + seconds·1000
	 * + hundredths·10. Any exception ends parsing silently and returns the entries read so far. A
	 * missing file therefore gives an empty list.
	 */
	public List<LrcBean> read(String file) {
        List<LrcBean> lrclist = new ArrayList<LrcBean>(); 
        LrcBean item1;
        TreeMap<Integer, LrcBean> lrc_read = new TreeMap<Integer, LrcBean>();
        int currTime;
        try {
            File savefile = new File(file);
            FileInputStream stream = new FileInputStream(savefile);
            BufferedReader br = new BufferedReader(new InputStreamReader(stream,"utf-8")); 
            String data = "";
            String[] splitdata;
            String[] lrcStrings;
            String[] timedata;
            int m, s, ms, i = 0,j,k;
            Pattern pattern=Pattern.compile("\\d{2}");  
          
            while ((data = br.readLine() )!= null) {
                // Turning each ']' into '@' and splitting on '@' separates the time tags from the
                // text. A line with no ']' gives one part and produces no entries.
                data = data.replace("]", "@");
                splitdata = data.split("@"); 
                
                
                if (data.endsWith("@")) {
                    for (k = 0; k < splitdata.length; k++) {
                        String str = splitdata[k];
                        // For example, "[01:02.50" becomes "01.02.50", then "01@02@50", which
                        // gives 62500 ms. The tag counts only if it has three fields and the
                        // minutes are exactly two digits.
                        str = str.replace("[", "").replace(":", ".");
                        str = str.replace(".", "@");
                        String[] timeFields = str.split("@");
                        Matcher matcher=pattern.matcher(timeFields[0]); 
                        if(timeFields.length==3&&matcher.matches()){
                        m = Integer.parseInt(timeFields[0]);
                        s = Integer.parseInt(timeFields[1]);
                        ms = Integer.parseInt(timeFields[2]);
                        currTime = (m * 60 + s) * 1000 + ms * 10;
                        item1=new LrcBean();
                        item1.beginTime=currTime;
                        item1.lrcBody="";
                        lrclist.add(item1);
                        lrc_read.put(currTime, item1);}
                    }
                } else { 
                    String lrcContent = splitdata[splitdata.length - 1];
                    // "###" separates lrcBody from lrccn. With no separator, the whole text is
                    // lrcBody and lrccn is empty. Parts after the second are ignored.
                    lrcStrings = lrcContent.split("###");
                    
                    for (j = 0; j < splitdata.length-1; j++) {
						// Here '[' becomes '.', so "[00:05.20" becomes "@00@05@20" and splits into
						// four fields with an empty first one. That gives 5200 ms. The minute
						// field needs only to contain two digits somewhere.
						String time=splitdata[j].replace("[", ".").replace(":", ".").replace(".", "@");
						timedata=time.split("@");
						String hour=timedata[1];
						Matcher matcher=pattern.matcher(timedata[1]); 
						if(timedata.length==4&&matcher.find()){
                        m = Integer.parseInt(timedata[1]);
                        s = Integer.parseInt(timedata[2]);
                        ms = Integer.parseInt(timedata[3]);
                        currTime = (m * 60 + s) * 1000 + ms * 10;
                        item1=new LrcBean();
                        item1.beginTime=currTime;
                        if(lrcStrings.length==1){
                        	item1.lrcBody=lrcContent;
                        	item1.lrccn="";
                        }else{
                        	item1.lrcBody=lrcStrings[0];
                        	item1.lrccn=lrcStrings[1];
                        }
	                        lrclist.add(item1);
	                        lrc_read.put(currTime, item1);
                        	i++;
                        }
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
         }
        return lrclist;
    }
	public class myOnclickListener implements  AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Tapping any row closes the word popup and the player panel.
			rl.setVisibility(View.GONE);
			itemadapter.notifyDataSetInvalidated(); 
			itemadapter.setCurrentitem(-1);
			rlProgress.setVisibility(View.GONE);
			listenwordck.setVisibility(View.GONE);
			listenword.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Base directory for lesson files, and the transcript path relative to a lesson's folder.
	 */
	private static String LISTEN_START="/sdcard/calmera/2/" ;
	private static String LISTEN_LRC="/res/1.lrc";
	@Override
	protected void onResume() {
		// Marks the start of a study period, which onPause turns into a time record.
		currentTime=System.currentTimeMillis();
		super.onResume();
	}
	@Override
	protected void onPause() {
		Long endTime=System.currentTimeMillis();
		// Whole seconds elapsed, truncated. For example, 100900 ms to 110200 ms gives 9.
		Long seconds=(endTime-currentTime)/1000;
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
		java.sql.Date date = new Date(endTime);
		String datesteing = formatter.format(date);
		System.out.println(formatter.format(date));
		CalmeraLearnTime lt=new CalmeraLearnTime();
		lt.setUserid(userid);
		lt.setDate(datesteing);
		lt.setMin(seconds);
		lt.setStartTime(currentTime/1000);
		lt.setEndTime(endTime/1000);
		lt.setType("listen");
		DbUtils dbUtils=DbUtils.create(this);
		try {
			// A local record is saved on every pause, however short.
			dbUtils.saveBindingId(lt);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The server sync compares truncated second timestamps instead. The same example gives 110
		// − 100 = 10, so it is synced even though only 9 seconds were stored.
		if(endTime/1000-currentTime/1000>=10){
			Intent intent=ValidateUtils.sycTime(this, currentTime/1000, endTime/1000,"listen" , userid, ticket, Constants.STUDY_RECORD_HAVE);
			startService(intent);
		}
		// Pausing here stops lesson audio from continuing once the screen leaves the foreground.
		AudioWife.getInstance().pause();
		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		// Only dialog request code 2 navigates back to the course list, in the same way as the
		// return button. Other codes are ignored.
		if(requestCode==2){
		Intent intent = new Intent(this,CourseListActvity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("type",type);
		mBundle.putString("classid", classid);
		mBundle.putString("bookid", bookid);
		mBundle.putString("packageid", packageid);
		intent.putExtras(mBundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		
	}
	
	@Override
	protected void onStop() {
		// Pauses again on stop, because the AudioWife player is a singleton that lives beyond this
		// activity's views.
		AudioWife.getInstance().pause();
		super.onStop();
	}
	@Override
	public void selectTextEvent(String content, TextPage tp, int start,
			int end, int index2) {
		if(content.length()!=-1){
			DbUtils db=DbUtils.create(contex);
			try {
				 CalmeraWord myword=db.findFirst(Selector.from(CalmeraWord.class).where("wordname","=" , content));
				 // The new-word-book row is matched using ValidateUtils.getUserid(this), not the
				 // userid field loaded in init().
				 CalmeraWordManager w=db.findFirst(Selector.from(CalmeraWordManager.class).where("wordname","=" , content).and("userid","=" , ValidateUtils.getUserid(this)));
				// A local miss clears wordurl and sets plusState to false, which enables the
				// online lookup through rl_exchange. A hit shows the stored meaning and sets
				// plusState to true.
				if(myword==null){
					tvExchange.setText("本地词典查不到，可点击联网查询");
					wordurl="";
					ibAdd.setVisibility(View.VISIBLE);
					ibMinus.setVisibility(View.INVISIBLE);
					plusState=false;
				}else{
					tvExchange.setText(myword.getMeaning());
					// A local voice path is preferred. The remote voice URL is used only when
					// localvoice is null.
					if(myword.getLocalvoice()==null){
						wordurl=myword.getVoice();	
					}else{
						wordurl=myword.getLocalvoice();
					}
					// The plus or minus button shown matches whether this word is already in the
					// user's new-word book ("1").
					if(w!=null&&w.getIsAddToNewWordsBood().equals("1")){
						ibAdd.setVisibility(View.INVISIBLE);
						ibMinus.setVisibility(View.VISIBLE);
					}else{
						ibAdd.setVisibility(View.VISIBLE);
						ibMinus.setVisibility(View.INVISIBLE);
					}
					plusState=true;
				}
				tvWord.setText(content);
				rl.bringToFront();
				rl.setVisibility(View.VISIBLE);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		// These adapter fields are set even if the database lookup threw. The refresh then paints
		// the selected range on row index2.
		itemadapter.setSelecttext(content);
		itemadapter.start=start;
		itemadapter.end=end;
		itemadapter.index2=index2;
		itemadapter.notifyDataSetChanged();
		Toast.makeText(contex, content, Toast.LENGTH_SHORT).show();
	}

}
