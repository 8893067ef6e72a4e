/*
 * Lists the word classes of one book for the current user and lets the user tick which ones to
 * study. Both the adapter and the item-click listener work on the same calmeraWordClasseentity
 * list. A tap flips a class's state in that list and asks the adapter to redraw. Each redraw of a
 * row then creates or deletes the matching CalmeraStudy row, so the database follows the ticks.
 * The learn button passes on only bookid, packageid and a word type, so the next screen has to
 * read the choice from those stored rows.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraStudy;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWordClass;
import com.bribera.util.Constants;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class WordsListActvity extends Activity implements
		android.view.View.OnClickListener {
	private ImageButton imbReturn;
	private TextView actionbartext;
	private Button learn;

	private ListView list;
	private SampleAdapter adapter;
	/**
	 * The adapter is built on this same list object, not a copy, so state changes made by the
	 * click listener are seen on the next redraw; if the query throws, it keeps this initial empty
	 * list and the learn loop finds nothing.
	 */
	private List<CalmeraWordClass> calmeraWordClasseentity = new ArrayList<CalmeraWordClass>();

	/**
	 * Both come from the launching intent and are passed on unchanged in each outgoing intent.
	 */
	private String bookid, packageid;
	private String userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_list);
		// Keeps the display awake for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		this.bookid = intent.getStringExtra("bookid");
		this.packageid = intent.getStringExtra("packageid");
		// init runs after the extras are read because its query filters on bookid.
		init();

	}

	public void init() {

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		actionbartext = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.ancionbartext);
		actionbartext.setText("背词列表");
		imbReturn = (ImageButton) getActionBar().getCustomView()
				.findViewById(R.id.imbtn_return);
		imbReturn.setOnClickListener(this);
		list = (ListView) findViewById(R.id.unitlist);
		learn = (Button) findViewById(R.id.btn_learn);
		learn.setOnClickListener(this);

		DbUtils dbUtils = DbUtils.create(this);
		try {
			// The first stored user row is taken as the current user; if there is none, userid
			// stays null.
			CalmeraUserInfo user = (CalmeraUserInfo) dbUtils.findFirst(Selector
					.from(CalmeraUserInfo.class));
			if (user != null) {
				userid = user.getUserid();
			}
			// Only classes of this book that belong to this user are listed.
			calmeraWordClasseentity = dbUtils.findAll(Selector
					.from(CalmeraWordClass.class).where("bookid", "=", bookid)
					.and("userid", "=", userid));
			if (calmeraWordClasseentity != null) {
				adapter = new SampleAdapter(calmeraWordClasseentity);
				list.setAdapter(adapter);
				// The click listener is attached only when there is a list to act on.
				list.setOnItemClickListener(new myOnclickListener());
			} else {// no word-class table yet: nothing to choose
				calmeraWordClasseentity = new ArrayList<CalmeraWordClass>();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void initList() {

	}

	/**
	 * Binds each class to a row and, as a side effect of drawing, writes or removes the study
	 * record for that class.
	 */
	public class SampleAdapter extends BaseAdapter {
		private List<CalmeraWordClass> wordlist;

		public SampleAdapter(List<CalmeraWordClass> wordlist) {
			this.wordlist = wordlist;
		}

		@Override
		public int getCount() {
			return wordlist.size();
		}

		@Override
		public Object getItem(int position) {

			return wordlist.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row id is just the position, since the classes have no numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;

			// A fresh row is inflated and its child views are cached in a ViewHolder only when no
			// recycled view is offered; recycled rows reuse the holder stored in their tag.
			if (view == null) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.xml_listen_list, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.tv_unit);
				holder.text2 = (TextView) view.findViewById(R.id.tv_wordsnum);
				holder.imagebox = (ImageView) view
						.findViewById(R.id.im_checkbox);
				holder.imagecheck = (ImageView) view
						.findViewById(R.id.im_checkbox_ck);
				holder.rlBgLayout = (RelativeLayout) view
						.findViewById(R.id.rl_bg);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			CalmeraWordClass bean = wordlist.get(position);
			holder.text.setText(bean.getClassName());
			holder.text2.setText(bean.getSize() + "个生词");
			DbUtils db = DbUtils.create(WordsListActvity.this);
			// keep the study record in step with the selection state
			if (bean.getState().equals(Constants.WORD_CLASS_SELECTED)) {
				holder.imagebox.setVisibility(View.GONE);
				holder.imagecheck.setVisibility(View.VISIBLE);
				holder.rlBgLayout.setBackgroundColor(Color.rgb(235, 219, 232));

				// The record is looked up by book, class and user, and is inserted only if absent,
				// so repeated redraws of a ticked row never add a second record.
				try {
					CalmeraStudy study = db.findFirst(Selector
							.from(CalmeraStudy.class)
							.where("bookid", "=", bean.getBookid())
							.and("classid", "=", bean.getClassid())
							.and("userid", "=", userid));
					if (study == null) {
						study = new CalmeraStudy();
						study.setBookid(bean.getBookid());
						study.setClassid(bean.getClassid());
						study.setUserid(userid);
						db.saveBindingId(study);
					}
				} catch (Exception e) {

				}
			} else {
				holder.imagecheck.setVisibility(View.GONE);
				holder.imagebox.setVisibility(View.VISIBLE);
				holder.rlBgLayout.setBackgroundColor(Color.rgb(255, 255, 255));
				try {
					// For an unticked row any matching record is removed, so unticking a class and
					// redrawing drops it from study.
					CalmeraStudy study = db.findFirst(Selector
							.from(CalmeraStudy.class)
							.where("bookid", "=", bean.getBookid())
							.and("classid", "=", bean.getClassid())
							.and("userid", "=", userid));
					if (study != null) {
						db.delete(study);
					}
				} catch (Exception e) {

				}
			}

			return view;
		}
	}

	/**
	 * Holds the row's child views so getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		TextView text;
		TextView text2;
		ImageView imagebox;
		ImageView imagecheck;
		RelativeLayout rlBgLayout;
	}

	public class myOnclickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Any state other than WORD_CLASS_NOT_SELECT counts as ticked and is flipped back to
			// not selected.
			String state = calmeraWordClasseentity.get(position).getState();
			if (state.equals(Constants.WORD_CLASS_NOT_SELECT)) {
				calmeraWordClasseentity.get(position).setState(
						Constants.WORD_CLASS_SELECTED);
			} else {
				calmeraWordClasseentity.get(position).setState(
						Constants.WORD_CLASS_NOT_SELECT);
			}
			// The redraw triggers getView, which is where the database is brought in line with the
			// new state.
			adapter.notifyDataSetChanged();

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imbtn_return:
			Intent i = new Intent(this, WordsActvity.class);
			i.putExtra("bookid", bookid);
			i.putExtra("packageid", packageid);

			// With CLEAR_TOP, an existing WordsActvity in the back stack is brought forward and
			// the activities above it are closed.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.btn_learn:
			Intent it = new Intent(this, WordsInfoActvity.class);

			// Nothing starts unless at least one class is selected. The intent carries no class
			// ids; the choice exists only as the CalmeraStudy rows written in getView.
			for (int j = 0; j < calmeraWordClasseentity.size(); j++) {
				if (calmeraWordClasseentity.get(j).getState()
						.equals(Constants.WORD_CLASS_SELECTED)) {
					it.putExtra("bookid", bookid);
					it.putExtra("packageid", packageid);
					it.putExtra("wordtype", "old");
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
					// This screen is closed once learning starts, and the break stops the loop at
					// the first ticked class.
					finish();
					break;
				}
			}
			break;
		default:
			break;
		}
	}
}
