/*
 * Looks up an English word typed by the user, shows what comes back and keeps a local copy of it.
 * A tap on the search button sends a GET request with the word, a configured key and type=json to
 * a configured URL. The callback parses the JSON reply into a CalmeraWord, fills the result views
 * and writes the word to the local table through DbUtils. The speaker button then plays the voice
 * address saved from the last result, downloading it once into a cache folder on the SD card.
 * getWord runs the same request only when the table has no row for the word, and it saves the
 * reply without touching any view. State shared across calls: mp3url, progressDialog and
 * mediaPlayer.
 */
package com.calmera.function;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraWord;
import com.bribera.util.BaseActivity;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 查询单词界面
 * 
 */
public class WordsFindActvity extends BaseActivity implements View.OnClickListener {
	// 与actionbar 相关的块
	private TextView actionbartext;// 自定义actionbar上的文本
	private ImageButton imbReturn;// 自定义actionbar回退的按钮

	/**
	 * Both ids come from intent extras in onCreate and are only passed on: packageid goes to
	 * WordsListActvity from menu item 1, and both go to WordsActvity from the return button.
	 * Either is null if the caller left that extra out.
	 */
	private String bookid;
	private String packageid;
	private EditText searchEditText;

	/**
	 * Created once in init and replaced by a fresh instance after each audio download in playUrl.
	 * The speaker case in onClick toggles whichever instance is current at the time.
	 */
	private MediaPlayer mediaPlayer;
	private ImageButton ibSearch;
	private LinearLayout resultPanel;
	private TextView tvCn;
	private TextView tvEn;
	private TextView tvExp;
	private TextView tvamphon;
	private TextView tvExchange;
	private TextView tvAm;
	private ImageButton ib_phen;
	/**
	 * Set only from a search result's ph_en_mp3 value and null before that, so the speaker button
	 * does nothing until a word has been found.
	 */
	private String mp3url;// 音频地址
	/**
	 * Shared by the search button and getWord. Each request assigns a new dialog here, and the
	 * callbacks dismiss whatever this field holds when they run.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Reads the two extras, keeps the screen on and switches the action bar to the custom layout,
	 * then calls init. setContentView has to come first because init looks its views up in that
	 * layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cofactivity_find);
		ActionBar actionBar = getActionBar();
		// 获取上个界面传过来的参数
		bookid = getIntent().getStringExtra("bookid");
		packageid = getIntent().getStringExtra("packageid");

		// 设置该activity常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Passing DISPLAY_SHOW_CUSTOM as the only option turns off the title and home display, so
		// only the custom view set below is shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// 设置自定义actionbar（返回按钮和文本）
		getActionBar().setCustomView(R.layout.words_actionbar_layout);
		// The custom view must already be set when this runs, or getCustomView would have no
		// layout in which to find the text view.
		actionbartext = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.ancionbartext);
		actionbartext.setText("词典");
		// customView中的返回按钮
		imbReturn = (ImageButton) getActionBar().getCustomView().findViewById(
				R.id.imbtn_return);
		// The activity handles this button itself, and onClick tells it apart by the id
		// imbtn_return.
		imbReturn.setOnClickListener(this);
		// 初始化components
		init();
	}

	/**
	 * Init components
	 */
	public void init() {
		// Wires the clear button and the search field first. searchEditText is assigned there, and
		// the clear button's listener depends on it.
		initSearchEditText();
		// 搜索点击事件
		ibSearch = (ImageButton) findViewById(R.id.ib_search);
		ibSearch.setOnClickListener(this);

		// 播放器实例化
		mediaPlayer = new MediaPlayer();
		tvCn = (TextView) findViewById(R.id.tv_fanyi);
		tvEn = (TextView) findViewById(R.id.tv_en);
		tvExp = (TextView) findViewById(R.id.tv_liju);
		tvExchange = (TextView) findViewById(R.id.tv_exchangee);
		tvamphon = (TextView) findViewById(R.id.tv_phon);
		tvAm = (TextView) findViewById(R.id.tv_pnam);
		ib_phen = (ImageButton) findViewById(R.id.ib_laba_ying);// 英
		ib_phen.setOnClickListener(this);
		resultPanel = (LinearLayout) findViewById(R.id.linearLayout1);
		// The result area stays hidden until a search succeeds. Nothing in this activity hides it
		// again after that.
		resultPanel.setVisibility(View.GONE);

	}

