/*
 * Lists course packages of one type in a pull-to-refresh list, using locally cached rows from the
 * xUtils database before going to the server. newInstance stores the type in the arguments;
 * onCreateView reads it, and onViewCreated shows cached packages filtered by the "appinit" column,
 * or starts a network load when the query returns null. initList posts the user id and ticket,
 * upserts each returned package by packageid, re-queries the filtered rows and rebuilds the
 * adapter. packageList is shared between the adapter and the click listener, which opens
 * Dis2Activity with the tapped package's fields as extras.
 */
package com.calmera.main.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraAllPackage;
import com.bribera.domain.CalmeraPackage;
import com.bribera.domain.CalmeraUserInfo;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseFragment extends ListFragment {
	/**
	 * Replaced each time the list is reloaded. The adapter and click listener are rebuilt with it
	 * at the same time, so a tap position always indexes the list being shown.
	 */
	private List<CalmeraAllPackage> packageList;
	/**
	 * Only used to test whether the database returns any package row at all, whatever its type.
	 */
	private List<CalmeraPackage> allPackages = new ArrayList<CalmeraPackage>();
    private ListenAdapter mListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String typestring;
    private ListView myListView;
    protected ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String ticket;
    private String userid;
    private String packageidString;

    /**
     * The type goes into the arguments Bundle, which Android restores when it recreates the
     * fragment; it is read back in onCreateView.
     */
    static CourseFragment newInstance(String type) {
    	CourseFragment newFragment = new CourseFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        newFragment.setArguments(bundle);        
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        packageList=new ArrayList<CalmeraAllPackage>();
        imageLoader = ImageLoader.getInstance();
        // The ticket and user id are read once here and sent with every package-list request.
        ticket  = ValidateUtils.getTicket(getActivity());
        DbUtils dbUtils = DbUtils.create(getActivity());
		try {
			CalmeraUserInfo user = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
			userid = user.getUserid();
		} catch (DbException e1) {
			e1.printStackTrace();
		}
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cofactivity_all_package, container, false);
        // Must be set before onViewCreated and before any refresh callback, both of which branch
        // on it.
        typestring = getArguments().getString("type");
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.green, R.color.purple, R.color.orange, R.color.blue);
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // The default package image is shown while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk, and drawn with corners of radius 20.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.package_default) 
        .showImageForEmptyUri(R.drawable.package_default) 
        .showImageOnFail(R.drawable.package_default) 
        .cacheInMemory(true) 
        .cacheOnDisk(true) 
        .considerExifParams(true) 
        .displayer(new RoundedBitmapDisplayer(20)) 
        .build();
        return view;
    }
        
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	myListView = (ListView) view.findViewById(R.id.lv_package);
    	DbUtils dbUtils = DbUtils.create(getActivity());
    	try {
			// PACKAGE_STUDY shows rows whose appinit equals PACKAGE_DONT_HAVE_APP; any other type
			// shows rows equal to PACKAGE_HAVE_APP.
			if (typestring.equals(Constants.PACKAGE_STUDY)) {						
				packageList= dbUtils.findAll(Selector.from(CalmeraAllPackage.class).where("appinit", "=", Constants.PACKAGE_DONT_HAVE_APP));
			}else{	
				
				packageList=dbUtils.findAll(Selector.from(CalmeraAllPackage.class).where("appinit", "=", Constants.PACKAGE_HAVE_APP));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Only a null result starts a network load. An empty list is shown as it is, until the
		// user pulls to refresh.
		if (packageList!=null) {
			mListAdapter = new ListenAdapter(getActivity(), packageList);
			myListView.setAdapter(mListAdapter); 
			myListView.setOnItemClickListener(new myOnItemClickListener());
		}else {
			initiateRefresh();
		}
       
        DbUtils db = DbUtils.create(getActivity());
        try {
			// A second query over all types; a null result here starts another network load.
			allPackages = db.findAll(Selector.from(CalmeraAllPackage.class));
			if (allPackages == null) {
				initiateRefresh();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initiateRefresh();
			}
		});
    }
    
    /**
     * A pull gesture shows the refresh spinner by itself. Loads started from onViewCreated run
     * without one, and onRefreshComplete then just clears the refreshing state.
     */
    private void initiateRefresh() {
        initList();
    }
    /**
     * The request is asynchronous, so the value returned is packageList as it stands when called.
     * The refreshed list is written to the field later, in onSuccess.
     */
    private List<CalmeraAllPackage> initList() {
    	RequestParams params = new RequestParams();
    	params.addBodyParameter("userid", userid);
    	params.addBodyParameter("ticket", ticket);
		HttpUtils http = new HttpUtils();
		String  requestUrl=Constants.CALMERA_URL+Constants.JS_STRAT+Constants.JS_GET_PACKAGELIST;
		http.send(HttpRequest.HttpMethod.POST,requestUrl,params,new RequestCallBack<String>(){
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The user may have left the screen before the answer came.
				if (getActivity() == null) {
					return;
				}
				System.out.println(responseInfo.contentType);
				System.out.println(responseInfo.result);
				System.out.println(responseInfo.result.toString());
				try {
					String res =responseInfo.result.toString();
					// Text before the first "{" is cut off before parsing; a body without one
					// is parsed whole and fails as JSON.
					res = res.substring(Math.max(res.indexOf("{"), 0));	
					DbUtils dbUtils = DbUtils.create(getActivity());					
					JSONObject userJsonObject = new JSONObject(res);
					// A reply without a "Package" array throws JSONException, and the catch below
					// stops the spinner.
					JSONArray resultArray = userJsonObject.getJSONArray("Package");
					for(int i = 0;i< resultArray.length();i++){
						CalmeraAllPackage myPackage = new CalmeraAllPackage();
						JSONObject packageJsonObject = resultArray.getJSONObject(i);
						myPackage.setPackageid(packageJsonObject.getString("packageid"));
						myPackage.setPackagename(packageJsonObject.getString("packagename"));
						myPackage.setPrice(packageJsonObject.getString("price"));
						myPackage.setDescription(packageJsonObject.getString("description"));
						// getInt and getString throw on a missing key. That aborts the loop, and
						// packages already saved in earlier iterations stay in the database.
						myPackage.setFinish(packageJsonObject.getInt("finish"));
						myPackage.setAppinit(packageJsonObject.getInt("appinit"));
						myPackage.setPackageicon(packageJsonObject.getString("packageicon"));
						// Upsert by packageid: an existing row is deleted and the new one saved,
						// so each packageid is stored once. Packages missing from the reply are
						// left in the database.
						CalmeraAllPackage packageEnttiy = dbUtils.findFirst(Selector.from(CalmeraAllPackage.class).where("packageid", "=", packageJsonObject.getString("packageid")));
						if(packageEnttiy == null){
							dbUtils.saveBindingId(myPackage);
						}else {
							dbUtils.delete(packageEnttiy);
							dbUtils.saveBindingId(myPackage);
						}						
					}
					// Here PACKAGE_APP selects PACKAGE_HAVE_APP rows, and every other type selects
					// PACKAGE_DONT_HAVE_APP rows.
					if (typestring.equals(Constants.PACKAGE_APP)) {						
						packageList=dbUtils.findAll(Selector.from(CalmeraAllPackage.class).where("appinit", "=", Constants.PACKAGE_HAVE_APP));
					}else{						
						packageList= dbUtils.findAll(Selector.from(CalmeraAllPackage.class).where("appinit", "=", Constants.PACKAGE_DONT_HAVE_APP));
					}
			        // The adapter is rebuilt with the new list. The refresh indicator is stopped
			        // here, and also after a failed request or a parse error.
			        if (packageList!=null) {
						mListAdapter = new ListenAdapter(getActivity(), packageList);
						myListView.setAdapter(mListAdapter); 
						myListView.setOnItemClickListener(new myOnItemClickListener());
						onRefreshComplete();
					}
				} catch (JSONException e) {
					onRefreshComplete();
					e.printStackTrace();
				} catch (DbException e) {
					onRefreshComplete();
					e.printStackTrace();
				}
             
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (getActivity() != null) {
					onRefreshComplete();
					Toast.makeText(getActivity(), "请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// This is usually the old list, because the callback has not run yet.
		return packageList;


    }
    private void onRefreshComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

	/**
	 * The URI list is static, so it is shared by every adapter instance in the process. Each image
	 * fades in over 500 ms only the first time its URI finishes loading, and the list grows by one
	 * entry per distinct URI.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A linear search over the synchronized list; the check and the add are separate
				// calls.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
    public class ListenAdapter extends BaseAdapter{
    	/**
    	 * This default is replaced by the constructor argument.
    	 */
    	private Context mContext = getActivity();
    	private LayoutInflater inflate;
    	private List<CalmeraAllPackage> myPackageList;
    	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    	public  ListenAdapter(Context context,List<CalmeraAllPackage> packages) {
    		super();
    		
    		mContext = context;
    		inflate = LayoutInflater.from(context);
    		this.myPackageList = packages;
    	}


		@Override
		public int getCount() {
			return myPackageList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the package; callers get package data from
			// packageList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if(view == null){
				view = inflate.inflate(R.layout.package_list_item, parent,false);
				holder = new ViewHolder();
				
				holder.text1 = (TextView)view.findViewById(R.id.tv_package_title);
				holder.text2 = (TextView)view.findViewById(R.id.tv_total_time);				
				holder.image = (ImageView)view.findViewById(R.id.iv_package_photo);
				view.setTag(holder);		
			}else{
				holder = (ViewHolder)view.getTag();
			}
			holder.text1.setText(myPackageList.get(position).getPackagename().toString());
			holder.text2.setText("价格: "+myPackageList.get(position).getPrice() + "元");
	    	// Icon paths are relative to the server base: an icon value "img/a.png" gives
	    	// CALMERA_URL + "/img/a.png".
	    	String url = Constants.CALMERA_URL+"/"+myPackageList.get(position).getPackageicon();
    		imageLoader.displayImage(url, holder.image, options, animateFirstListener);	
			return view;
		}
    }
  //创建viewHolder内部类，缓存列表项的控件
    public class ViewHolder{
    	TextView text1;	//课程包名称
    	TextView  text2;
    	TextView  text3;
    	ImageView image;
    }
    public class myOnItemClickListener implements AdapterView.OnItemClickListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Looks up the tapped row in the fragment's current packageList, which is the list the
		// adapter was built from.
		CalmeraAllPackage mypPackage = packageList.get(position);
		packageidString = mypPackage.getPackageid();
    	String des = mypPackage.getDescription();
    	String cos = mypPackage.getPrice();
    	String name = mypPackage.getPackagename();
    	String url = mypPackage.getPackageicon();
    	// apptype is passed as an int extra; the other package fields are passed as strings.
    	int apptype = mypPackage.getAppinit();
    	Intent intent = new Intent(getActivity(),Dis2Activity.class);
    	intent.putExtra("id", packageidString);
    	intent.putExtra("des", des);
    	intent.putExtra("cos", cos);
    	intent.putExtra("name", name);
    	intent.putExtra("url", url);
    	intent.putExtra("apptype", apptype);
    	startActivity(intent);
		}
	}
}
