/*
 * Shows a book's word list in one of two modes: the user's new-word book when wordtype is
 * "newword", or otherwise every word of the classes listed in the CalmeraStudy rows for this book
 * and user. onCreate reads the intent extras. init then fills the shared words list through
 * findWords and binds a SampleAdapter to it. The sort popup later rebuilds words and the adapter
 * in alphabetical or class order. Tapping a row opens WordsDetailAcitivity, and the start button
 * opens review or learning depending on wordtype. onResume and onPause bracket a visit, which is
 * stored as a CalmeraLearnTime row and synced when it lasts more than ten seconds.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraStudy;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.util.AudioWife;
import com.bribera.util.BaseActivity;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WordsInfoActvity extends BaseActivity implements
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private ListView wordlist;
	private SampleAdapter adapter;
	private ImageButton ibSort;
	private ImageButton imExplen;
	private ImageButton imExpleno;
	private Button startLearn;
	private ImageButton imbReturn;
	private TextView actionbartext;
	/**
	 * findWords appends to this list and returns it, so callers reset it to a new empty list
	 * first; otherwise rows from the previous query would stay in front of the new ones.
	 */
	private List<CalmeraWord> words;
	private String bookid;
	private String wordtype;
	private String packageid;
	/**
	 * Filled by findWords from the first CalmeraUserInfo row, and left null when there is none;
	 * onPause and the voice playback read it later.
	 */
	private String userid;
	private MediaPlayer mediaPlayer;
	private List<String> classlist;
	/**
	 * Type tag written into each CalmeraLearnTime row and sent along with the time sync.
	 */
	String type="word";
	 String videoUrl2 ;
	 /**
	  * Start of the current visible period in epoch milliseconds, set in onResume and read in
	  * onPause.
	  */
	 private Long currentTime;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_info);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		View actionbar = getActionBar().getCustomView();
		actionbartext = (TextView) actionbar.findViewById(R.id.ancionbartext);
		ibSort = (ImageButton) actionbar.findViewById(R.id.ib_sort);
		actionbartext.setText("单词列表");

		// wordtype picks the mode here, in findWords and in the start button, so all three stay
		// consistent.
		bookid = getIntent().getStringExtra("bookid");
		wordtype = getIntent().getStringExtra("wordtype");
		packageid = getIntent().getStringExtra("packageid");

		init();

		// Only the class-based list gets the sort button and its listener; in the new-word book
		// the button is hidden and has no listener.
		if ("newword".equals(wordtype)) {
			ibSort.setVisibility(View.INVISIBLE);
		} else {
			ibSort.setVisibility(View.VISIBLE);
			ibSort.setOnClickListener(this);

		}

	}

	/**
	 * Caches a row's views in the view tag, so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {

		TextView text;
		TextView text2;

		ImageView imagebox;

	}

	public void init() {

		imExplen = (ImageButton) findViewById(R.id.im_exp);
		imExplen.setOnClickListener(this);
		imExpleno = (ImageButton) findViewById(R.id.im_expno);
		imExpleno.setOnClickListener(this);

		startLearn = (Button) findViewById(R.id.btn_startlearn);
		startLearn.setOnClickListener(this);


		imbReturn = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		wordlist = (ListView) findViewById(R.id.wordlist);

		// findWords adds into this field, so it must hold an empty list before the call.
		words = new ArrayList<CalmeraWord>();
		words = findWords("");

		if (words != null) {

			adapter = new SampleAdapter(words);

			wordlist.setAdapter(adapter);
			wordlist.setOnItemClickListener(new myOnclickListener());

		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_exp:
			// meaningMode 0 blanks the meaning column; any other value, including the adapter's
			// initial -1, shows meanings.
			adapter.setMeaningMode(0);
			adapter.notifyDataSetChanged();
			imExplen.setVisibility(View.GONE);
			imExpleno.setVisibility(View.VISIBLE);
			break;
		case R.id.im_expno:
			// Value 1 fills the meaning column again, and the buttons swap back.
			adapter.setMeaningMode(1);
			adapter.notifyDataSetChanged();
			imExpleno.setVisibility(View.GONE);
			imExplen.setVisibility(View.VISIBLE);
			break;
		// With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target already in the task is reused
		// and the activities above it are finished.
		case R.id.btn_startlearn:
			if (wordtype != null && wordtype.equals("newword")) {
				Intent intent = new Intent(this, WordsReviewAcitivity.class);
				intent.putExtra("bookid", bookid);
				intent.putExtra("packageid", packageid);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, WordsLearnAcitivity.class);
				intent.putExtra("bookid", bookid);
				intent.putExtra("packageid", packageid);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
			break;
		case R.id.imbtn_return:

			// Return navigates explicitly to WordsActvity with the same book and package ids,
			// rather than calling finish.
			Intent intent1 = new Intent(this, WordsActvity.class);
			intent1.putExtra("bookid", bookid);
			intent1.putExtra("packageid", packageid);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent1);
			break;

		case R.id.ib_sort:
			// The popup is anchored to the sort button; its item choices arrive in onMenuItemClick
			// on this activity.
			PopupMenu popup = new PopupMenu(WordsInfoActvity.this, v);
			// 注册菜单项点击事件监听器
			popup.setOnMenuItemClickListener(this);
			// 通过MenuInflater将menu布局文件加载到popupMenu中
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.sortmenu, popup.getMenu());
			// 显示弹出菜单
			popup.show();
			break;

		default:
			break;
		}

	}
	@Override
	protected void onResume() {
		currentTime = System.currentTimeMillis();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Long endTime = System.currentTimeMillis();
		// Whole seconds elapsed; for example, resuming at 1000900 ms and pausing at 1012300 ms
		// gives 11.
		Long durationSeconds=(endTime-currentTime)/1000;
		// Month and day only, two digits each, with no year.
		SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd"); 				 
		java.util.Date date= new java.sql.Date(endTime); 
		String datesteing=formatter.format(date);
		System.out.println(formatter.format(date));
		
		CalmeraLearnTime lt=new CalmeraLearnTime();
		lt.setUserid(userid);
		lt.setDate(datesteing);
		lt.setMin(durationSeconds);
		lt.setStartTime(currentTime/1000);
		lt.setEndTime(endTime/1000);
		lt.setType(type);
		DbUtils dbUtils = DbUtils.create(this);
		
		try {
			// The row is saved locally before any sync is attempted; a save failure is only
			// printed and does not stop the sync below.
			dbUtils.saveBindingId(lt);
		
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Both ends are truncated to seconds before subtracting: 1000.9 s to 1011.2 s gives 1011 -
		// 1000 = 11, so the sync service starts, while 1000.9 s to 1010.95 s gives 10 and does
		// not.
		if ((endTime/1000)-(currentTime/1000)>10) {
			Intent intent = ValidateUtils.sycTime(this, currentTime/1000, endTime/1000, type, userid,
					ValidateUtils.getTicket(this), Constants.STUDY_RECORD_HAVE);
			 startService(intent);
		}
		// Pauses the shared audio helper so that playback does not continue behind another screen.
		AudioWife.getInstance().pause();
		
		super.onPause();
	}
	public class myOnclickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes the words field, which is the same list the current adapter shows
			// because both are replaced together.
			String wordnameString = words.get(position)
					.getWordname();
			Intent intent = new Intent(WordsInfoActvity.this,
					WordsDetailAcitivity.class);
			intent.putExtra("word", wordnameString);
			intent.putExtra("packageid", packageid);
			intent.putExtra("bookid", bookid);
			intent.putExtra("wordtype", wordtype);
			startActivityForResult(intent, DETAIL_BACK);

		}

	}

	/**
	 * Binds word rows. meaningMode controls whether the meaning column is filled.
	 */
	public class SampleAdapter extends BaseAdapter {

		/**
		 * The same list object as the outer words field at construction time, not a copy.
		 */
		private List<CalmeraWord> wordlist;
		private int check[];
		/**
		 * -1 until a meaning button is pressed; only 0 hides meanings.
		 */
		private int meaningMode = -1;

		public SampleAdapter(List<CalmeraWord> wordlist) {
			this.wordlist = wordlist;
		}

		public int getMeaningMode() {
			return meaningMode;
		}

		public void setMeaningMode(int meaningMode) {
			this.meaningMode = meaningMode;
		}

		public int[] getCheck() {
			return check;
		}

		public void setCheck(int[] check) {
			this.check = check;
		}

		public int getCount() {
			return wordlist.size();
		}

		public Object getItem(int position) {
			return wordlist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder when given one, then rebinds every field, because
		 * a recycled row still carries the previous word's text, icon visibility and click
		 * listener.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;

				if (convertView == null) {

					view = getLayoutInflater().inflate(
							R.layout.xml_eachword_list, parent, false);
					holder = new ViewHolder();
					holder.text = (TextView) view.findViewById(R.id.tv_word);
					holder.text2 = (TextView) view.findViewById(R.id.tv_wordsnum);
					holder.imagebox = (ImageView) view
							.findViewById(R.id.im_checkbox2);
					view.setTag(holder);
				}

				else {
					holder = (ViewHolder) view.getTag();
				}

				holder.text.setText(wordlist.get(position).getWordname()); // 设置文字
				if (meaningMode == 0) {
					holder.text2.setText("");
				} else {
					String wordmeaning = wordlist.get(position).getMeaning();
					// Meanings store '#' as a separator; "n.#book" is shown as "n. book".
					String s = wordmeaning.replaceAll("#", " ");
					holder.text2.setText(s);
				}

				final String localUrl = wordlist.get(position).getLocalvoice();
				final String voiceUrl = wordlist.get(position).getVoice();
				final String en=wordlist.get(position).getWordname();

				// The speaker icon hides only when both sources are null; an empty localUrl still
				// shows it.
				if (localUrl == null && voiceUrl == null) {
					holder.imagebox.setVisibility(View.INVISIBLE);

				} else {
					holder.imagebox.setVisibility(View.VISIBLE);

				}
				
				holder.imagebox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap while anything is playing on the shared player stops it instead of
						// starting this word.
						mediaPlayer = ValidateUtils.mediaPlayer;// the player playUrl started
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						} 
						
						else if (localUrl != null
								&& !localUrl
										.equals("")) {
							ValidateUtils.playUrl(localUrl,en,WordsInfoActvity.this,userid);
						

						} else if (voiceUrl == null) {
							Toast.makeText(WordsInfoActvity.this, "该单词没有发音",
									Toast.LENGTH_SHORT).show();
						} else {
							ValidateUtils.playUrl(voiceUrl, en,WordsInfoActvity.this,userid);
							
						}
					
					}
				});


				return view;
			}

	}

	/**
	 * Rebuilds the list and a new adapter for the chosen order, then returns false.
	 */
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.item_alph:
			words = new ArrayList<CalmeraWord>();
			// The ORDER BY suffix is appended to every per-class query in findWords.
			words = findWords(" Order by m.wordname");
			if (words != null) {
				// Each lesson's query sorts only its own words; this sorts the whole list.
				Collections.sort(words, new Comparator<CalmeraWord>() {
					public int compare(CalmeraWord a, CalmeraWord b) {
						return a.getWordname().compareTo(b.getWordname());
					}
				});

				// A new adapter starts with meaningMode -1, so meanings are shown after every
				// re-sort.
				adapter = new SampleAdapter(words);

				wordlist.setAdapter(adapter);
				wordlist.setOnItemClickListener(new myOnclickListener());
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.item_class:
			words = new ArrayList<CalmeraWord>();
			// Class order is simply the unsorted query result, class by class in CalmeraStudy row
			// order.
			words = findWords("");
			if (words != null) {

				adapter = new SampleAdapter(words);

				wordlist.setAdapter(adapter);
				wordlist.setOnItemClickListener(new myOnclickListener());
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * The sql suffix is appended to each query. userid and classid are inserted as bare literals,
	 * without quotes. Any exception is shown as a load-failure toast, and the words gathered so far
	 * are returned.
	 */
	public List<CalmeraWord> findWords(String sql) {
		if (wordtype != null && wordtype.equals("newword")) {
			actionbartext.setText("生词本列表");
			DbUtils db = DbUtils.create(WordsInfoActvity.this);
			try {
				// userid is refreshed on every call from the first CalmeraUserInfo row before it
				// is spliced into the SQL.
				CalmeraUserInfo userInfo = db.findFirst(Selector
						.from(CalmeraUserInfo.class));
				if (userInfo != null) {
					userid = userInfo.getUserid();
				}
				// Selects only words whose manager row is flagged isAddToNewWordsBood = '1' for
				// this user; the sql suffix is appended after the userid.
				String sqlInfo = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where m.isAddToNewWordsBood = '1' and m.userid = "
						+ userid + sql;
				words
						.addAll(ValidateUtils.getWordListBySql(db,
								sqlInfo));

			} catch (Exception e) {
				Toast.makeText(WordsInfoActvity.this, "单词列表加载失败",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			classlist = new ArrayList<String>();
			DbUtils db = DbUtils.create(WordsInfoActvity.this);
			try {
				CalmeraUserInfo userInfo = db.findFirst(Selector
						.from(CalmeraUserInfo.class));
				if (userInfo != null) {
					userid = userInfo.getUserid();
				}
				// Each study row for this book and user contributes one classid; a class listed
				// twice is queried twice.
				List<CalmeraStudy> studies = db.findAll(Selector
						.from(CalmeraStudy.class).where("bookid", "=", bookid)
						.and("userid", "=", userid));

				if (studies != null) {
					for (int i = 0; i < studies.size(); i++) {
						classlist.add(studies.get(i).getClassid());
					}

				}

				// Results are concatenated class by class, so an ORDER BY suffix sorts only within
				// each class; item_alph sorts the whole list afterwards.
				for (int i = 0; i < classlist.size(); i++) {
					String classid = classlist.get(i);

					String sqlInfo = "SELECT * FROM com_bribera_domain_CalmeraWord as w left join com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where  m.userid = "
							+ userid + " and w.classid = " + classid + sql;
					words.addAll(ValidateUtils
							.getWordListBySql(db, sqlInfo));
				}

			} catch (Exception e) {
				Toast.makeText(WordsInfoActvity.this, "单词列表加载失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		// Returns the same words field, so the caller's assignment is effectively a
		// self-assignment.
		return words;
	}

	/**
	 * Request code passed to startActivityForResult when a row opens the detail screen.
	 */
	private int DETAIL_BACK = 1;

}