	/**
	 * Ties the clear button's visibility to whether the field has text, and hooks the keyboard's
	 * search action.
	 */
	private void initSearchEditText() {

		final ImageButton clearButton = (ImageButton) findViewById(R.id.clearButton);
		// Hidden at first because the field starts empty. onTextChanged shows it when the first
		// character is typed.
		clearButton.setVisibility(View.GONE);
		// 点击清除按钮时，edittext 置空
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with length 0, which hides this button
				// again.
				searchEditText.setText("");
			}
		});

		searchEditText = (EditText) findViewById(R.id.editText);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing "a" gives length 1 and shows the button. Deleting back to empty text
				// gives 0 and hides it.
				if (s.length() > 0)
					clearButton.setVisibility(View.VISIBLE);
				else
					clearButton.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is consumed by returning true. Any other action returns
				// false, so the editor keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchEditTextOnActionSearchListener(v, actionId, event);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Writes the field's current text to the debug log and does nothing else. The lookup and the
	 * display of results run only from the search button in onClick.
	 */
	private void searchEditTextOnActionSearchListener(TextView textView,
			int actionId, KeyEvent event) {
		Log.d(getClass().getName(), "Search for: " + textView.getText());
	}

	/**
	 * Prepare menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true lets the options menu be displayed, and no items are added or changed
		// here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so that the two handled cases report the event as consumed. Only the
		// default branch asks the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		// Item id 1 is matched by its literal value and opens WordsListActvity with packageid.
		case 1:
			Intent intent = new Intent(this, WordsListActvity.class);
			intent.putExtra("packageid", packageid);
			startActivity(intent);
			break;
		// Returns to MainActivity. With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the
		// task, the activities above it are closed instead of a new copy being stacked on top.
		case android.R.id.home:
			Intent intent2 = new Intent(this, MainActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);

			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	/**
	 * Looks the word up in the local table by exact wordname. Only when no row exists does it show
	 * a progress dialog and send the same remote query as the search button. The parsed reply is
	 * saved or updated in the table but not shown in any view. An exception from the lookup is
	 * swallowed by the outer catch.
	 */
	public CalmeraWord getWord(String worString) {
		DbUtils dbUtils = DbUtils.create(this);
		CalmeraWord calmeraWord = new CalmeraWord();
		try {
			// The match is exact string equality, so the case must agree with how the word was
			// stored. The search button stores trimmed, lowercased text.
			calmeraWord = (CalmeraWord) dbUtils.findFirst(Selector.from(
					CalmeraWord.class).where("wordname", "=", worString));
			// A null result means there is no stored row, and that triggers the request. When a
			// row is found, the method goes on with no further work.
			if (calmeraWord == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
				// The query string carries the word as w, the configured key and type=json, the
				// same as in the search button's request.
				RequestParams params1 = new RequestParams();
				params1.addQueryStringParameter("w", worString);
				params1.addQueryStringParameter("key",
						Constants.CALMERA_CIBAKET);
				params1.addQueryStringParameter("type", "json");
				// send is asynchronous, so the callbacks below run later, after getWord has
				// already returned.
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.GET, Constants.CALMERA_CIBAURL, params1,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								// Content type and body are echoed to stdout and the log. These
								// calls do not affect parsing.
								System.out.println(responseInfo.contentType);
								System.out.println(responseInfo.result);
								System.out.println(responseInfo.result
										.toString());
								Log.d("ciba", responseInfo.result);

								try {
									String res = responseInfo.result.toString();
									// Same rule as the search button: any text before the first
									// "{" is dropped, and a body without "{" throws into the catch,
									// which shows the not-found toast.
									res = res.substring(res.indexOf("{"));
									JSONObject result = new JSONObject(res);
									// This path requires a Status field equal to "Success", while
									// the search button only checks that word_name is non-empty. A
									// reply with no Status makes getString throw, which leads to
									// the not-found toast in the catch.
									String state = result.getString("Status");
									if (state.equals("Success")) {// 查询的words存在
										String s = (String) result
												.get("word_name");

										// getJSONObject throws if exchange is missing or is not an
										// object, and that also ends in the catch below.
										JSONObject exobject = result
												.getJSONObject("exchange");// 外语词典上的exchange（种类）
										// 分割串
										String pllist = "";// 复数
										String thirdlist = "";// 第三人称单数
										String pastlist = "";// 过去式
										String donelist = "";// 完成式
										String inglist = "";// 现在进行时
										String erlist = "";// 比较级
										String estlist = "";// 最高级

										StringBuilder builder = new StringBuilder(
												"");
										// An empty string means the reply has no forms of this
										// kind, and the block is skipped. An array is read through
										// getJSONArray. Any other value that is not an array makes
										// getJSONArray throw.
										if (!exobject.get("word_pl").toString()
												.equals("")) {
											JSONArray plarray = exobject
													.getJSONArray("word_pl");
											for (int i = 0; i < plarray
													.length(); i++) {
												// The (String) cast throws ClassCastException when
												// an element is not a string, and the outer catch
												// turns that into the not-found toast.
												String plostring = (String) plarray
														.get(i);
												if (plostring != null) {
													builder.append(plostring);
													// A comma goes before every item except the first,
													// so the items "a", "b" and "c" give "a,b,c".
													pllist += (i > 0 ? "," : "") + plostring;
												}
											}
											builder.append("  ");
										}

										// The same empty check and comma join are repeated for
										// word_third, word_past, word_done, word_ing, word_er and
										// word_est. Each block adds its own label to builder.
										if (!exobject
												.get("word_third").toString()
												.equals("")) {
											JSONArray thirdarray = exobject
													.getJSONArray("word_third");
											builder.append("第三人称单数：");
											for (int i = 0; i < thirdarray
													.length(); i++) {
												String thirdstring = (String) thirdarray
														.get(i);
												if (thirdstring != null) {
													builder.append(thirdstring);
													thirdlist += (i > 0 ? "," : "") + thirdstring;
												}
											}
											builder.append("  ");

										}

										if (!exobject.get("word_past")
												.toString().equals("")) {
											JSONArray pastarray = exobject
													.getJSONArray("word_past");
											builder.append("过去式：");
											for (int i = 0; i < pastarray
													.length(); i++) {
												String paststring = (String) pastarray
														.get(i);
												if (paststring != null) {
													builder.append(paststring);
													pastlist += (i > 0 ? "," : "") + paststring;
												}
											}
											builder.append("  ");

										}

										if (!exobject.get("word_done")
												.toString().equals("")) {
											JSONArray donearray = exobject
													.getJSONArray("word_done");
											builder.append("完成式：");
											for (int i = 0; i < donearray
													.length(); i++) {
												String donestring = (String) donearray
														.get(i);
												if (donestring != null) {
													builder.append(donestring);
													donelist += (i > 0 ? "," : "") + donestring;
												}
											}
											builder.append("  ");

										}

										if (!exobject.get("word_ing")
												.toString().equals("")) {
											JSONArray ingarray = exobject
													.getJSONArray("word_ing");
											builder.append("现在进行式：");
											for (int i = 0; i < ingarray
													.length(); i++) {
												String ingstring = (String) ingarray
														.get(i);
												if (ingstring != null) {
													builder.append(ingstring);
													inglist += (i > 0 ? "," : "") + ingstring;
												}
											}
											builder.append("  ");

										}

										if (!exobject.get("word_er")
												.toString().equals("")) {
											JSONArray erarray = exobject
													.getJSONArray("word_er");
											builder.append("比较级：");
											for (int i = 0; i < erarray
													.length(); i++) {
												String erstring = (String) erarray
														.get(i);
												if (erstring != null) {
													builder.append(erstring);
													erlist += (i > 0 ? "," : "") + erstring;
												}
											}
											builder.append("  ");

										}

										if (!exobject.get("word_est")
												.toString().equals("")) {
											JSONArray estarray = exobject
													.getJSONArray("word_est");
											builder.append("最高级：");
											for (int i = 0; i < estarray
													.length(); i++) {
												String eststring = (String) estarray
														.get(i);
												if (eststring != null) {
													builder.append(eststring);
													estlist += (i > 0 ? "," : "") + eststring;
												}
											}
											builder.append("  ");

										}
										// A new object collects the parsed fields. This
										// declaration shadows the method's own calmeraWord inside
										// the callback.
										CalmeraWord calmeraWord = new CalmeraWord();
										calmeraWord.setWorddone(donelist);
										calmeraWord.setWorder(erlist);
										calmeraWord.setWordest(estlist);
										calmeraWord.setWording(inglist);
										calmeraWord.setWordpast(pastlist);
										calmeraWord.setWordpl(pllist);
										calmeraWord.setWordthird(thirdlist);
										// getJSONArray throws when symbols is missing, which ends
										// in the catch.
										JSONArray symbolsarray = result
												.getJSONArray("symbols");
										// Every entry overwrites the phonetics, voice and meaning
										// on the same object and then saves it, so with two
										// entries the row ends up holding the second one's data.
										// With zero entries nothing is saved.
										for (int i = 0; i < symbolsarray
												.length(); i++) {
											JSONObject symbolsarryobject = (JSONObject) symbolsarray
													.get(i);
											// ph_en, ph_am and ph_en_mp3 must all be present,
											// because getString throws for any missing key.
											String phen = symbolsarryobject
													.getString("ph_en");// 英
											String pham = symbolsarryobject
													.getString("ph_am");// 美
											String phenmp3 = symbolsarryobject
													.getString("ph_en_mp3");
											calmeraWord.setPhen(phen);
											calmeraWord.setPham(pham);
											calmeraWord.setVoice(phenmp3);
											StringBuilder exp = new StringBuilder(
													"");
											JSONArray partslsarray = symbolsarryobject
													.getJSONArray("parts");
											// The meaning is built from each part, followed by its
											// means with no separator, and then "; ". For example,
											// part "n." with means ["cat","feline"] gives
											// "n.catfeline;  ".
											for (int j = 0; j < partslsarray
													.length(); j++) {
												JSONObject partsobject = (JSONObject) partslsarray
														.get(j);
												String part = partsobject
														.getString("part");
												exp.append(part);
												JSONArray meansarray = partsobject
														.getJSONArray("means");
												for (int k = 0; k < meansarray
														.length(); k++) {
													String mean = meansarray
															.getString(k);
													exp.append(mean);
												}
												exp.append(";  ");
											}

											calmeraWord.setMeaning(exp
													.toString());
											// The row is keyed by the word passed to getWord, not
											// by the word_name in the reply.
											calmeraWord.setWordname(worString);

											// 添加至数据库
											DbUtils db = DbUtils
													.create(WordsFindActvity.this);

											// Looked up again when the callback runs. If a row
											// with this name exists by then it is updated;
											// otherwise the word is inserted.
											CalmeraWord word = (CalmeraWord) db
													.findFirst(Selector
															.from(CalmeraWord.class)
															.where("wordname", "=",
																	calmeraWord
																			.getWordname()));
											if (word != null) {
												db.update(calmeraWord);
											} else {
												db.saveBindingId(calmeraWord);
											}
											// Dismissed inside the loop after the save, so the
											// dialog closes once the first entry has been stored.
											progressDialog.dismiss();
										}
									} else {
										// 该单词不存在
										Toast.makeText(WordsFindActvity.this,
												"您要查找的词不存在", Toast.LENGTH_SHORT)
												.show();
										progressDialog.dismiss();
									}

								} catch (Exception e) {
									Toast.makeText(WordsFindActvity.this,
											"您要查找的词不存在", Toast.LENGTH_SHORT)
											.show();
									progressDialog.dismiss();
								}

							}

							// Network or HTTP failures get a different message, which asks the
							// user to check the network.
							@Override
							public void onFailure(HttpException error, String msg) {
								Toast.makeText(WordsFindActvity.this, "查询失败、请检查网络",
										Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							}

						});

			}
		} catch (Exception e) {
		}
		return null;

	}

	// 绑定事件。单击单词查询出的按妞触发事件
	@Override
	public void onClick(View v) {

		// Handles three ids: the search button, the speaker button and the action-bar return
		// button. Any other id is ignored.
		switch (v.getId()) {

		case R.id.ib_search:
			// The text is trimmed and lowercased, so "  Cat " is sent and stored as "cat". An
			// empty field is still sent.
			final String serchString = searchEditText.getText().toString()
					.trim().toLowerCase();
			// Shown until the reply is handled. Each outcome below, success, not found, parse
			// error and network failure, calls dismiss.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			RequestParams params1 = new RequestParams();
			params1.addQueryStringParameter("w", serchString);
			params1.addQueryStringParameter("key", Constants.CALMERA_CIBAKET);
			params1.addQueryStringParameter("type", "json");
			HttpUtils http = new HttpUtils();
			// The request runs asynchronously, so the keyboard is hidden right after the request
			// is sent, not after the reply arrives.
			http.send(HttpRequest.HttpMethod.GET, Constants.CALMERA_CIBAURL, params1,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.contentType);
							System.out.println(responseInfo.result);
							System.out.println(responseInfo.result.toString());
							Log.d("ciba", responseInfo.result);

							try {
								String res = responseInfo.result.toString();
								res = res.substring(res.indexOf("{"));
								JSONObject result = new JSONObject(res);
								// Success is judged by word_name being non-empty, not by a Status
								// field. get throws if the key is missing and the cast throws if
								// it is not a string, and both end in the catch.
								String state = (String) result.get("word_name");
								if (!state.equals("")) {// 查询的words存在

									JSONObject exobject = result
											.getJSONObject("exchange");// 外语词典上的exchange（种类）
									// 分割串
									String pllist = "";// 复数
									String thirdlist = "";// 第三人称单数
									String pastlist = "";// 过去式
									String donelist = "";// 完成式
									String inglist = "";// 现在进行时
									String erlist = "";// 比较级
									String estlist = "";// 最高级

									// builder holds the labelled text shown in tvExchange. Plural
									// forms get no label, the other kinds get their name as a
									// prefix, and every block ends with two spaces.
									StringBuilder builder = new StringBuilder("");
									if (!exobject.get("word_pl").toString()
											.equals("")) {
										JSONArray plarray = exobject
												.getJSONArray("word_pl");
										for (int i = 0; i < plarray.length(); i++) {
											String plostring = (String) plarray
													.get(i);
											if (plostring != null) {
												builder.append(plostring);
												pllist += (i > 0 ? "," : "") + plostring;
											}
										}
										builder.append("  ");
									}

									if (!exobject.get("word_third").toString()
											.equals("")) {
										JSONArray thirdarray = exobject
												.getJSONArray("word_third");
										builder.append("第三人称单数：");
										for (int i = 0; i < thirdarray.length(); i++) {
											String thirdstring = (String) thirdarray
													.get(i);
											if (thirdstring != null) {
												builder.append(thirdstring);
												thirdlist += (i > 0 ? "," : "") + thirdstring;
											}
										}
										builder.append("  ");
									}

									// For example, word_past ["went"] gives pastlist "went" and
									// adds "过去式：went  " to builder. A reply with word_past "" adds
									// nothing.
									if (!exobject.get("word_past").toString()
											.equals("")) {
										JSONArray pastarray = exobject
												.getJSONArray("word_past");
										builder.append("过去式：");
										for (int i = 0; i < pastarray.length(); i++) {
											String paststring = (String) pastarray
													.get(i);
											if (paststring != null) {
												builder.append(paststring);
												pastlist += (i > 0 ? "," : "") + paststring;
											}
										}
										builder.append("  ");

									}

									if (!exobject.get("word_done").toString()
											.equals("")) {
										JSONArray donearray = exobject
												.getJSONArray("word_done");
										builder.append("完成式：");
										for (int i = 0; i < donearray.length(); i++) {
											String donestring = (String) donearray
													.get(i);
											if (donestring != null) {
												builder.append(donestring);
												donelist += (i > 0 ? "," : "") + donestring;
											}
										}
										builder.append("  ");

									}

									if (!exobject.get("word_ing").toString()
											.equals("")) {
										JSONArray ingarray = exobject
												.getJSONArray("word_ing");
										builder.append("现在进行式：");
										for (int i = 0; i < ingarray.length(); i++) {
											String ingstring = (String) ingarray
													.get(i);
											if (ingstring != null) {
												builder.append(ingstring);
												inglist += (i > 0 ? "," : "") + ingstring;
											}
										}
										builder.append("  ");

									}

									if (!exobject.get("word_er").toString()
											.equals("")) {
										JSONArray erarray = exobject
												.getJSONArray("word_er");
										builder.append("比较级：");
										for (int i = 0; i < erarray.length(); i++) {
											String erstring = (String) erarray
													.get(i);
											if (erstring != null) {
												builder.append(erstring);
												erlist += (i > 0 ? "," : "") + erstring;
											}
										}
										builder.append("  ");

									}

									if (!exobject.get("word_est").toString()
											.equals("")) {
										JSONArray estarray = exobject
												.getJSONArray("word_est");
										builder.append("最高级：");
										for (int i = 0; i < estarray.length(); i++) {
											String eststring = (String) estarray
													.get(i);
											if (eststring != null) {
												builder.append(eststring);
												estlist += (i > 0 ? "," : "") + eststring;
											}
										}
										builder.append("  ");

									}
									// A new object collects the parsed fields and later fills the
									// views and the stored row.
									CalmeraWord calmeraWord = new CalmeraWord();
									calmeraWord.setWorddone(donelist);
									calmeraWord.setWorder(erlist);
									calmeraWord.setWordest(estlist);
									calmeraWord.setWording(inglist);
									calmeraWord.setWordpast(pastlist);
									calmeraWord.setWordpl(pllist);
									calmeraWord.setWordthird(thirdlist);
									JSONArray symbolsarray = result
											.getJSONArray("symbols");
									// The views and the database are updated once per symbols
									// entry, so with several entries the last one is what stays
									// shown and stored. With none, no view changes and nothing is
									// saved.
									for (int i = 0; i < symbolsarray.length(); i++) {
										JSONObject symbolsarryobject = (JSONObject) symbolsarray
												.get(i);
										String phen = symbolsarryobject
												.getString("ph_en");// 英
										String pham = symbolsarryobject
												.getString("ph_am");// 美
										String phenmp3 = symbolsarryobject
												.getString("ph_en_mp3");

										calmeraWord.setPhen(phen);
										calmeraWord.setPham(pham);
										calmeraWord.setVoice(phenmp3);
										StringBuilder exp = new StringBuilder(
												"");
										JSONArray partslsarray = symbolsarryobject
												.getJSONArray("parts");
										for (int j = 0; j < partslsarray
												.length(); j++) {
											JSONObject partsobject = (JSONObject) partslsarray
													.get(j);
											String part = partsobject
													.getString("part");
											exp.append(part);
											JSONArray meansarray = partsobject
													.getJSONArray("means");
											for (int k = 0; k < meansarray
													.length(); k++) {
												String mean = meansarray
														.getString(k);
												exp.append(mean);
											}
											exp.append(";  ");
										}

										calmeraWord.setMeaning(exp.toString());
										calmeraWord.setWordname(serchString);
										// The phonetic text is wrapped in brackets: ph_en "kæt"
										// shows as 英 【kæt】, and ph_am is shown the same way with
										// 美.
										tvamphon.setText("英 【" + calmeraWord.getPhen() + "】  ");
										tvAm.setText("美 【" + calmeraWord.getPham() + "】");
										StringBuilder exchageBuilder = new StringBuilder();
										if (calmeraWord.getWorddone() != null
												&& !calmeraWord.getWorddone()
														.equals("")) {
											exchageBuilder.append("过去式："
													+ calmeraWord.getWorddone());
										}
										if (calmeraWord.getWorder() != null
												&& !calmeraWord.getWorder()
														.equals("")) {
											exchageBuilder.append(" 比较级："
													+ calmeraWord.getWorder());
										}
										if (calmeraWord.getWordest() != null
												&& !calmeraWord.getWordest()
														.equals("")) {
											exchageBuilder.append(" 最高级："
													+ calmeraWord.getWordest());
										}
										if (calmeraWord.getWording() != null
												&& !calmeraWord.getWording()
														.equals("")) {
											exchageBuilder.append(" 进行式："
													+ calmeraWord.getWording());
										}
										if (calmeraWord.getWordpast() != null
												&& !calmeraWord.getWordpast()
														.equals("")) {
											exchageBuilder.append(" 最高级："
													+ calmeraWord.getWordpast());
										}
										// When the reply had no inflections at all, a placeholder
										// is shown instead of an empty line.
										if (builder.toString().equals("")) {
											builder.append("网络数据库完善中。。");
										}
										tvExchange.setText(builder.toString());
										tvExp.setText(calmeraWord.getSentence());
										tvEn.setText(calmeraWord.getWordname());
										tvCn.setText(calmeraWord.getMeaning());
										// Saves the voice address for the speaker button. playUrl
										// also uses the whole address as part of the cache file
										// name.
										mp3url = calmeraWord.getVoice();
										// The panel becomes visible only here, after its views
										// have been filled.
										resultPanel.setVisibility(View.VISIBLE);

										// 添加至数据库
										DbUtils db = DbUtils
												.create(WordsFindActvity.this);

										CalmeraWord word = (CalmeraWord) db
												.findFirst(Selector
														.from(CalmeraWord.class)
														.where("wordname",
																"=",
																calmeraWord
																		.getWordname()));
										// An existing row with the same name is deleted and the
										// new object inserted. getWord, by contrast, updates the
										// row in place.
										if (word != null) {
											db.delete(word);
											db.saveBindingId(calmeraWord);
										} else {
											db.saveBindingId(calmeraWord);
										}
										// Dismissed inside the loop, once the first entry has been
										// shown and stored.
										progressDialog.dismiss();
									}
								} else {
									// 该单词不存在
									Toast.makeText(WordsFindActvity.this,
											"您要查找的词不存在", Toast.LENGTH_SHORT)
											.show();
									progressDialog.dismiss();
								}

							} catch (Exception e) {
								Toast.makeText(WordsFindActvity.this,
										"您要查找的词不存在", Toast.LENGTH_SHORT)
										.show();
								progressDialog.dismiss();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(WordsFindActvity.this, "查询失败、请检查网络",
									Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
						}

					});

			// Hides the keyboard through the window token of the view that currently has focus,
			// right after the request is queued.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;

		case R.id.ib_laba_ying:
			// Works as a toggle: a tap while audio is playing stops it; otherwise it plays the
			// last result's voice if there is one.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			} else {// 未播放
				// Nothing happens before a successful search, or when the reply carried an empty
				// ph_en_mp3.
				if (mp3url != null && !mp3url.equals("")) {
					playUrl(mp3url);
				}
			}
			break;

		case R.id.imbtn_return:
			// Goes back to WordsActvity with the ids this activity received. CLEAR_TOP closes this
			// activity and any others above an existing WordsActvity instead of stacking a new
			// one.
			Intent intent = new Intent(this, WordsActvity.class);
			intent.putExtra("bookid", bookid);
			intent.putExtra("packageid", packageid);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * videoUrl serves two roles: it is the download address, and it is appended to
	 * "<sd>/calmera/wordss/" to give the local cache file name. An existing file is played
	 * directly. Otherwise it is downloaded to that path first and then played.
	 */
	public void playUrl(String videoUrl) {
		// Without external storage, a toast is shown and nothing is played.
		if (ValidateUtils.hasSD()) {
			String path = ValidateUtils.getSDPath().getAbsolutePath();
			// The folder that the computed path must resolve inside.
			File baseDir = new File(path + "/calmera/wordss");
			// The whole videoUrl text, slashes included, becomes the end of the path, so each
			// distinct address maps to its own file below the folder.
			path = path + "/calmera/wordss/" + videoUrl;
			// Refuses any value whose resolved path leaves the cache folder, such as one
			// containing "../". Nothing is downloaded or played in that case.
			if (!isInsideDir(baseDir, new File(path))) {
				Log.w(getClass().getName(), "Invalid audio path: " + videoUrl);
				return;
			}
			// A final copy for the download callback, which cannot capture path because path is
			// reassigned above.
			final String path2 = path;
			// A file that is already cached skips the download completely.
			if (!ValidateUtils.isExist(path)) {
				HttpUtils http = new HttpUtils();
				// Downloads straight to the cache path, and playback starts only in onSuccess.
				http.download(videoUrl, path, true, true,
						new RequestCallBack<File>() {
							@Override
							public void onStart() {
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
							}

							@Override
							public void onSuccess(ResponseInfo<File> responseInfo) {
								try {
									// A fresh player replaces the released one here, so the stop/play
									// toggle in onClick acts on this instance from now on.
									mediaPlayer.release();
									mediaPlayer = new MediaPlayer();
									mediaPlayer.reset();
									mediaPlayer.setDataSource(path2);
									// prepare is synchronous and reads the local file before start
									// is called.
									mediaPlayer.prepare();
									mediaPlayer.start();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								// Only the stack trace is printed, and the user gets no message.
								error.printStackTrace();
							}
						});
			} else {
				try {
					// reset returns the reused player to its idle state, which setDataSource
					// requires after an earlier playback.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, "未找到sd卡", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Canonical paths resolve ".." segments and symlinks before comparing. The trailing separator
	 * keeps a sibling folder from matching by prefix: with base "/sd/calmera/wordss", the path
	 * "/sd/calmera/wordss2/a.mp3" is rejected. If resolving either path throws IOException, the
	 * file counts as outside and playback is refused.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			// Base "/sd/calmera/wordss" gives the prefix "/sd/calmera/wordss/". So
			// "/sd/calmera/wordss/x/../a.mp3" resolves to ".../wordss/a.mp3" and passes, while the
			// base folder itself fails.
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
