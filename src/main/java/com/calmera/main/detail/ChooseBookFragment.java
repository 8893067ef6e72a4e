/*
 * Shows the books of one learning package in a grid, lets the user pick one, and caches package,
 * book, unit and class data in a local xUtils database. When the view is created, the cached books
 * for this package and user are shown and the server is asked whether the package has changed.
 * With no cache, on a pull-down, or on a stale answer, the book list is fetched again and merged
 * into the database. Tapping a book changes the stored selection state, then fetches that book's
 * units and classes before returning to MainActivity. The booklist field, packageid, userid and
 * ticket are shared by all these steps and by the adapter and listener inner classes.
 */
package com.calmera.main.detail;

import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraBook3;
import com.bribera.domain.CalmeraClass;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUnit;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseBookFragment extends ListFragment {
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Books of the current package and user, ordered by bookid. The list is replaced wholesale
	 * after each database read, so grid positions map onto indexes here.
	 */
	private List<CalmeraBook3> booklist = new ArrayList<CalmeraBook3>();
	private ListenAdapter mListAdapter;
	private String packageid;
	private String userid;
	private String ticket;
	/**
	 * Change time read from the local package row. It stays null until found, and isNeedUpdate
	 * sends it to ask whether the list is stale.
	 */
	private Integer packageChangeTime;
	private ProgressDialog progressDialog;
	private GridView mGridView;
	private TextView tvBooktitle;
	private Dialog dialog;

	/**
	 * Message code 0 dismisses the dialog field; other codes are ignored.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cofactivity_choese_book, container, false);
		// Callers must pass a "packageid" argument. The userid and ticket come from the stored
		// login and go with every request.
		packageid = getArguments().getString("packageid");
		userid = ValidateUtils.getUserid(getActivity());
		ticket = ValidateUtils.getTicket(getActivity());

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		tvBooktitle = (TextView) view.findViewById(R.id.tv_booktitle);

		// 显示用户当前选中的书籍
		DbUtils dbUtils = DbUtils.create(getActivity());
		try {
			// The header names the book whose state is BOOK_STATE_SELECT in this package for this
			// user. A database error leaves the header text from the layout.
			CalmeraBook3 bookentity = dbUtils.findFirst(Selector.from(CalmeraBook3.class)
					.where("state", "=", Constants.BOOK_STATE_SELECT)
					.and("packageid", "=", packageid).and("userid", "=", userid));
			if (bookentity == null) {
				tvBooktitle.setText("当前尚未选书，点击下方课本进行操作");
			} else {
				tvBooktitle.setText("当前选择" + bookentity.getBookname() + "， 点击课本可进行其他操作");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 设置进度条的颜色主题
		mSwipeRefreshLayout.setColorScheme(R.color.green, R.color.purple, R.color.orange, R.color.blue);

		mGridView = (GridView) view.findViewById(R.id.gv_book);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		DbUtils db = DbUtils.create(getActivity());
		try {
			// The package change time is read first, because isNeedUpdate sends it and a missing
			// value forces a full fetch.
			CalmeraPackage packageEntity = db.findFirst(Selector.from(CalmeraPackage.class)
					.where("packageid", "=", packageid).and("userid", "=", userid));
			if (packageEntity != null) {
				packageChangeTime = packageEntity.getChangetime();
			}

			booklist = db.findAll(Selector.from(CalmeraBook3.class).where("packageid", "=", packageid)
					.and("userid", "=", userid).orderBy("bookid"));
			// Three cases lead to a server fetch: no cached change time, no list, or an empty
			// list. Otherwise the cache is shown at once and a version check runs in the
			// background, which may itself trigger a fetch.
			if (packageChangeTime == null || booklist == null || booklist.size() == 0) {
				initiateRefresh();
			} else {
				mListAdapter = new ListenAdapter(getActivity(), booklist);
				mGridView.setAdapter(mListAdapter);
				mGridView.setOnItemClickListener(new myOnclickListener());
				isNeedUpdate();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		// Pulling down always refetches. The spinner is stopped in onRefreshComplete, which is
		// reached only after a successful merge.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 当下拉刷新时 会在这里收到回调
				initiateRefresh();
			}
		});

	}

	/**
	 * Single entry point for a full refetch, shared by the initial load, the pull-down and a stale
	 * answer from isNeedUpdate.
	 */
	private void initiateRefresh() {
		initList();
	}

	public List<CalmeraBook3> getList(String string) {

		return null;
	}

	
	// 请求获取packageBook数据
	private List<CalmeraBook3> initList() {

		// The request is asynchronous: the list comes back through onSuccess, which writes the
		// database and rebuilds the grid on its own.
		RequestParams params = new RequestParams();
		params.addBodyParameter("userid", userid);
		params.addBodyParameter("packageid", packageid);
		params.addBodyParameter("ticket", ticket);

		HttpUtils http = new HttpUtils();
		String CITY_PATH_JSON = Constants.CALMERA_URL + Constants.JS_STRAT + Constants.JS_PACKAGE_INFO;
		http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println(responseInfo.contentType);
				System.out.println(responseInfo.result);
				System.out.println(responseInfo.result.toString());

				try {
					String res = responseInfo.result.toString();
					// Drops anything before the first brace. If the body has no brace, indexOf
					// returns -1, substring throws, and the generic catch below ends the handler.
					res = res.substring(res.indexOf("{"));
					JSONObject result = new JSONObject(res);
					if (((String) result.get("Status")).equals("Success")) {
						String packageid = (String) result.get("Packageid");
						String packageChageTimeString = result.getString("Changetime");
						// An empty Changetime string stores 0; otherwise "1520" parses to 1520. A
						// non-numeric value throws and ends the handler.
						Integer packageChageTime = new Integer(0);
						if (!packageChageTimeString.equals("")) {

							packageChageTime = Integer.parseInt(packageChageTimeString);
						}
						JSONArray array = result.getJSONArray("Book");

						CalmeraBook3 ebook;
						DbUtils db = DbUtils.create(getActivity());

						for (int i = 0; i < array.length(); i++) {
							JSONObject object = (JSONObject) array.get(i);
							ebook = new CalmeraBook3();
							ebook.setBookid(object.getString("bookid"));
							ebook.setBookname(object.getString("bookname"));
							ebook.setDescription(object.getString("description"));
							ebook.setBookicon(object.getString("bookicon"));
							ebook.setISBN(object.getString("ISBN"));
							ebook.setPackageid(packageid);
							ebook.setPublishTime(object.getString("publishtime"));
							ebook.setChangetime(object.getInt("changetime"));
							ebook.setAvailability(object.getString("availability"));
							// Each server book starts as not selected. An existing row for the
							// same bookid, package and user passes its state on below.
							ebook.setState(Constants.BOOK_STATE_NOT_SELECT);
							ebook.setUserid(userid);
							// 获取数据库中保存了的书籍选书状态
							CalmeraBook3 entity = db.findFirst(Selector.from(CalmeraBook3.class)
									.where("bookid", "=", object.getString("bookid"))
									.and("packageid", "=", packageid)
									.and("userid", "=", userid));

							// Delete-then-save replaces every stored field with the server's
							// values while keeping the user's selection, so a refetch never clears
							// the chosen book.
							if (entity == null) {
								db.saveBindingId(ebook);
							} else {
								ebook.setState(entity.getState());
								db.delete(entity);
								db.saveBindingId(ebook);
							}
						}

						// Expects the package row to be cached locally. Without it the call below
						// throws, and the generic catch ends the handler after the books were
						// already saved.
						CalmeraPackage packageEntity = db.findFirst(
								Selector.from(CalmeraPackage.class).where("packageid", "=", packageid)
										.and("userid", "=", userid));
						packageEntity.setChangetime(packageChageTime);
						db.update(packageEntity);
						// Reloading from the database rather than the JSON brings in the saved
						// selection states and the bookid ordering the grid relies on.
						booklist = db.findAll(Selector.from(CalmeraBook3.class)
								.where("packageid", "=", packageid)
								.and("userid", "=", userid)
								.orderBy("bookid"));
						
						if (booklist != null) {
							mListAdapter = new ListenAdapter(getActivity(), booklist);
							mGridView.setAdapter(mListAdapter);
							mGridView.setOnItemClickListener(new myOnclickListener());
							onRefreshComplete(booklist);
						}

					} else {
						// Known server error codes get their own message; any other code gets the
						// generic failure toast.
						String message = result.getString("Message");
						if (message.equals("Error_Wrong_Package"))
							Toast.makeText(getActivity(), "该学习包不存在", Toast.LENGTH_LONG).show();
						else if (message.equals("Error_Wrong_Ticket"))
							Toast.makeText(getActivity(), "可能已经在其他地方登陆", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getActivity(), "获取课本列表失败", Toast.LENGTH_LONG).show();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure is only logged to standard output.
				System.out.println(msg + error.toString());

			}
		});

		// Returns the list as it stands when the request is sent; the results of this request
		// arrive later in onSuccess.
		return booklist;
	}

	/**
	 * Only stops the pull-down spinner; the result list is not used.
	 */
	private void onRefreshComplete(List<CalmeraBook3> result) {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Holds the four child views of one grid cell. They are looked up once per inflated cell and
	 * kept in its tag, so recycled cells skip findViewById.
	 */
	public class ViewHolder {
		ImageView image;
		TextView text1;
		TextView text2;
		TextView text3;
	}

	// 判断是否有更新包下面书籍列表更新
	public void isNeedUpdate() {
		// When offline, no check is made and the cached list stays on screen with a toast.
		if (ValidateUtils.isNetworkConnected(getActivity())) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("packageid", packageid);
			params.addBodyParameter("userid", userid);
			params.addBodyParameter("ticket", ticket);
			// packageChangeTime must be non-null here; onViewCreated calls this only in the branch
			// where it was found.
			params.addBodyParameter("changetime", packageChangeTime.toString());

			HttpUtils http = new HttpUtils();
			String CITY_PATH_JSON = Constants.CALMERA_URL + Constants.JS_STRAT + Constants.JS_UPDATE_PACKAGE;
			http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out.println(responseInfo.contentType);
					System.out.println(responseInfo.result);
					System.out.println(responseInfo.result.toString());
					String res = responseInfo.result.toString();
					// A body without "{" is parsed whole and fails as JSON below.
					res = res.substring(Math.max(res.indexOf("{"), 0));
					JSONObject result;
					try {
						result = new JSONObject(res);

						// Only a Success status with Version OLD leads to a refetch; any other
						// answer keeps the cache.
						if ((result.getString("Status")).equals("Success")) {
							if (result.getString("Version").equals("OLD"))
								initiateRefresh();
						}
					} catch (JSONException e) {
						// A JSON error is shown to the user as its raw exception text.
						Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public void onFailure(HttpException error, String msg) {

				}
			});

		} else {

			Toast.makeText(getActivity(), "请检查网络连接。。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adapter over a list given at construction. It keeps that list reference, so a later
	 * reassignment of booklist needs a new adapter, as the fetch path creates.
	 */
	public class ListenAdapter extends BaseAdapter {
		private Context mContext = getActivity();
		private LayoutInflater inflate;
		private List<CalmeraBook3> myBookList;

		public ListenAdapter(Context c, List<CalmeraBook3> booklist) {
			this.mContext = c;
			inflate = LayoutInflater.from(c);
			myBookList = booklist;

		}

		public int getCount() {
			return myBookList.size();
		}

		/**
		 * Returns the position boxed as an Integer, not the book; callers that need the book index
		 * into the list.
		 */
		public Object getItem(int position) { // 与该Adapter关联的单个组件被选后返回的列表项对象。
			return position;
		}

		public long getItemId(int position) { // 返回与该Adapter关联的单个组件的行ID。
			return position;
		}

		/**
		 * For each cell, the title comes from the book, progress from that book's class records,
		 * and colours and background from the selection state stored in the database.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {

				convertView = inflate.inflate(R.layout.xml_book_list, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.text1 = (TextView) convertView.findViewById(R.id.tv_top_title);
				viewHolder.text2 = (TextView) convertView.findViewById(R.id.tv_bottom_title);
				viewHolder.text3 = (TextView) convertView.findViewById(R.id.tv_progress);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_book_bg);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CalmeraBook3 myBook = myBookList.get(position);
			String title = myBook.getBookname();
			title.indexOf('[');
			viewHolder.text1.setText(title);
			viewHolder.text2.setText("");

			DbUtils dbUtils = DbUtils.create(getActivity());
			try {
				List<CalmeraClassManager> classList = dbUtils.findAll(Selector.from(CalmeraClassManager.class)
						.where("bookid", "=", myBook.getBookid())
						.and("userid", "=", userid));
				// Counts the non-null class records for this book and user, and how many of them
				// are marked learned.
				int totalclass = 0;
				int learnedclass = 0;
				if (classList != null) {
					for (int j = 0; j < classList.size(); j++) {
						CalmeraClassManager classManager = classList.get(j);
						if (classManager != null) {
							totalclass++;
							if (classManager.getState() == Constants.CALMERA_CLASS_STATE_LEARENED)
								learnedclass++;
						}
					}

					// Integer percentage, rounded down: 3 learned of 7 gives 300 / 7 = 42, shown
					// as "42%". The learnedclass check keeps a zero total from reaching the
					// division. With a null list the progress text is left unchanged.
					if (learnedclass != 0) {

						viewHolder.text3.setText(100 * learnedclass / totalclass + "%");
					} else {
						viewHolder.text3.setText("0%");
					}
				}
				// 获取数据库中保存了的书籍选书状态
				CalmeraBook3 bookentity = dbUtils.findFirst(Selector.from(CalmeraBook3.class)
						.where("bookid", "=", booklist.get(position).getBookid())
						.and("packageid", "=", packageid).and("userid", "=", userid));
				// Unselected books use the plain background with muted title text and white
				// progress; the selected book swaps the two colour roles. Any other state leaves
				// the cell's previous look.
				if (bookentity != null) {
					if (bookentity.getState() == Constants.BOOK_STATE_NOT_SELECT) {

						viewHolder.image.setImageDrawable(getResources().getDrawable(R.drawable.book_bg));
						viewHolder.image.invalidate();
						viewHolder.text1.setTextColor(Color.rgb(111, 113, 151));
						viewHolder.text2.setTextColor(Color.rgb(111, 113, 151));
						viewHolder.text3.setTextColor(Color.WHITE);

					}

					else if (bookentity.getState() == Constants.BOOK_STATE_SELECT) {

						viewHolder.image.setImageDrawable(getResources().getDrawable(R.drawable.book_y_choose));
						viewHolder.image.invalidate();
						viewHolder.text3.setTextColor(Color.rgb(111, 113, 151));
						viewHolder.text1.setTextColor(Color.WHITE);
						viewHolder.text2.setTextColor(Color.WHITE);
					}
				}

			} catch (DbException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * A tap on an unselected book makes it the selected one and fetches its details. A tap on the
	 * selected book returns to MainActivity.
	 */
	public class myOnclickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int pos = position;

			DbUtils db = DbUtils.create(getActivity());
			try {
				// Reloads the list so the state test below sees the latest selection, not the
				// state from when the grid was built. A database error leaves the previous list in
				// place.
				booklist = db.findAll(Selector.from(CalmeraBook3.class).where("packageid", "=", packageid)
						.and("userid", "=", userid).orderBy("bookid"));
			} catch (Exception e) {

			}
			if (booklist.get(pos).getState() == Constants.BOOK_STATE_NOT_SELECT) {

				// 更新数据库中的选书状态
				try {
					// Clears the first book found selected in this package, then marks the tapped
					// one, so the header query in onCreateView finds the new choice.
					CalmeraBook3 entityBook2 = db.findFirst(Selector.from(CalmeraBook3.class)
							.where("state", "=", Constants.BOOK_STATE_SELECT)
							.and("packageid", "=", packageid).and("userid", "=", userid));
					if (entityBook2 != null) {
						entityBook2.setState(Constants.BOOK_STATE_NOT_SELECT);
						db.update(entityBook2);
					}

					String bookid = booklist.get(pos).getBookid();
					CalmeraBook3 entityBook = db.findFirst(Selector.from(CalmeraBook3.class)
							.where("bookid", "=", bookid).and("packageid", "=", packageid)
							.and("userid", "=", userid));
					if (entityBook != null) {
						entityBook.setState(Constants.BOOK_STATE_SELECT);
						db.update(entityBook);
					}

				} catch (DbException e) {
					e.printStackTrace();
				}

				// 请求获取该eBook详细信息
				updateBookDetailList(pos);

			} else if (booklist.get(pos).getState() == Constants.BOOK_STATE_SELECT) {

				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and
				// closes the screens above it, rather than stacking a new one.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		}

	}

	public void updateBookDetailList(int pos) {
		// The indeterminate dialog covers the screen while the book's detail is fetched. It is
		// dismissed on the failure, non-success and JSON-error paths, and before leaving on
		// success.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
		RequestParams params = new RequestParams();
		// pos indexes booklist as reloaded in onItemClick, which uses the same bookid ordering as
		// the grid.
		params.addBodyParameter("bookid", booklist.get(pos).getBookid());
		params.addBodyParameter("ticket", ticket);
		params.addBodyParameter("userid", userid);
		params.addBodyParameter("packageid", packageid);

		HttpUtils http = new HttpUtils();
		String CITY_PATH_JSON = Constants.CALMERA_URL + Constants.JS_STRAT + Constants.JS_BOOK_INFO;
		http.send(HttpRequest.HttpMethod.POST, CITY_PATH_JSON, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println(responseInfo.contentType);
				System.out.println(responseInfo.result);
				System.out.println(responseInfo.result.toString());

				try {
					String res = responseInfo.result.toString();
					// Same brace trimming as in isNeedUpdate: with no brace the index is clamped
					// to 0 and the whole body is parsed.
					res = res.substring(Math.max(res.indexOf("{"), 0));
					JSONObject result = new JSONObject(res);
					System.out.println(result.toString());
					String status = (String) result.get("Status");

					DbUtils db = DbUtils.create(getActivity());
					if (status.equals("Success")) {
						String bookid = result.getString("Bookid");
						String press = result.getString("Press");

						CalmeraBook3 entityBook = db.findFirst(Selector.from(CalmeraBook3.class)
								.where("bookid", "=", bookid)
								.and("packageid", "=", packageid).and("userid", "=", userid));
						// Press, word size and word URL come only from this response, so they are
						// merged into the cached book row.
						if (entityBook != null) {
							entityBook.setPress(press);
							entityBook.setWordsize(result.getString("Wordsize"));
							entityBook.setWordurl(result.getString("Wordurl"));
							db.update(entityBook);
						}

						JSONArray unitarray = result.getJSONArray("Unit");

						for (int i = 0; i < unitarray.length(); i++) {
							JSONObject unitobject = unitarray.getJSONObject(i);
							CalmeraUnit unit = new CalmeraUnit();
							String unitidString = unitobject.getString("unitid");
							unit.setBookid(bookid);
							unit.setUnitid(unitidString);
							unit.setUnitname(unitobject.getString("unitname"));
							unit.setUnitdes(unitobject.optString("description"));
							unit.setUniticon(unitobject.optString("uniticon"));
							// Units are matched by unitid alone and inserted once; an existing
							// unit keeps its stored fields.
							CalmeraUnit existingUnit = db.findFirst(Selector.from(CalmeraUnit.class).where("unitid", "=", unitidString));
							if (existingUnit == null) {

								db.saveBindingId(unit);
							}

							// read, listen and speak each hold a JSON array encoded as a string,
							// hence the second parse; an empty string skips that kind. The three
							// blocks differ mainly in the type they record.
							String readString = unitobject.getString("read");
							if (readString != null && !readString.equals("")) {
								JSONArray readarray = new JSONArray(readString);
								for (int j = 0; j < readarray.length(); j++) {

									JSONObject classObject = readarray.getJSONObject(j);
									CalmeraClass readclass = new CalmeraClass();
									String classid = classObject.getString("classid");
									readclass.setBookid(bookid);
									readclass.setUnitid(unitidString);
									readclass.setClassid(classid);
									readclass.setTitle(classObject.getString("title"));
									readclass.setResurl(classObject.getString("resurl"));
									readclass.setClassdes(classObject.getString("description"));
									readclass.setAvailabitity(classObject.getString("availability"));
									readclass.setSize(classObject.getString("size"));
									readclass.setPackageid(packageid);
									// Types 1, 2 and 3 mark read, listen and speak classes. The
									// lookups below match on the CALMERA_TYPE_* constants against
									// these same values.
									readclass.setType(1);

									// Class rows are keyed by classid, type and package with no
									// user, so each is inserted once and shared by every user.
									CalmeraClass existingReadClass = db.findFirst(Selector.from(CalmeraClass.class)
											.where("classid", "=", classid)
											.and("type", "=", Constants.CALMERA_TYPE_READ)
											.and("packageid", "=", packageid));
									if (existingReadClass == null) {

										db.saveBindingId(readclass);
									}

									// Progress rows are per user. Each new class for this user
									// starts not learned with score "0", and an existing row keeps
									// its state, so a refetch never resets progress.
									CalmeraClassManager existingReadManager = db.findFirst(Selector.from(CalmeraClassManager.class)
											.where("bookid", "=", bookid)
											.and("classid", "=", classid)
											.and("userid", "=", userid)
											.and("type", "=", Constants.CALMERA_TYPE_READ));
									if (existingReadManager == null) {

										CalmeraClassManager classManager = new CalmeraClassManager();
										classManager.setClassid(classid);
										classManager.setUserid(userid);
										classManager.setBookid(bookid);
										classManager.setType(Constants.CALMERA_TYPE_READ);
										classManager.setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
										classManager.setScore("0");
										db.saveBindingId(classManager);
									}
								}
							}

							String listenString = unitobject.getString("listen");
							if (listenString != null && !listenString.equals("")) {
								JSONArray listenarray = new JSONArray(listenString);
								for (int j = 0; j < listenarray.length(); j++) {

									JSONObject classObject = listenarray.getJSONObject(j);
									CalmeraClass readclass = new CalmeraClass();
									String classid = classObject.getString("classid");
									readclass.setBookid(bookid);
									readclass.setUnitid(unitidString);
									readclass.setClassid(classid);
									readclass.setTitle(classObject.getString("title"));
									readclass.setResurl(classObject.getString("resurl"));
									readclass.setClassdes(classObject.getString("description"));
									readclass.setAvailabitity(classObject.getString("availability"));
									readclass.setPackageid(packageid);
									readclass.setSize(classObject.getString("size"));
									// Listen classes are stored as type 2 and looked up with the
									// LISTEN constant, following the same insert-once rules as
									// read classes.
									readclass.setType(2);

									CalmeraClass existingListenClass = db.findFirst(Selector.from(CalmeraClass.class)
											.where("classid", "=", classid)
											.and("type", "=", Constants.CALMERA_TYPE_LISTEN)
											.and("packageid", "=", packageid));
									if (existingListenClass == null) {

										db.saveBindingId(readclass);
									}

									CalmeraClassManager existingListenManager = db.findFirst(Selector.from(CalmeraClassManager.class)
											.where("bookid", "=", bookid)
											.and("classid", "=", classid)
											.and("userid", "=", userid)
											.and("type", "=", Constants.CALMERA_TYPE_LISTEN));
									if (existingListenManager == null) {

										CalmeraClassManager classManager = new CalmeraClassManager();
										classManager.setClassid(classid);
										classManager.setUserid(userid);
										classManager.setBookid(bookid);
										classManager.setType(Constants.CALMERA_TYPE_LISTEN);
										classManager.setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
										classManager.setScore("0");
										db.saveBindingId(classManager);

									}
								}
							}

							String speakString = unitobject.getString("speak");
							if (speakString != null && !speakString.equals("")) {
								JSONArray speakarray = new JSONArray(speakString);
								for (int j = 0; j < speakarray.length(); j++) {

									JSONObject classObject = speakarray.getJSONObject(j);
									// Speak entries are null-checked before use, then stored as
									// type 3 under the same rules as the other kinds.
									if (classObject != null) {
										CalmeraClass readclass = new CalmeraClass();
										String classid = classObject.getString("classid");
										readclass.setBookid(bookid);
										readclass.setUnitid(unitidString);
										readclass.setClassid(classid);
										readclass.setTitle(classObject.getString("title"));
										readclass.setResurl(classObject.getString("resurl"));
										readclass.setClassdes(classObject.getString("description"));
										readclass.setAvailabitity(classObject.getString("availability"));
										readclass.setPackageid(packageid);
										readclass.setSize(classObject.getString("size"));
										readclass.setType(3);

										CalmeraClass existingSpeakClass = db.findFirst(Selector.from(CalmeraClass.class)
												.where("classid", "=", classid)
												.and("type", "=", Constants.CALMERA_TYPE_SPEAK)
												.and("packageid", "=", packageid));
										if (existingSpeakClass == null) {

											db.saveBindingId(readclass);
										}

										CalmeraClassManager existingSpeakManager = db.findFirst(Selector.from(CalmeraClassManager.class)
												.where("bookid", "=", bookid)
												.and("classid", "=", classid)
												.and("userid", "=", userid)
												.and("type", "=", Constants.CALMERA_TYPE_SPEAK));
										if (existingSpeakManager == null) {

											CalmeraClassManager classManager = new CalmeraClassManager();
											classManager.setClassid(classid);
											classManager.setBookid(bookid);
											classManager.setUserid(userid);
											classManager.setType(Constants.CALMERA_TYPE_SPEAK);
											classManager.setState(Constants.CALMERA_CLASS_STATE_NOT_LEAREN);
											classManager.setScore("0");
											db.saveBindingId(classManager);

										}
									}
								}
							}
						}
						progressDialog.dismiss();

						// The "changebook" extra marks the start as a change of book; every unit
						// and class row is written before MainActivity starts.
						Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.putExtra("changebook", "change");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
					} else {
						progressDialog.dismiss();
						String message = result.getString("Message");
						if (message.equals("Error_Wrong_Book"))
							Toast.makeText(getActivity(), "该教材不存在", Toast.LENGTH_LONG).show();
						else if (message.equals("Error_Wrong_Ticket"))
							Toast.makeText(getActivity(), "可能已经在其他地方登陆", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getActivity(), "获取课程列表失败", Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					// A malformed response leaves any rows already saved in this handler in place.
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "获取课程列表失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				} catch (DbException e) {
					e.printStackTrace();
				}

				// Redraws the grid so the new selection state shows, whichever path ran above.
				mListAdapter.notifyDataSetChanged();

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure keeps the selection change already written by the tap; only
				// the detail fetch is lost.
				progressDialog.dismiss();
				Toast.makeText(getActivity(), "请检查网络连接", Toast.LENGTH_SHORT).show();
			}
		});

	}

}
