/*
 * Lists the units of one book as groups and their classes, filtered by type and package, as
 * children, and runs a per-user download queue for each class's zip archive. Queue state lives in
 * CalmeraClassManager rows: taps move a row between NOT_DOWNLOAD, WAIT, DOWNLOADING and PAUSE.
 * Each redraw of a DOWNLOADING row starts its transfer if myhandlerMap has no handle for it. When
 * a transfer succeeds or fails, the first WAIT row is promoted and the list is redrawn, which
 * starts the next transfer. A tapped class whose local json exists opens its listen, read or speak
 * activity; a downloaded archive is unzipped first.
 */
package com.calmera.function;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.calmera.main.MainActivity;
import com.bribera.domain.CalmeraClass;
import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraUnit;
import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.simplealertdialog.SimpleAlertDialog;
import com.simplealertdialog.SimpleAlertDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the units of one book as groups and their classes as children. Per-user download and
 * learning state is kept in CalmeraClassManager rows. Dialog request code 2 downloads a class and
 * code 3 returns to MainActivity.
 */
public class CourseListFragment extends ListFragment implements
		SimpleAlertDialog.OnClickListener{
	/**
	 * Tag for the per-chunk progress log written in the row download callback.
	 */
	private static final String LOG_TAG = CourseListFragment.class
			.getSimpleName();
	/**
	 * Read in onViewCreated. Every CalmeraClassManager query filters on it, so download and
	 * learning state are kept per user.
	 */
	private String userid;
	/**
	 * Parallel to classlist: classlist.get(i) holds the classes of unitlist.get(i), and the
	 * adapter reads both by group index. loadListDate replaces this reference with its query
	 * result.
	 */
	private List<CalmeraUnit> unitlist = new ArrayList<CalmeraUnit>();
	/**
	 * loadListDate only appends to this list, one entry per unit, in the same order as unitlist.
	 */
	private List<List<CalmeraClass>> classlist = new ArrayList<List<CalmeraClass>>();
	/**
	 * bookid and type come from the fragment arguments. Every manager query filters on both. type
	 * also picks the activity to open, the row colours and the folder under LOCAL_START.
	 */
	private String bookid;
	private String type;
	/**
	 * Shared scratch value written by each child bind and each click. The request code 2 download
	 * reads it when it starts and again in onSuccess, so it holds whatever row was drawn or tapped
	 * last.
	 */
	private String classid;
	/**
	 * Holds the unit id from the last pass of the loadListDate loop. It is only printed in the
	 * request code 2 onSuccess log.
	 */
	private String unitidString;
	/**
	 * Parsed as an int and compared with 1,000,000. Above it, loadListDate resets unfinished rows.
	 * Below it, every class counts as available. For example, "1000001" resets rows and "999999"
	 * unlocks every class, while exactly "1000000" does neither.
	 */
	private String packageid;
	/**
	 * Indeterminate dialog shown while a tapped, already downloaded archive is being unzipped.
	 */
	private ProgressDialog progressDialog;
	private ExpandableListView mExpandableListView;
	private ExpandableAdapter myAdapter;
	/**
	 * Spinner dialog for the request code 2 download. The message field shows connect, percent,
	 * unzip or failure text.
	 */
	private ProgressDialog pd;
	/**
	 * Path of a class's local json file: LOCAL_START + type + "/" + classid + LOCAL_JSON1. When
	 * the file exists, the class counts as ready to open.
	 */
	private String articleUrl;
	/**
	 * Remote archive address, CALMERA_URL + "/" + resurl. It is set while a DOWNLOADING row is
	 * bound and read by the request code 2 download.
	 */
	private String classurl;
	/**
	 * Description of the last DOWNLOADING row bound. It only appears in the cancel log.
	 */
	private String classname;
	/**
	 * In-flight download handles, keyed by classid. getChildView uses the map to avoid starting a
	 * class twice, and onPause and the pause click use it to cancel. onPause empties it, so
	 * DOWNLOADING rows start again when onResume rebinds them.
	 */
	private Map<String, HttpHandler> myhandlerMap = new HashMap<String, HttpHandler>();
	protected ImageLoader imageLoader;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		// Each handle is cancelled before the map is cleared. Clearing first would drop the
		// handles and leave their transfers running. The database rows keep their DOWNLOADING
		// state.
		for (String key : myhandlerMap.keySet()) {
			System.out.println("key= " + key + " and value= "
					+ myhandlerMap.get(key));
			myhandlerMap.get(key).cancel();
		}
		myhandlerMap.clear();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is created only in onViewCreated, so it can be null if resume comes first.
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sample, container, false);
		// The fragment must be created with arguments holding type, bookid and packageid.
		// packageid must be a decimal int string, since later code parses it.
		Bundle bundle = this.getArguments();
		type = bundle.getString("type");
		bookid = bundle.getString("bookid");
		packageid = bundle.getString("packageid");
		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);
		// The four colour resources cycle on the pull-to-refresh spinner.
		mSwipeRefreshLayout.setColorScheme(R.color.green,
				R.color.purple, R.color.orange, R.color.blue);
		mExpandableListView = (ExpandableListView) view
				.findViewById(R.id.myExpandableListView);
		// null the icon Group
		mExpandableListView.setGroupIndicator(null);
		// onViewCreated installs a second instance of the same listener, which replaces this one
		// with identical behaviour.
		mExpandableListView.setOnChildClickListener(new myChildItemClickListener());

		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// userid must be set before loadListDate, because the reset query in loadListDate filters
		// on it.
		userid = ValidateUtils.getUserid(this.getActivity());

		// Must run before the adapter is built. loadListDate swaps the unitlist reference, and the
		// adapter keeps the reference it is given.
		loadListDate();
		myAdapter = new ExpandableAdapter(unitlist, classlist, this.getActivity());
		mExpandableListView.setAdapter(myAdapter);
		// 设置默认全部展开
		if (unitlist == null || unitlist.size() == 0) {
			// A book with no units gets a non-cancelable dialog with request code 3. Its positive
			// button is handled in onDialogPositiveButtonClicked and opens MainActivity.
			SimpleAlertDialogFragment.Builder builder = new SimpleAlertDialogFragment.Builder();
			SimpleAlertDialogFragment dialog = (SimpleAlertDialogFragment) builder
					.setTitle(R.string.prompt)
					.setMessage(R.string.prompt_content).setCancelable(false)
					.setPositiveButton(R.string.conform).setRequestCode(3)
					.create();
			// The fragment is the target, so the click reaches its handler, not the activity's.
			dialog.setTargetFragment(this, 3);
			dialog.show(this.getFragmentManager(), "dialog");
		} else {
			// The group count equals unitlist.size(), so this loop opens every unit and shows all
			// classes without a tap.
			for (int i = 0; i < unitlist.size(); i++) {
				mExpandableListView.expandGroup(i);
			}
		}
		
		
		// Replaces the listener set in onCreateView with a new instance of the same class.
		mExpandableListView.setOnChildClickListener(new myChildItemClickListener());

		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						initiateRefresh();
					}

				});

	}

	private void initiateRefresh() {

	}

	/**
	 * 添加listview元素
	 */
	public void loadListDate() {
		// Builds its own DbUtils. A DbException from any query below is only printed, which leaves
		// the lists as filled so far.
		DbUtils dbUtils = DbUtils.create(this.getActivity());
		try {
			// All units of the book. A null result keeps the empty initial list, which gives zero
			// groups and triggers the empty-book dialog.
			List<CalmeraUnit> entityUnitList = dbUtils.findAll(Selector.from(
					CalmeraUnit.class).where("bookid", "=", bookid));
			if (entityUnitList != null) {
				unitlist = entityUnitList;
				// Exactly four units drops the last one. unitlist and entityUnitList are the same
				// list, so the loop below sees three units and classlist stays aligned. For
				// example, 4 units become 3 groups, while 3 or 5 units are kept as they are.
				if (unitlist.size() == 4) {
					unitlist.remove((unitlist.size() - 1));
				}
				for (int i = 0; i < entityUnitList.size(); i++) {
					unitidString = entityUnitList.get(i).getUnitid();
					// Classes of this unit with the same type and package. Adding them at index i
					// keeps classlist aligned with unitlist. getChildrenCount calls size() on each
					// entry, so an entry must not be null.
					List<CalmeraClass> entityclasslist = new ArrayList<CalmeraClass>();
					entityclasslist = dbUtils.findAll(Selector
							.from(CalmeraClass.class)
							.where("unitid", "=", unitidString).and("type", "=", type)
							.and("packageid", "=", packageid));

					classlist.add(entityclasslist);
				}
			}
			// A non-numeric packageid throws NumberFormatException, which the DbException catch
			// does not cover. Above one million, every row of this book, type and user that is not
			// ALREADY_DOWNLOAD goes back to NOT_DOWNLOAD. Leftover DOWNLOADING, WAIT and PAUSE
			// states are cleared, so binding starts no transfer on its own.
			if (Integer.parseInt(packageid) > 1000 * 1000) {
				List<CalmeraClassManager> classManagers = dbUtils
						.findAll(Selector
								.from(CalmeraClassManager.class)
								.where("bookid", "=", bookid)
								.and("downloadstate", "!=",
										Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD)
								.and("type", "=", type).and("userid", "=", userid));
				if (classManagers != null) {
					for (int i = 0; i < classManagers.size(); i++) {
						CalmeraClassManager classManager = classManagers.get(i);
						classManager
								.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD);
					}
					// Writes all reset rows back in one call.
					dbUtils.updateAll(classManagers);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {
		// Code 2 downloads classurl, as set at this moment, to
		// LOCAL_START/type/classid/classid.zip, with xUtils resume and rename flags both true.
		// This transfer is not stored in myhandlerMap, so onPause does not cancel it.
		if (requestCode == 2) {
			ValidateUtils.getSDPath();
			pd = new ProgressDialog(this.getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle(this.getActivity().getString(R.string.prompt));
			pd.setIcon(R.drawable.calmera);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			// The button only cancels the dialog. The transfer keeps running, and later callbacks
			// still write to pd.
			pd.setButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			HttpUtils http = new HttpUtils();
			http.download(classurl,
					Constants.LOCAL_START + type + "/" + classid + "/"
							+ classid + ".zip", true,
					true, new RequestCallBack<File>() {
						@Override
						public void onStart() {
							pd.show();
							pd.setMessage("conn...");

						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							// Percent of bytes received. For example, current 512 of total 2048
							// gives (int) 25.0, shown as "25%  下载中".
							pd.setMessage((int) (100.0 * current / total) + "%  下载中");
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							pd.setMessage("解压");
							Log.d("url", "step1");
							// Reads the classid field when the transfer finishes, so a redraw in
							// between changes which archive is opened.
							File zipFile = new File(Constants.LOCAL_START+ type + "/"
									+ classid + "/" + classid + ".zip");
							System.out.println(Constants.LOCAL_START + type
									+ "/" + classid + "/" + classid + ".zip");
							System.out.println(Constants.LOCAL_START + type
									+ "/" + classid);
							try {
								// Open the zip file for extraction
								String unzipLocation = Constants.LOCAL_START
										+ type + "/" + classid;
								// Unzips into LOCAL_START/type/classid. A failure is only printed,
								// and the activity is still started below.
								ValidateUtils.unzipFiles3(zipFile, unzipLocation);
								pd.setMessage("解压");
							} catch (Exception e) {
								e.printStackTrace();
							}
							System.out.println(responseInfo.result.toString());
							Intent itent = null;
							// type must equal one of the three constants. Otherwise itent stays
							// null and putExtras throws.
							if (Constants.CALMERA_TYPE_LISTEN.equals(type)) {
								itent = new Intent(CourseListFragment.this.getActivity(),
										ListenActivity.class);
							} else if (Constants.CALMERA_TYPE_READ.equals(type)) {
								itent = new Intent(CourseListFragment.this.getActivity(),
										ReadAcitivity.class);
							} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
								itent = new Intent(CourseListFragment.this.getActivity(),
										SpeakAcitivity.class);
							}

							Bundle mBundle = new Bundle();
							mBundle.putString("bookid", bookid);
							mBundle.putString("type", type);
							mBundle.putString("classid", classid);
							mBundle.putString("packageid", packageid);

							itent.putExtras(mBundle);
							pd.cancel();

							DbUtils dbUtils = DbUtils.create(CourseListFragment.this.getActivity());
							CalmeraClass classentity = null;
							try {
								System.out.println(type + "dfdfdfs" + classid
										+ "dfdfdfs" + unitidString);
								// Looks up the class by type and classid and writes it back
								// unchanged. A DbException here does not stop the activity start.
								classentity = dbUtils
										.findFirst(Selector
												.from(CalmeraClass.class)
												.where("type", "=",
														type)
												.and("classid", "=", classid));
								if (classentity != null) {
									dbUtils.update(classentity);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
							// The activity receives the same four extras as a tap on a ready
							// class: bookid, type, classid and packageid.
							startActivity(itent);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							error.printStackTrace();
							// On failure the dialog stays open with the library's message until
							// its button is pressed.
							pd.setMessage(msg);
						}
					});

		} else if (requestCode == 3) {
			// Code 3 comes from the empty-book dialog and opens MainActivity.
			Intent intent = new Intent(this.getActivity(), MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog,
			int requestCode, View view) {

	}

	/**
	 * Reads the two lists given at construction by index: groups are units, and children are the
	 * classes at the same index.
	 */
	private class ExpandableAdapter extends BaseExpandableListAdapter {
		private List<CalmeraUnit> myunitlist;
		private List<List<CalmeraClass>> myclasslist;
		private LayoutInflater inflater;

		public ExpandableAdapter(List<CalmeraUnit> myunitlist,
				List<List<CalmeraClass>> myclasslist, Context c) {
			this.myunitlist = myunitlist;
			this.myclasslist = myclasslist;
			inflater = LayoutInflater.from(c);
		}

		@Override
		public int getGroupCount() {
			return myunitlist.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return myclasslist.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {

			return myunitlist.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return myclasslist.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Every id is 0 and hasStableIds is false, so the list view cannot match rows by id
			// across data changes.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * 在此方法中设置分组的界面
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// A unit named DEFAULT_UNIT gets an empty view with no header, which a named unit
			// never reuses, since it carries no holder.
			if (myunitlist.get(groupPosition).getUnitname()
					.equals("DEFAULT_UNIT")) {
				convertView = new View(parent.getContext());
			} else {
				ViewHolder holder = null;
				if (convertView == null || convertView.getTag() == null) {
					convertView = inflater.inflate(
							R.layout.cofitem_xml_listeninfo, parent, false);
					holder = new ViewHolder();
					holder.unit = (TextView) convertView
							.findViewById(R.id.tv_unit);
					holder.unitDes = (TextView) convertView
							.findViewById(R.id.tv_des);
					holder.linearLayout = (LinearLayout) convertView
							.findViewById(R.id.ll_bg);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// A null unit description shows as empty text. Otherwise a recycled view would
				// keep the previous unit's text.
				holder.unit.setText(myunitlist.get(groupPosition).getUnitname());
				String deString = myunitlist.get(groupPosition).getUnitdes();
				if (deString != null) {
					holder.unitDes.setText(deString);
				} else {
					holder.unitDes.setText("");
				}
				// A fixed light grey, rgb 241,241,241, on every named unit header.
				holder.linearLayout.setBackgroundColor(Color.rgb(241, 241, 241));
			}
			return convertView;
		}

		/**
		 * 在此设置子项的界面
		 */
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			final int gp = groupPosition;
			final int cp = childPosition;

			ChildViewHolder holder = null;
			// A recycled row keeps the visibilities set for the previous row. The branches below
			// therefore set each download indicator for every state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cofitem_xml_childinfo,
						parent, false);
				holder = new ChildViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.tv_des);
				holder.image = (ImageView) convertView
						.findViewById(R.id.iv_weixuexi);
				holder.imGreenLearned = (ImageView) convertView
						.findViewById(R.id.iv_learned_green);
				holder.imageOrgLearned = (ImageView) convertView
						.findViewById(R.id.iv_learned_org);
				holder.imageBlueLearned = (ImageView) convertView
						.findViewById(R.id.iv_learned_blue);
				holder.imageGreenLearning = (ImageView) convertView
						.findViewById(R.id.iv_learning_liten);
				holder.imageBlueLearning = (ImageView) convertView
						.findViewById(R.id.iv_learning_read);
				holder.imageOrgLearning = (ImageView) convertView
						.findViewById(R.id.iv_learning_speak);
				holder.downloadProgressBar = (HoloCircularProgressBar) convertView
						.findViewById(R.id.hcp_download);
				holder.downloadPauseProgressbar = (HoloCircularProgressBar) convertView
						.findViewById(R.id.hcp_download_pause);
				holder.downloadingProgressBar = (HoloCircularProgressBar) convertView
						.findViewById(R.id.hcp_downloading);
				holder.finish = (ImageView) convertView
						.findViewById(R.id.ib_download);
				holder.wait = (ImageView) convertView
						.findViewById(R.id.ib_wait);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			// A class is available when its availability string is non-empty or the package number
			// is below one million. The availability value must not be null, since equals is
			// called on it. For example, package "1200000" with availability "" gives a gray row,
			// and package "500" gives an available row whatever the string holds.
			Boolean available = false;
			if (!myclasslist.get(groupPosition).get(childPosition)
					.getAvailabitity().equals("")) {
				available = true;
			}
			if (Integer.parseInt(CourseListFragment.this.packageid) < 1000 * 1000) {
				available = true;
			}
			holder.text1.setText(myclasslist.get(groupPosition)
					.get(childPosition).getTitle());
			if (available) {
				holder.text1.setTextColor(Color.BLACK);

				// Overwrites the shared classid field on each bind, so after a full redraw it
				// holds the last row drawn.
				classid = classlist.get(groupPosition).get(childPosition)
						.getClassid();
				DbUtils dbUtils = DbUtils.create(CourseListFragment.this
						.getActivity());
				CalmeraClassManager classManager = null;
				try {
					// If no manager row exists for this book, class, type and user, findFirst
					// gives null. getState then throws a NullPointerException, which the
					// DbException catch does not cover. Every available class needs a row for the
					// current user.
					classManager = dbUtils
							.findFirst(Selector
									.from(CalmeraClassManager.class)
									.where("bookid", "=", bookid)
									.and("classid", "=", classid)
									.and("type", "=", type)
									.and("userid", "=", userid));
					// Learned hides the not-learned icon and shows the learned icon in the type's
					// colour. Not-learned shows it and hides that icon. Learning hides it and
					// shows the learning icon.
					if (classManager.getState() == Constants.CALMERA_CLASS_STATE_LEARENED) {
						holder.image.setVisibility(ImageView.INVISIBLE);
						if (Constants.CALMERA_TYPE_READ.equals(type)) {
							holder.imageBlueLearned
									.setVisibility(ImageView.VISIBLE);
						} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
							holder.imageOrgLearned
									.setVisibility(ImageView.VISIBLE);
						} else if (Constants.CALMERA_TYPE_LISTEN.equals(type)) {
							holder.imGreenLearned
									.setVisibility(ImageView.VISIBLE);
						}

					} else if (classManager.getState() == Constants.CALMERA_CLASS_STATE_NOT_LEAREN) {
						holder.image.setVisibility(ImageView.VISIBLE);
						if (Constants.CALMERA_TYPE_READ.equals(type)) {
							holder.imageBlueLearned
									.setVisibility(ImageView.INVISIBLE);
						} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
							holder.imageOrgLearned
									.setVisibility(ImageView.INVISIBLE);
						} else if (Constants.CALMERA_TYPE_LISTEN.equals(type)) {
							holder.imGreenLearned
									.setVisibility(ImageView.INVISIBLE);
						}
					} else if (classManager.getState() == Constants.CALMERA_CLASS_STATE_LEARENING) {
						holder.image.setVisibility(ImageView.INVISIBLE);
						if (Constants.CALMERA_TYPE_READ.equals(type)) {
							holder.imageBlueLearning
									.setVisibility(ImageView.VISIBLE);
						} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
							holder.imageOrgLearning
									.setVisibility(ImageView.VISIBLE);
						} else if (Constants.CALMERA_TYPE_LISTEN.equals(type)) {
							holder.imageGreenLearning
									.setVisibility(ImageView.VISIBLE);
						}
					}

				} catch (DbException e1) {
					e1.printStackTrace();
				}
				// The stored progress is a fraction from 0 to 1, as onLoading writes it. All three
				// bars get the same value, so the fill stays the same when the state swaps bars.
				holder.downloadProgressBar.setProgress(classManager
						.getProgress());
				holder.downloadProgressBar.setThumbEnabled(false);
				holder.downloadProgressBar.setMarkerEnabled(false);
				holder.downloadProgressBar
						.setProgressBackgroundColor(Color.rgb(206, 206, 206));
				holder.downloadProgressBar.setWheelSize(4);
				holder.downloadingProgressBar
						.setProgress(classManager.getProgress());
				holder.downloadingProgressBar.setThumbEnabled(false);
				holder.downloadingProgressBar.setMarkerEnabled(false);
				holder.downloadingProgressBar
						.setProgressBackgroundColor(Color.rgb(206, 206, 206));
				holder.downloadingProgressBar.setWheelSize(4);
				holder.downloadPauseProgressbar
						.setProgress(classManager.getProgress());
				holder.downloadPauseProgressbar.setThumbEnabled(false);
				holder.downloadPauseProgressbar.setMarkerEnabled(false);
				holder.downloadPauseProgressbar
						.setProgressBackgroundColor(Color.rgb(206, 206, 206));
				holder.downloadPauseProgressbar.setWheelSize(4);

				// Read is blue, rgb 48,173,214, and speak is orange, rgb 255,137,55. Any other
				// type, listen included, falls to the green branch, rgb 19,220,152.
				if (Constants.CALMERA_TYPE_READ.equals(type)) {
					holder.downloadProgressBar
							.setBackgroundResource(R.drawable.read_download_button_selector);
					holder.finish
							.setImageDrawable(CourseListFragment.this
									.getResources()
									.getDrawable(
											R.drawable.read_yixiazai_button_selector));
					holder.downloadProgressBar.setProgressColor(Color.rgb(48,
							173, 214));
					holder.downloadingProgressBar
							.setBackgroundResource(R.drawable.download_pause);
					holder.downloadPauseProgressbar
							.setBackgroundResource(R.drawable.downloading_blue);
					holder.downloadingProgressBar.setProgressColor(Color.rgb(
							48, 173, 214));
					holder.downloadPauseProgressbar.setProgressColor(Color.rgb(
							48, 173, 214));
				} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
					holder.downloadProgressBar
							.setBackgroundResource(R.drawable.speak_button_selector);
					holder.finish
							.setImageDrawable(CourseListFragment.this
									.getResources()
									.getDrawable(
											R.drawable.speak_yixiazai_button_selector));
					holder.downloadProgressBar.setProgressColor(Color.rgb(255,
							137, 55));
					holder.downloadingProgressBar
							.setBackgroundResource(R.drawable.download_pause);
					holder.downloadPauseProgressbar
							.setBackgroundResource(R.drawable.downloading_org);
					holder.downloadingProgressBar.setProgressColor(Color.rgb(
							255, 137, 55));
					holder.downloadPauseProgressbar.setProgressColor(Color.rgb(
							255, 137, 55));

				} else {
					holder.downloadProgressBar
							.setBackgroundResource(R.drawable.listen_download_button_selector);
					holder.finish
							.setImageDrawable(CourseListFragment.this
									.getResources()
									.getDrawable(
											R.drawable.listen_yixiazai_button_selector));
					holder.downloadProgressBar.setProgressColor(Color.rgb(19,
							220, 152));
					holder.downloadingProgressBar
							.setBackgroundResource(R.drawable.download_pause);
					holder.downloadPauseProgressbar
							.setBackgroundResource(R.drawable.downloading_green);
					holder.downloadingProgressBar.setProgressColor(Color.rgb(
							19, 220, 152));
					holder.downloadPauseProgressbar.setProgressColor(Color.rgb(
							19, 220, 152));
				}
				// Recomputes the json path for this row. It was last set by another bind or click.
				classid = classlist.get(gp).get(cp).getClassid();
				articleUrl = Constants.LOCAL_START + type + "/" + classid
						+ Constants.LOCAL_JSON1;
				// An existing json overrides the stored state with ALREADY_DOWNLOAD. The row is
				// written back on every bind, even when nothing changed.
				if (ValidateUtils.isExist(articleUrl)) {
					classManager
							.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD);
				}
				try {
					dbUtils.update(classManager);
				} catch (DbException e1) {
					e1.printStackTrace();
				}
				// Each download state shows exactly one of the five indicators and hides the other
				// four, because recycled views keep what the previous row set.
				if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD) {
					holder.downloadProgressBar.setVisibility(View.INVISIBLE);
					holder.finish.setVisibility(View.VISIBLE);
					holder.downloadingProgressBar.setVisibility(View.INVISIBLE);
					holder.wait.setVisibility(View.INVISIBLE);
					holder.downloadPauseProgressbar.setVisibility(View.INVISIBLE);
				} else if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD) {
					holder.downloadProgressBar.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.INVISIBLE);
					holder.downloadingProgressBar.setVisibility(View.INVISIBLE);
					holder.wait.setVisibility(View.INVISIBLE);
					holder.downloadPauseProgressbar.setVisibility(View.INVISIBLE);
				} else if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING) {
					holder.downloadingProgressBar.setVisibility(View.VISIBLE);
					holder.downloadProgressBar.setVisibility(View.INVISIBLE);
					holder.downloadingProgressBar
							.setProgress(classManager.getProgress());
					holder.finish.setVisibility(View.INVISIBLE);
					holder.wait.setVisibility(View.INVISIBLE);
					holder.downloadPauseProgressbar.setVisibility(View.INVISIBLE);
				} else if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT) {
					holder.downloadProgressBar.setVisibility(View.INVISIBLE);
					holder.wait.setVisibility(View.VISIBLE);
					holder.downloadingProgressBar.setVisibility(View.INVISIBLE);
					holder.downloadPauseProgressbar.setVisibility(View.INVISIBLE);
					holder.finish.setVisibility(View.INVISIBLE);
				} else if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_PAUSE) {
					holder.downloadProgressBar.setVisibility(View.INVISIBLE);
					holder.wait.setVisibility(View.INVISIBLE);
					holder.downloadingProgressBar.setVisibility(View.INVISIBLE);
					holder.downloadPauseProgressbar.setVisibility(View.VISIBLE);
					holder.finish.setVisibility(View.INVISIBLE);
				}

				// A DOWNLOADING row starts its transfer here. A promoted WAIT row or a resumed
				// PAUSE row begins when its state change is followed by notifyDataSetChanged and
				// the row is rebound.
				if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING) {
					holder.downloadingProgressBar.setVisibility(View.VISIBLE);
					holder.downloadProgressBar.setVisibility(View.INVISIBLE);
					// Builds the remote archive address from the class's resurl.
					classurl = Constants.CALMERA_URL + "/"
							+ classlist.get(gp).get(cp).getResurl();
					classurl = Constants.CALMERA_URL + "/"
							+ classlist.get(gp).get(cp).getResurl();
					System.out.println(classurl);
					// The callbacks update this holder's downloading bar.
					final ChildViewHolder viewHolder = holder;
					Log.d("url", classurl);
					// This local copy shadows the field, so the callbacks keep this row's id after
					// later binds overwrite the field.
					final String classid = classlist.get(gp).get(cp)
							.getClassid();
					classname = classlist.get(gp).get(cp).getClassdes();
					articleUrl = Constants.LOCAL_START + type + "/" + classid
							+ Constants.LOCAL_JSON1;
					final HttpUtils http = new HttpUtils();
					// The map check stops a redraw of the same row from starting a second transfer
					// of the same class.
					if (myhandlerMap.get(classid) == null) {
						HttpHandler myhandler = http.download(
								classurl,
								Constants.LOCAL_START + type + "/" + classid
										+ "/" + classid + ".zip", true,
								true, new RequestCallBack<File>() {

									@Override
									public void onStart() {
									}

									@Override
									public void onLoading(long total, long current,
											boolean isUploading) {
										Log.d(LOG_TAG, "progress" + current);
										viewHolder.downloadingProgressBar
												.setProgress((int) (current * 100 / total) / 100.0F);
										DbUtils dbUtils = DbUtils
												.create(CourseListFragment.this
														.getActivity());
										CalmeraClassManager classManager = null;
										try {
											// Saves the same fraction to the row, so the next bind
											// draws the bar at this point. Any exception is
											// ignored.
											classManager = dbUtils
													.findFirst(Selector
															.from(CalmeraClassManager.class)
															.where("bookid",
																	"=", bookid)
															.and("classid", "=",
																	classid)
															.and("type", "=", type)
															.and("userid", "=",
																	userid));
											if (classManager != null
													&& dbUtils != null) {
												classManager
														.setProgress((int) (current * 100 / total) / 100.0F);
												dbUtils.update(classManager);
											}
										} catch (Exception e) {

										}

									}

									@Override
									public void onCancelled() {
										Log.d("progress",
												classname + "cancel");
										System.out.println(classname
												+ "cancel");
										// Only logs. Pausing is recorded by the click handler
										// before it calls cancel.
										super.onCancelled();
									}

									@Override
									public void onSuccess(
											ResponseInfo<File> responseInfo) {
										DbUtils dbUtils = DbUtils
												.create(CourseListFragment.this
														.getActivity());
										CalmeraClassManager classManager = null;
										try {
											classManager = dbUtils
													.findFirst(Selector
															.from(CalmeraClassManager.class)
															.where("bookid", "=",
																	bookid)
															.and("classid", "=",
																	classid)
															.and("type", "=", type)
															.and("userid", "=",
																	userid));
											if (classManager != null
													&& dbUtils != null) {
												// Success only marks the row ALREADY_DOWNLOAD. The
												// archive is unzipped later, when the class is
												// tapped and its json is missing.
												classManager
														.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD);
												dbUtils.update(classManager);
											}

											// Advances the queue: the first WAIT row of this book,
											// type and user becomes DOWNLOADING. The redraw below
											// then starts its transfer in getChildView.
											classManager = dbUtils
													.findFirst(Selector
															.from(CalmeraClassManager.class)
															.where("bookid", "=",
																	bookid)
															.and("downloadstate",
																	"=",
																	Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT)
															.and("type", "=", type)
															.and("userid", "=",
																	userid));
											if (classManager != null
													&& dbUtils != null) {
												classManager
														.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING);
												dbUtils.update(classManager);
											}
											if (myhandlerMap != null) {
												// Drops the finished handle, so the map holds only
												// live transfers.
												myhandlerMap.remove(classid);
											}

										} catch (Exception e) {

										}
										if (myAdapter != null) {
											myAdapter.notifyDataSetChanged();
										}
									}

									// A failed row goes back to NOT_DOWNLOAD, so a tap
									// enqueues it again, and the first WAIT row is promoted
									// as on success.
									@Override
									public void onFailure(HttpException error,
											String msg) {
										error.printStackTrace();
										// The handle is removed before the state reset, so the row
										// can start again once it returns to DOWNLOADING.
										myhandlerMap.remove(classid);
										DbUtils dbUtils = DbUtils
												.create(CourseListFragment.this
														.getActivity());
										try {
											CalmeraClassManager classManager = dbUtils
													.findFirst(Selector
															.from(CalmeraClassManager.class)
															.where("bookid", "=",
																	bookid)
															.and("classid", "=",
																	classid)
															.and("type", "=", type)
															.and("userid", "=",
																	userid));
											if (classManager != null) {
												classManager
														.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD);
												dbUtils.update(classManager);
											}
											classManager = dbUtils
													.findFirst(Selector
															.from(CalmeraClassManager.class)
															.where("bookid", "=",
																	bookid)
															.and("downloadstate",
																	"=",
																	Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT)
															.and("type", "=", type)
															.and("userid", "=",
																	userid));
											if (classManager != null) {
												classManager
														.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING);
												dbUtils.update(classManager);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}
										myAdapter.notifyDataSetChanged();
									}
								});

						// Stores the handle under this row's classid for the duplicate check,
						// pause and onPause.
						myhandlerMap.put(classid, myhandler);
					}

					try {
						// Writes back the row object read at the start of this bind.
						dbUtils.update(classManager);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}

			} else {
				// An unavailable class gets gray text and all twelve indicators hidden. This
				// branch makes no database access.
				holder.text1.setTextColor(Color.GRAY);
				holder.downloadingProgressBar.setVisibility(View.INVISIBLE);
				holder.downloadPauseProgressbar.setVisibility(View.INVISIBLE);
				holder.downloadProgressBar.setVisibility(View.INVISIBLE);
				holder.finish.setVisibility(View.INVISIBLE);
				holder.image.setVisibility(View.INVISIBLE);
				holder.imageBlueLearned.setVisibility(View.INVISIBLE);
				holder.imageBlueLearning.setVisibility(View.INVISIBLE);
				holder.imageGreenLearning.setVisibility(View.INVISIBLE);
				holder.imageOrgLearned.setVisibility(View.INVISIBLE);
				holder.imageOrgLearning.setVisibility(View.INVISIBLE);
				holder.imGreenLearned.setVisibility(View.INVISIBLE);
				holder.wait.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * 若要在子列表项上添加响应，需将其设为true
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning true lets child taps reach myChildItemClickListener.
			return true;
		}

	}

	/**
	 * Views of a named unit header, kept as the view's tag.
	 */
	private static class ViewHolder {
		TextView unit;// 分组显示的文本
		TextView unitDes;
		LinearLayout linearLayout;
	}

	/**
	 * Child row views: one not-learned image, learned and learning icons in three colours, three
	 * progress bars for not downloaded, downloading and paused, and the wait and finish icons.
	 */
	private static class ChildViewHolder {
		TextView text1;// 子项显示的文本
		ImageView image;
		ImageView imageGreenLearning;
		ImageView imageBlueLearning;
		ImageView imageOrgLearning;
		ImageView imGreenLearned;
		ImageView imageOrgLearned;
		ImageView imageBlueLearned;
		HoloCircularProgressBar downloadingProgressBar;
		HoloCircularProgressBar downloadProgressBar;
		HoloCircularProgressBar downloadPauseProgressbar;
		ImageView wait;
		ImageView finish;
	}

	/**
	 * Tap handler that drives the per-class state machine. It opens ready classes, unzips
	 * downloaded ones and pauses, resumes or enqueues downloads.
	 */
	public class myChildItemClickListener implements
			ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Sets the shared classid and articleUrl fields for this tap.
			classid = classlist.get(groupPosition).get(childPosition)
					.getClassid();
			articleUrl = Constants.LOCAL_START + type + "/" + classid
					+ Constants.LOCAL_JSON1;
			final DbUtils dbUtils = DbUtils.create(CourseListFragment.this
					.getActivity());
			CalmeraClassManager classManager = null;
			try {
				// Lookup errors are ignored. With no row, classManager stays null, and every
				// branch below except the json-exists one dereferences it.
				classManager = dbUtils
						.findFirst(Selector
								.from(CalmeraClassManager.class)
								.where("bookid", "=", bookid)
								.and("classid", "=", classid)
								.and("type", "=", type)
								.and("userid", "=", userid));
			} catch (Exception e) {

			}
			Intent itent = null;
			// A class with its json present opens straight away, whatever its stored state. type
			// must be one of the three constants.
			if (ValidateUtils.isExist(articleUrl)) {
				if (Constants.CALMERA_TYPE_LISTEN.equals(type)) {
					itent = new Intent(CourseListFragment.this.getActivity(),
							ListenActivity.class);
				} else if (Constants.CALMERA_TYPE_READ.equals(type)) {
					itent = new Intent(CourseListFragment.this.getActivity(),
							ReadAcitivity.class);
				} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
					itent = new Intent(CourseListFragment.this.getActivity(),
							SpeakAcitivity.class);
				}
				Bundle mBundle = new Bundle();
				mBundle.putString("type", type);
				mBundle.putString("classid", classid);
				mBundle.putString("bookid", bookid);
				mBundle.putString("packageid", packageid);
				itent.putExtras(mBundle);
				startActivity(itent);
			} else {
				if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD) {
					// An archive already on disk is re-extracted. Any earlier res folder is
					// removed first, and then the zip is unpacked again.
					if (ValidateUtils.isExist(Constants.LOCAL_START + type + "/"
							+ classid + "/res")) {
						ValidateUtils.deleteDirectory(Constants.LOCAL_START
								+ type + "/" + classid + "/res");
					}
					if (ValidateUtils.isExist(Constants.LOCAL_START + type + "/"
							+ classid + "/" + classid + ".zip")) {
						File file = new File(Constants.LOCAL_START + type + "/"
								+ classid + "/" + classid + ".zip");
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							fis.available();

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					progressDialog = new ProgressDialog(CourseListFragment.this.getActivity());
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
					Log.d("url", "step1");
					File zipFile = new File(Constants.LOCAL_START+ type + "/"
							+ classid + "/" + classid + ".zip");
					try {
						// Open the zip file for extraction
						String unzipLocation = Constants.LOCAL_START+ type + "/"
								+ classid;
						// Unzips on the calling thread. Any exception shows a toast with its text,
						// closes the dialog and leaves the row as it was.
						ValidateUtils.unzipFiles3(zipFile, unzipLocation);
						if (Constants.CALMERA_TYPE_LISTEN.equals(type)) {
							itent = new Intent(CourseListFragment.this.getActivity(),
									ListenActivity.class);
						} else if (Constants.CALMERA_TYPE_READ.equals(type)) {
							itent = new Intent(CourseListFragment.this.getActivity(),
									ReadAcitivity.class);
						} else if (Constants.CALMERA_TYPE_SPEAK.equals(type)) {
							itent = new Intent(CourseListFragment.this.getActivity(),
									SpeakAcitivity.class);
						}
						progressDialog.dismiss();
						Bundle mBundle = new Bundle();
						mBundle.putString("type", type);
						mBundle.putString("classid", classid);
						mBundle.putString("bookid", bookid);
						mBundle.putString("packageid", packageid);
						itent.putExtras(mBundle);
						startActivity(itent);
						myAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Toast.makeText(CourseListFragment.this.getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						e.printStackTrace();
					}

				} else if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING) {
					// Tapping a DOWNLOADING row pauses it. The cancelled handle stays in the map
					// until resume or onPause removes it.
					classManager
							.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_PAUSE);
					if (myhandlerMap.get(classid) != null) {
						myhandlerMap.get(classid).cancel();
					}
					try {
						dbUtils.update(classManager);
						// The pause frees the slot, so the first WAIT row of this book, type and
						// user becomes DOWNLOADING.
						classManager = dbUtils
								.findFirst(Selector
										.from(CalmeraClassManager.class)
										.where("bookid", "=", bookid)
										.and("downloadstate", "=",
												Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT)
										.and("type", "=", type)
										.and("userid", "=", userid));
						if (classManager != null) {
							classManager
									.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING);
							dbUtils.update(classManager);
						}

					} catch (DbException e) {
						e.printStackTrace();
					}
					myAdapter.notifyDataSetChanged();
					return true;

				} else if (classManager.getDownloadstate() == Constants.CALMERA_CLASS_DOWNLOAD_STATE_PAUSE) {
					// Tapping a PAUSE row resumes it. Removing the old handle lets the next bind
					// start a new transfer, which passes the resume flag.
					if (myhandlerMap.get(classid) != null) {
						myhandlerMap.remove(classid);
					}
					try {
						CalmeraClassManager downloadingManager = dbUtils
								.findFirst(Selector
										.from(CalmeraClassManager.class)
										.where("bookid", "=", bookid)
										.and("downloadstate", "=",
												Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING)
										.and("type", "=", type)
										.and("userid", "=", userid));
						// If another row is downloading, the resumed row waits its turn. Otherwise
						// it becomes DOWNLOADING and starts on the redraw.
						if (downloadingManager != null) {
							classManager
									.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT);
							dbUtils.update(classManager);
						} else {
							classManager
									.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING);
							dbUtils.update(classManager);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}

					myAdapter.notifyDataSetChanged();
					return true;
				} else {
					// 检查网络
					if (ValidateUtils.isNetworkConnected(CourseListFragment.this
							.getActivity())) {
						// 检查WIFI
						if (ValidateUtils.isWifiConnected(CourseListFragment.this
								.getActivity())) {
							// This branch covers NOT_DOWNLOAD, WAIT and any other state. On wifi
							// the row waits when another row is downloading and starts otherwise.
							// A WAIT row tapped while another transfer runs stays WAIT.
							try {
								CalmeraClassManager downloadingManager = dbUtils
										.findFirst(Selector
												.from(CalmeraClassManager.class)
												.where("bookid", "=", bookid)
												.and("type", "=", type)
												.and("userid", "=", userid)
												.and("downloadstate",
														"=",
														Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING));
								if (downloadingManager != null) {
									classManager
											.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT);
								} else {
									classManager
											.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING);
								}

								dbUtils.update(classManager);

							} catch (Exception e) {

							}
							myAdapter.notifyDataSetChanged();
						} else {
							// The continue action sits on the negative button. The positive button
							// only closes the dialog. Redraws overwrite the classid field meanwhile.
							final String tappedClassid = classid;
							new AlertDialog.Builder(CourseListFragment.this
									.getActivity())
									.setTitle(R.string.prompt)
									.setMessage("你现在所处的并非wifi环境，是否继续下载")
									.setPositiveButton(
											"取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {

												}
											})
									.setNegativeButton(
											"继续",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													try {
														// Re-reads the row by the class tapped, since the
														// answer may come after other redraws and taps.
														CalmeraClassManager classManager = dbUtils
																.findFirst(Selector
																		.from(CalmeraClassManager.class)
																		.where("bookid",
																				"=",
																				bookid)
																		.and("classid",
																				"=",
																				tappedClassid)
																		.and("type", "=",
																				type)
																		.and("userid",
																				"=",
																				userid));
														CalmeraClassManager downloadingManager = dbUtils
																.findFirst(Selector
																		.from(CalmeraClassManager.class)
																		.where("bookid",
																				"=",
																				bookid)
																		.and("type", "=",
																				type)
																		.and("userid",
																				"=",
																				userid)
																		.and("downloadstate",
																				"=",
																				Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING));

														if (downloadingManager != null) {
															classManager
																	.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_WAIT);
														} else {
															classManager
																	.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING);
														}

														dbUtils.update(classManager);
													} catch (Exception e) {

													}

													myAdapter.notifyDataSetChanged();
												}
											}).setCancelable(false).show();
							return true;
						}
					} else {
						// With no network the row is left unchanged and only a toast is shown.
						Toast.makeText(CourseListFragment.this.getActivity(), "请检查网络连接",
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			// Reached after opening a ready class, opening an unzipped class or enqueuing on wifi.
			return false;
		}

	}

}
