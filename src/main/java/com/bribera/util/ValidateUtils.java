/*
 * Gathers static helpers for a word-learning app: input checks, network and external-storage
 * checks, file reading, writing, deleting and zip extraction, word audio playback, and moving
 * dictionary and study-sync data in and out of the xUtils DbUtils database. The sync builders each
 * wrap a JSON payload with userid, ticket, flag_up and the lasttime that getLastSycTime reads, and
 * return an Intent for a sync service; the caller must start that service. The updateXFromServer
 * methods write the server's replies back into the local tables, and updateLastTimeFromServer
 * stores the server's "Time", which later payloads send as lasttime. playUrl and newPlayer share
 * the static mediaPlayer, so starting a new sound releases the previous player. Many methods print
 * or toast their errors and carry on rather than throw.
 */
package com.bribera.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bribera.domain.CalmeraClassManager;
import com.bribera.domain.CalmeraLastSynchronismTime;
import com.bribera.domain.CalmeraLearnTime;
import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordManager;
import com.calmera.service.DownloadStudyRecordService;
import com.calmera.service.SycStudyRecordService;
import com.calmera.service.SycWordBookRecordService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateUtils {

	/**
	 * The pattern must match the whole string: 13, 15 or 18, then one more digit, then exactly 8
	 * digits, which makes 11 digits in all. For example, "13812345678" matches and the 10-digit
	 * "1381234567" does not. In the 15 branch, the class [^4,\D] admits any digit except 4, so
	 * "154..." is rejected. A null argument throws from matcher, because there is no null check
	 * here.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static boolean isEmail(String email) {
		if (null == email || "".equals(email))
			return false;
		Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Returns true only when there is a context, the system reports an active network, and that
	 * network says it is available. A null context or no active network gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	/**
	 * Holds for both files and directories. The path is used as given, not joined to the storage
	 * root.
	 */
	public static boolean isExist(String strFile) {
		File file = new File(strFile);
		return file.exists();
	}

	/**
	 * The boolean result of delete is dropped, so a missing path or a failed delete is silent.
	 */
	public static void fileDelete(String strFile) {
		File file = new File(strFile);
		file.delete();
	}

	/**
	 * Returns either the file's contents or one of three status strings, and a caller can tell
	 * them apart only by comparing text. The strings are "No File error " when the file was
	 * missing, the exception text on a read failure, and "SD Card error" when storage is not
	 * mounted. filename is used as a full path, not joined to the storage root. Lines are joined
	 * with no separator, so a file holding "a\nb" returns "ab".
	 */
	public static String readFromFile(Context context, String filename) {

		String data = null;
		String state = Environment.getExternalStorageState();  
	    if(Environment.MEDIA_MOUNTED.equals(state)){
		File targetFile = new File(filename);
		try {
			if (targetFile.exists()) {
				InputStream in = new BufferedInputStream(new FileInputStream(targetFile));
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				// Starting from "" means an empty existing file returns "" rather than null.
				data = "";
				String line;
				while ((line = br.readLine()) != null) {
					data += line;
				}
				br.close();
				in.close();
			} else {
				// The missing file is created empty, so the next call on the same path reads it
				// and returns "".
				targetFile.createNewFile();
				data = "No File error ";
			}
		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			data = e.toString();
		}
	    }
	    else {
	    	Toast.makeText(context, "未发现SD卡！", Toast.LENGTH_LONG).show();
	    	data = "SD Card error";
	    }

		return data;
	}
	/**
	 * Only the MEDIA_MOUNTED state counts, so a read-only mount returns false.
	 */
	public static boolean hasSD ( )
    {
        boolean sdCardExist = Environment.getExternalStorageState().equals (android.os.Environment.MEDIA_MOUNTED);
        return sdCardExist;
    }
    /**
     * playUrl builds its cache and relative paths on this root.
     */
    public static File getSDPath (  )
    {
        return   Environment. getExternalStorageDirectory ();
    }
	/**
	 * Writes to <storage>/calmera/<type><filenam>. The first write creates the file. Later writes
	 * append "\n" plus the text, so entries are newline-separated with no trailing newline. Errors
	 * are shown as a toast, not thrown.
	 */
	public static void SavedToText(Context context,String stringToWrite, String filenam,String type) {
	
			
			String state = Environment.getExternalStorageState();
			   
			   
			   // When storage is not mounted, the method shows a toast and writes nothing.
			   if(Environment.MEDIA_MOUNTED.equals(state)){

					// The folders are made one level at a time; calmera must exist before
					// calmera/<type> can be created.
					String foldername = Environment.getExternalStorageDirectory().getPath() + "/calmera";
					File folder = new File(foldername);
					if (folder == null || !folder.exists()) {
						folder.mkdir();
					}

					foldername = Environment.getExternalStorageDirectory().getPath() + "/calmera/"+type;

					folder = new File(foldername);
					if (folder == null || !folder.exists()) {
						folder.mkdir();
					}

					// No separator is added here, so filenam must start with "/". For example,
					// type "4" and filenam "/a.txt" give ".../calmera/4/a.txt".
					File targetFile = new File(foldername + filenam);
					try {
						OutputStreamWriter osw;
						// On the first write the text goes in with no leading newline. Only the
						// append branch below adds "\n" before each new entry.
						if (!targetFile.exists()) {
							targetFile.createNewFile();
							osw = new OutputStreamWriter(
									new FileOutputStream(targetFile), "utf-8");
							osw.write(stringToWrite);
							osw.close();
						} else {
							// The true flag opens the file in append mode. Without it, each call
							// would replace the file's contents.
							osw = new OutputStreamWriter(new FileOutputStream(
									targetFile, true), "utf-8");
							osw.write("\n" + stringToWrite);
							osw.flush();
							osw.close();
						}
					} catch (Exception e) {
						Toast.makeText(context, e.toString(), Toast.LENGTH_LONG)
								.show();
					}
			   }  
			   else {
			    Toast.makeText(context, "未发现SD卡！", Toast.LENGTH_LONG).show();
			}
		
	}

	
	
	/**
	 * Extracts every entry of the zip under destDir and keeps each entry's relative path. Entries
	 * are handled in stream order, and a rejected entry stops the run with an IOException after
	 * the earlier entries have already been written.
	 */
	public static void unzipFiles3(File file, String destDir) throws FileNotFoundException, IOException {
 
    	File srcZipFile=file;
 
        // A trailing "/" is added so that destDir + entry name forms a path. For example, "out"
        // and "a.txt" give "out/a.txt" rather than "outa.txt".
        if(!destDir.endsWith("/")){ 
            destDir+="/"; 
        } 
        Log.v("prefixion", destDir);
        // The canonical root is computed once, and every entry's resolved path is checked against
        // it.
        String destRootPath=new File(destDir).getCanonicalPath(); 
        ZipInputStream  zipInput= new ZipInputStream(new FileInputStream(srcZipFile)); 
 
        ZipEntry currentZipEntry;        
        while ((currentZipEntry=zipInput.getNextEntry())!=null) { 
            String fileName=currentZipEntry.getName(); 
            Log.v("filename", fileName);
 
            File tempFile=new File(destDir+fileName); 
            // Each entry must resolve to the root itself or to a path under root plus the
            // separator. With root "/sd/x", the entry "../y.txt" resolves to "/sd/y.txt" and is
            // rejected. The separator in the check stops a sibling such as "/sd/x2/f" from passing
            // as a prefix match on "/sd/x". The stream is closed before throwing.
            String tempPath=tempFile.getCanonicalPath(); 
            if(!tempPath.equals(destRootPath) && !tempPath.startsWith(destRootPath+File.separator)){ 
                zipInput.close(); 
                throw new IOException("Zip entry is outside of the target directory: "+fileName); 
            } 
            // mkdir creates only one level, so a deeper parent must already exist from an earlier
            // entry.
            if(!tempFile.getParentFile().exists()){ 
                tempFile.getParentFile().mkdir(); 
            } 
 
            // A directory entry only makes its folder; no data is read for it.
            if(currentZipEntry.isDirectory()){ 
                if(!tempFile.exists()){ 
                    tempFile.mkdir(); 
                } 
                continue; 
            } 
 
            if(tempFile!=null||(!tempFile.exists())) 
                tempFile.createNewFile(); 
 
            // FileOutputStream truncates an existing file, so extracting again overwrites earlier
            // output.
            FileOutputStream tempOutputStream=new FileOutputStream(tempFile); 
            byte[] buffer=new byte[10*1024]; 
            int hasRead=0; 
            // read on ZipInputStream returns only the current entry's bytes and returns -1 at the
            // entry's end. Because of that, the loop copies exactly one entry before getNextEntry
            // moves on.
            while((hasRead=zipInput.read(buffer))>0){ 
                tempOutputStream.write(buffer, 0, hasRead); 
            } 
 
            tempOutputStream.flush(); 
            tempOutputStream.close(); 
        } 
 
        zipInput.close();

    }

    
	 /**
	  * filePath and fileName are joined with no separator, so filePath should end with "/". For
	  * example, "/sd/app/" and "a.mp3" give "/sd/app/a.mp3". Only the directory is made; the file
	  * itself is not created on disk.
	  */
	 public static File getFilePath(String filePath,String fileName ) { 

		 File file = null; 

		 makeRootDirectory(filePath); 

		 try { 
			 file = new File(filePath+fileName); 
			 
		 } catch (Exception e) { 

			 e.printStackTrace(); 
		 }

		 return file; 
	 } 


	 /**
	  * Creates at most one directory level. Any exception is swallowed, so a failure leaves no
	  * trace beyond the directory still missing.
	  */
	 public static void makeRootDirectory(String filePath) { 
		 File file = null; 
		 try { 
			 file = new File(filePath); 
			 if (!file.exists()) { 
				 file.mkdir(); 
			 } 
		 } catch (Exception e) { 

		 }

	 } 
	 
    /**
     * Asks the connectivity service for the Wi-Fi network's info and returns its connected flag.
     * Other network types are not considered.
     */
    public static boolean isWifiConnected(Context context) {  
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo wifiNetworkInfo = connectivityManager  
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        return wifiNetworkInfo.isConnected(); 

	
    }

	/**
	 * Builds the list of installed package names; the 0 flag requests no extra package details. It
	 * then checks for an exact, case-sensitive match of packageName.
	 */
	public static boolean isAvilible(Context context, String packageName) {	  	 
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null){	 
            for(int i = 0; i < pinfo.size(); i++){    	 
                String pn = pinfo.get(i).packageName;	
                pName.add(pn);	 
            }	 
        }	 

        return pName.contains(packageName);
    }
	
	/**
	 * Deletes a directory tree depth-first and returns true only if everything, including the
	 * directory itself, was removed. A missing path or a non-directory returns false at once. For
	 * example, dir holding a.txt and sub/b.txt deletes a.txt, recurses to delete b.txt and then
	 * sub, and finally deletes dir. The order follows listFiles, which is not sorted.
	 */
	public static boolean deleteDirectory(String filePath) {   
	    boolean flag = false;   
	    if (!filePath.endsWith(File.separator)) {   
	        filePath = filePath + File.separator;   
	    }   
	    File dirFile = new File(filePath);   
	    if (!dirFile.exists() || !dirFile.isDirectory()) {   
	        return false;   
	    }   
	    flag = true;   
	    File[] files = dirFile.listFiles();   
	    for (int i = 0; i < files.length; i++) {   
	        if (files[i].isFile()) {   
	            flag = deleteFile(files[i].getAbsolutePath());   
	            // The first failure stops the loop, so entries listed after it stay in place and
	            // the directory itself is not deleted.
	            if (!flag) break;   
	        } else {   
	            flag = deleteDirectory(files[i].getAbsolutePath());   
	            if (!flag) break;   
	        }   
	    }   
	    if (!flag) return false;   
	    // This runs only after every child is gone, because File.delete cannot remove a non-empty
	    // directory.
	    return dirFile.delete();   
	} 

	/**
	 * Deletes only regular files. Directories and missing paths return false without any change.
	 */
	public static boolean deleteFile(String filePath) {   
	    File file = new File(filePath);   
	    if (file.isFile() && file.exists()) {   
	        return file.delete();   
	    }   
	    return false;   
	} 
	
	/** The player that playUrl started last; the word screens stop it from their speaker buttons. */
	public static MediaPlayer mediaPlayer;

	/** Releases the player that playUrl started last, so that one native player is held at a time. */
	private static MediaPlayer newPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		return mediaPlayer = new MediaPlayer();
	}

     /**
      * Plays a word's audio. A value starting with "http" is cached at
      * <storage>/calmera/4/http/res/<en>.mp3. A value starting with "/st" is used as an absolute
      * path. Anything else is appended to the storage root.
      */
     public static void playUrl(final String videoUrl,final String en ,final Context contex,String userid){  


		   // Without mounted storage, a short toast is shown and nothing plays or downloads.
		   if (ValidateUtils.hasSD()) {	   
			
			    String path  = ValidateUtils.getSDPath().getAbsolutePath();

	            final String s;


				if(videoUrl != null && videoUrl.length() >3 && videoUrl.substring(0, 4).equals("http")){
					// remote audio is cached on the SD card under the word's name
					String videoUrl2 = "http/res/"+en+".mp3";
					path = path + "/calmera/4/"+ videoUrl2;
					s=path;
				}else{
					if(videoUrl != null && videoUrl.length() >3 && videoUrl.substring(0, 3).equals("/st")){
						path = videoUrl;
						s= videoUrl;
					}else{
						
						// In this branch path is root + videoUrl, while s keeps the bare videoUrl.
						// s is read only in the download callback.
						path =path + videoUrl;
						s= videoUrl;
					}
				}
				
	        	 

				
				// The existence test is on path, which is also the download target, so a cached
				// file is played directly and never fetched again.
				if(!isExist(path)){
							HttpUtils http = new HttpUtils();  
										http.download(videoUrl,path,true,true,new RequestCallBack<File>(){  
										            @Override  
										            public void onStart() {  
										            }  
										  
										            @Override  
										            public void onLoading(long total, long current, boolean isUploading) {  
										            }  
										  
										            @Override  
										            public void onSuccess(ResponseInfo<File> responseInfo) {  

														// Runs after the download completes and plays s. It
														// then stores s as the matching word's localvoice,
														// so words later read by wordname carry that path. A
														// failure to play skips the database update, because
														// both steps share one try block.
														try { 
															
															
															
																// The local variable hides the static field, but
																// newPlayer also assigns the static, so the stop
																// buttons still reach this player.
																MediaPlayer mediaPlayer=newPlayer(); 
																mediaPlayer.reset(); 
																mediaPlayer.setDataSource(s); 
																// prepare is synchronous and blocks the calling
																// thread until the file is ready.
																mediaPlayer.prepare(); 
																mediaPlayer.start(); 
															
																 DbUtils db = DbUtils.create(contex);
																CalmeraWord myword = null;
																try {
																	// Only the first word row with this wordname is
																	// updated.
																	myword = db.findFirst(Selector.from(CalmeraWord.class).where("wordname", "=", en));
																	if(myword != null){																
																		myword.setLocalvoice(s);
																		db.update(myword);
															
																	}
																} catch (DbException e) {
																	e.printStackTrace();
																}
																
															
														 } catch (IllegalArgumentException e) 
														 {  
														 	e.printStackTrace();  
														 } catch (IllegalStateException e) {  
														 	e.printStackTrace(); 
														 } catch (IOException e) {  
														 	e.printStackTrace();} 
										            }  
										  
										            @Override  
										            public void onFailure(HttpException error, String msg) {  
										                error.printStackTrace();  
										            }  
										        });  
					
				}else{
					MediaPlayer mediaPlayer;
					try {
						// A file already at path is played straight from disk through the shared
						// player.
						mediaPlayer = newPlayer();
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
		   }
		   else {
		    	Toast.makeText(contex, "未找到sd卡", Toast.LENGTH_SHORT).show();
		       }	
	
	}
		
	/**
	 * Reads the first CalmeraUserInfo row and treats it as the current user. It returns "" when
	 * there is no row or the query fails, so callers get an empty id rather than null.
	 */
	public static String getUserid(Context context){
		DbUtils dbUtils = DbUtils.create(context);
		CalmeraUserInfo userInfo = null;
		try {
			userInfo = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return userInfo != null ? userInfo.getUserid() : "";
	}
	
	/**
	 * Works like getUserid but returns the first row's ticket, or "" when there is no row or the
	 * query fails.
	 */
	public static String getTicket(Context context){
		DbUtils dbUtils = DbUtils.create(context);
		CalmeraUserInfo userInfo = null;
		try {
			userInfo = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return userInfo != null ? userInfo.getTicket() : "";
	}
	
	/**
	 * Works like getUserid but returns the first row's phone, or "" when there is no row or the
	 * query fails.
	 */
	public static String getPhone(Context context){
		DbUtils dbUtils = DbUtils.create(context);
		CalmeraUserInfo userInfo = null;
		try {
			userInfo = dbUtils.findFirst(Selector.from(CalmeraUserInfo.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return userInfo != null ? userInfo.getPhone() : "";
	}

/**
 * Writes the file's bytes to an AudioTrack without decoding them. Every byte is played as 16-bit
 * stereo PCM at 44100 Hz. A null path returns at once without creating a track.
 */
public static void PlayAudioFileViaAudioTrack(String filePath)throws IOException
{ 

	if (filePath == null) 
	{ 
		return; 
	} 

	// The smallest buffer the device accepts for this rate and format becomes the track's buffer.
	// In MODE_STREAM, write then blocks until there is room, which paces the copy loop to playback
	// speed.
	int intSize = android.media.AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT); 

	AudioTrack  at = new AudioTrack(android.media.AudioManager.STREAM_MUSIC,
				44100,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				intSize, 
				AudioTrack.MODE_STREAM); 

	if(at!=null) 
	{ 

		at.play(); 
		 // Reads in 512 KiB chunks. Each chunk is queued with write before the next read.
		 int count = 512 * 1024;
		int size = 0;
	     File file = new File(filePath);
		byte[] byteData = new byte[count]; 
		FileInputStream in = null; 
		try 
		{ 
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) 
		{ 

			e.printStackTrace(); 
			// nothing to stream: the track is let go and the caller hears of the missing file
			at.release();
			throw e;
		} 
		int bytesread = 0, ret = 0; 
		size = (int) file.length(); 
		// The loop stops after file.length() bytes or at end of file, whichever comes first.
		while (bytesread < size) { 
			ret = in.read(byteData, 0, count); 
			if (ret == -1) 
			{
				break; 
			} 
			bytesread += ret; 
			at.write(byteData, 0, ret); 
		} 
		in.close(); 

		// In stream mode, stop lets the data already written finish playing. release then frees
		// the native track.
		at.stop(); 
		at.release(); 
	}else 
	{ 
		Log.d("TCAudio", "audio track is not initialised " ); 
	} 
} 


/**
 * Returns the lasttime of the first sync row for userid. It returns "" when there is no row or the
 * query fails, so a first sync sends an empty lasttime.
 */
public static String getLastSycTime(Context context,String userid){
	String lasttime = "";
	DbUtils db =   DbUtils.create(context);	
	try {
		CalmeraLastSynchronismTime lastSynchronismTime = db.findFirst(Selector.from(CalmeraLastSynchronismTime.class).where("userid", "=", userid));
		if(lastSynchronismTime != null){
			lasttime = lastSynchronismTime.getLasttime();
		}
	} catch (DbException e) {
		e.printStackTrace();
	}
	return lasttime;
}
	
/**
 * Builds an CalmeraWord from a dictionary lookup result and replaces any stored word with the same
 * name. It also adds a zero-count CalmeraWordManager row for the current user if none exists. A
 * missing "exchange", "symbols" or inner key throws.
 */
public static CalmeraWord analysWord(JSONObject result, Context contex, String serchString)  throws Exception{
	
	JSONObject exobject;
	    // getJSONObject throws JSONException when "exchange" is absent, and so does get for any
	    // missing word_* key below.
	    exobject = result.getJSONObject("exchange");
	    String pllist = "";
	    String thirdlist = "";
	    String pastlist = "";
	    String donelist = "";
	    String inglist = "";
	    String erlist = "";
	    String estlist = "";
	    StringBuilder builder = new StringBuilder("");

	    // A form counts as absent when its value prints as ""; otherwise it must be a JSON array.
	    // Array elements are cast to String, so a non-string element throws ClassCastException.
	    if(!exobject.get("word_pl").toString().equals("")){		
			JSONArray plarray = exobject.getJSONArray("word_pl");		
			 for (int i = 0; i < plarray.length(); i++) {
				String plostring =  (String) plarray.get(i);	
			     if (plostring !=null ) {	
			    	builder.append(plostring);
			    	// The list field joins the forms with commas, while builder appends them with
			    	// no separator. For example, ["a","b"] gives pllist "a,b" and builder "ab  ".
			    	// Only the plural forms get no label in builder.
			    	pllist += (i > 0 ? "," : "") + plostring;
			    	           
				}
			}
			 builder.append("  ");

		}
		if(!exobject.get("word_third").toString().equals("")){		
			JSONArray thirdarray = exobject.getJSONArray("word_third");
			builder.append("第三人称单数：");
			 for (int i = 0; i < thirdarray.length(); i++) {
				 String thirdstring =  (String) thirdarray.get(i);	
			     if (thirdstring !=null ) {	
			    	 builder.append(thirdstring);
			    	 thirdlist += (i > 0 ? "," : "") + thirdstring;
				}
			}
			builder.append("  ");			
		}
		if(!exobject.get("word_past").toString().equals("")){		
			JSONArray pastarray = exobject.getJSONArray("word_past");
			builder.append("过去式：");
			 for (int i = 0; i < pastarray.length(); i++) {
				String paststring =  (String) pastarray.get(i);	
			     if (paststring !=null ) {	
			    	 builder.append(paststring);
			    	 pastlist += (i > 0 ? "," : "") + paststring;
			    
				}
			}
			 builder.append("  ");
		}
		if(!exobject.get("word_done").toString().equals("")){		
			JSONArray donearray = exobject.getJSONArray("word_done");
			builder.append("完成式：");
			 for (int i = 0; i < donearray.length(); i++) {
				 String donestring =  (String) donearray.get(i);	
			     if (donestring !=null ) {	
			    	 builder.append(donestring);
			    	 donelist += (i > 0 ? "," : "") + donestring;
			    
				}
			}		
			 builder.append("  ");
		}
		if(!exobject.get("word_ing").toString().equals("")){		
			JSONArray ingarray = exobject.getJSONArray("word_ing");
			builder.append("现在进行式：");
			 for (int i = 0; i < ingarray.length(); i++) {
				 String ingstring =  (String) ingarray.get(i);	
			     if (ingstring !=null ) {	
			    	 builder.append(ingstring);
			    	 inglist += (i > 0 ? "," : "") + ingstring;
			    
				}
			}			
			 builder.append("  ");
		}
		if(!exobject.get("word_er").toString().equals("")){		
			JSONArray erarray = exobject.getJSONArray("word_er");
			builder.append("比较级：");
			 for (int i = 0; i < erarray.length(); i++) {
				 String erstring =  (String) erarray.get(i);	
			     if (erstring !=null ) {	
			    	 builder.append(erstring);
			    	 erlist += (i > 0 ? "," : "") + erstring;
			    
				}
			}
			 builder.append("  ");
		}
		if(!exobject.get("word_est").toString().equals("")){		
			JSONArray estarray = exobject.getJSONArray("word_est");
			builder.append("最高级：");
			 for (int i = 0; i < estarray.length(); i++) {
				 String eststring =  (String) estarray.get(i);	
			     if (eststring !=null ) {	
			    	 builder.append(eststring);
			    	 estlist += (i > 0 ? "," : "") + eststring;
			    
				}
			}
			 builder.append("  ");
		}
 
		CalmeraWord calmeraWord2 = new CalmeraWord();
		calmeraWord2.setWorddone(donelist);
		calmeraWord2.setWorder(erlist);
		calmeraWord2.setWordest(estlist);
		calmeraWord2.setWording(inglist);
		calmeraWord2.setWordpast(pastlist);
		calmeraWord2.setWordpl(pllist);
		calmeraWord2.setWordthird(thirdlist);
		 // Every symbol overwrites the phonetics, voice and meaning on the same object, so the
		 // last symbol's values remain. The save runs inside this loop, once per symbol. An empty
		 // symbols array saves nothing and returns a word with no wordname set.
		 JSONArray symbolsarray = result.getJSONArray("symbols");
		   
			 for (int i = 0; i < symbolsarray.length(); i++) {
				JSONObject symbolsarryobject =  (JSONObject) symbolsarray.get(i);
			     // getString throws when ph_en, ph_am or ph_en_mp3 is missing from a symbol.
			     String phen =  symbolsarryobject.getString("ph_en");
				String pham =  symbolsarryobject.getString("ph_am");
				String phenmp3 =  symbolsarryobject.getString("ph_en_mp3");
				calmeraWord2.setPhen(phen);
				calmeraWord2.setPham(pham);
				calmeraWord2.setVoice(phenmp3);
				// Each part contributes its label, then all of its means with no separator, then
				// ";  ". For example, part "n." with means ["apple tree","fruit"] gives "n.apple
				// treefruit;  ".
				StringBuilder exp = new StringBuilder("");
				JSONArray partslsarray =   symbolsarryobject.getJSONArray("parts");
				for (int j= 0 ; j < partslsarray.length(); j++) {
					JSONObject partsobject =  (JSONObject) partslsarray.get(j);
					String part = partsobject.getString("part");			
					exp.append(part);	
					JSONArray meansarray =  partsobject.getJSONArray("means");			
					for (int k= 0 ; k < meansarray.length(); k++) {
						String mean =  meansarray.getString(k);
						exp.append(mean);	
					}
					 exp.append(";  ");	
				}
				calmeraWord2.setMeaning(exp.toString());
				// The name stored is the caller's search string, not any name taken from the
				// result.
				calmeraWord2.setWordname(serchString);
				
				StringBuilder exchageBuilder = new StringBuilder();
				if(calmeraWord2.getWorddone() !=null && !calmeraWord2.getWorddone().equals("")){
					exchageBuilder.append("过去式："+calmeraWord2.getWorddone());
					
				}
				if(calmeraWord2.getWorder() !=null && !calmeraWord2.getWorder().equals("")){
					exchageBuilder.append(" 比较级："+calmeraWord2.getWorder());
					
				}
				if(calmeraWord2.getWordest() !=null && !calmeraWord2.getWordest().equals("")){
					exchageBuilder.append(" 最高级："+calmeraWord2.getWordest());
					
				}
				if(calmeraWord2.getWording() !=null && !calmeraWord2.getWording().equals("")){
					exchageBuilder.append(" 进行式："+calmeraWord2.getWording());
					
				}
				if(calmeraWord2.getWordpast() !=null && !calmeraWord2.getWordpast().equals("")){
					exchageBuilder.append(" 最高级："+calmeraWord2.getWordpast());
					
				}
				if(builder.toString().equals("")){
				builder.append("网络数据库完善中。。");
				}

				
				 DbUtils db = DbUtils.create(contex);
				CalmeraWord word2 = db.findFirst(Selector.from(CalmeraWord.class).where("wordname", "=", calmeraWord2.getWordname()));
				// The old row is deleted before the new one is saved, so only one row per wordname
				// remains. saveBindingId sets the generated id on calmeraWord2.
				if(word2 != null){
					db.delete(word2);
					db.saveBindingId(calmeraWord2);
				}else{
					db.saveBindingId(calmeraWord2);
				}
				
				 
				 
				 // The manager row is keyed by wordname and userid. An existing row keeps its
				 // counts and word-book flag unchanged.
				 String userid = ValidateUtils.getUserid(contex);
				 CalmeraWordManager wordManager = db.findFirst(Selector.from(CalmeraWordManager.class).where("wordname", "=", calmeraWord2.getWordname()).and("userid", "=", userid));
				 if(wordManager == null){
					CalmeraWordManager mywCalmeraWordManager = new CalmeraWordManager();
					mywCalmeraWordManager.setUserid(userid);
					mywCalmeraWordManager.setWordname(calmeraWord2.getWordname());
					mywCalmeraWordManager.setIsAddToNewWordsBood("0");
					mywCalmeraWordManager.setPromptTimes(0);
					mywCalmeraWordManager.setRightTimes(0);
					mywCalmeraWordManager.setWorongTimes(0);
					db.saveBindingId(mywCalmeraWordManager);	
				 }
						
				 
			 }
			 
			 // The returned object is the one that was saved, so it carries the id that
			 // saveBindingId set.
			 return calmeraWord2;
}
	
	/**
	 * Builds
	 * {"record":{"timerecord":[{starttime,endtime,type}]},"userid","ticket","lasttime","flag_up"}
	 * and puts it, as a string, under "record" in the bundle, with the time category. A
	 * JSONException is only printed, so the payload may be missing the fields after the failing
	 * put.
	 */
	public static Intent sycTime(Context contex,Long starttime,Long endtime,String type,String userid,String ticket,String flag_up){
		String lasttime =  getLastSycTime(contex,userid);

		JSONObject studyObject = new JSONObject();
		JSONObject SynObject = new JSONObject();
		JSONArray timeArray = new JSONArray();
		JSONObject timeObject = new JSONObject();
		try {
			timeObject.put("starttime", starttime);
			timeObject.put("endtime",  endtime);
			timeObject.put("type",type);
			timeArray.put(timeObject);
			SynObject.put("timerecord", timeArray);
			studyObject.put("record", SynObject);
			studyObject.put("userid",userid);
			studyObject.put("ticket", ticket); 
			studyObject.put("lasttime", lasttime); 
			studyObject.put("flag_up", flag_up); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		 Intent intent = new Intent(contex, SycStudyRecordService.class);
		 Bundle bundle = new Bundle();
		
		bundle.putString("category", Constants.STUDY_RECORD_CATORY_TIME);
		bundle.putString("record", studyObject.toString());
		intent.putExtras(bundle);
		return intent;
	}
	
	
	/**
	 * Sends one classrecord entry. Its status comes from state and its score is the literal "0".
	 * lasttime is read for userid at build time.
	 */
	public static Intent sycStudyRecord(Context contex,String bookid, String classid,String state,String userid,String ticket,String flag_up){

		JSONObject studyObject = new JSONObject();
		JSONObject SynObject = new JSONObject();
		JSONArray classrecordArray = new JSONArray();
		JSONObject classObject = new JSONObject();
		try {
			classObject.put("bookid", bookid);
			classObject.put("classid", classid);
			classObject.put("status", state);
			classObject.put("score", "0");
			classrecordArray.put(classObject);
			SynObject.put("classrecord", classrecordArray);
			studyObject.put("record", SynObject);
			studyObject.put("userid",userid);
			studyObject.put("ticket", ticket); 
			studyObject.put("lasttime", getLastSycTime(contex,userid)); 
			studyObject.put("flag_up", flag_up); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		 Intent intent = new Intent(contex, SycStudyRecordService.class);
		 Bundle bundle = new Bundle();
		
		bundle.putString("category", Constants.STUDY_RECORD_CATORY_RECORD);
		bundle.putString("record", studyObject.toString());
		intent.putExtras(bundle);
		
		return intent;
	}
	
	
	/**
	 * Reads userid and ticket from the database itself rather than taking them as parameters.
	 * "record" is an empty string, and the Intent targets DownloadStudyRecordService rather than
	 * the upload service.
	 */
	public static Intent getStudyRecord(Context contex,String flag_up){
		JSONObject studyObject = new JSONObject();
		String userid  = ValidateUtils.getUserid(contex);
		try {
			studyObject.put("record", "");
			studyObject.put("userid",userid);
			studyObject.put("ticket", ValidateUtils.getTicket(contex)); 
			studyObject.put("lasttime", getLastSycTime(contex,userid)); 
			studyObject.put("flag_up", flag_up); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Intent intent = new Intent(contex, DownloadStudyRecordService.class);
		Bundle bundle = new Bundle();
		bundle.putString("category", Constants.STUDY_RECORD_CATORY_RECORD);
		bundle.putString("record", studyObject.toString());
		intent.putExtras(bundle);
		return intent;
		
		
	}
	
	
	/**
	 * Turns the three counts into strings with "" + int, so 3 becomes "3". These are the same
	 * strings updateWordRecordFromServer later parses back with Integer.parseInt.
	 */
	public static Intent sycWordRecord(Context contex,CalmeraWordManager wordManager,String userid,String ticket,String flag_up ){
		JSONObject studyObject = new JSONObject();
		JSONObject SynObject = new JSONObject();
		JSONArray wordrecordArray = new JSONArray();
		JSONObject wordObject = new JSONObject();
		
		try {
			wordObject.put("wordname", wordManager.getWordname());
			wordObject.put("cright", "" +wordManager.getRightTimes());
			wordObject.put("cprompt", "" +wordManager.getPromptTimes());
			wordObject.put("cwrong", "" +wordManager.getWorongTimes());
			wordrecordArray.put(wordObject);
			SynObject.put("wordrecord", wordrecordArray);
			studyObject.put("record", SynObject);
			studyObject.put("userid",userid);
			studyObject.put("ticket", ticket); 
			studyObject.put("lasttime", getLastSycTime(contex,userid)); 
			studyObject.put("flag_up", flag_up); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		 Intent intent = new Intent(contex, SycStudyRecordService.class);
		 Bundle bundle = new Bundle();
		
		bundle.putString("category", Constants.STUDY_RECORD_CATORY_WORD);
		bundle.putString("record", studyObject.toString());
		intent.putExtras(bundle);
		
		return intent;
	}
	
	
	/**
	 * Unlike the other builders, this one puts the list at top level as "word", with no "record"
	 * wrapper. Each entry's stage is the manager's isAddToNewWordsBood value.
	 */
	public static Intent sycWordBookRecord(Context content,CalmeraWordManager wordManager,String userid,String ticket,String flag_up){
		JSONObject studyObject = new JSONObject();
		JSONArray wordrecordArray = new JSONArray();
		JSONObject wordObject = new JSONObject();

		try {
			wordObject.put("wordname", wordManager.getWordname());
			wordObject.put("stage", wordManager.getIsAddToNewWordsBood());
			wordrecordArray.put(wordObject);
			studyObject.put("word", wordrecordArray);
			studyObject.put("userid",userid);
			studyObject.put("ticket", ticket); 
			studyObject.put("lasttime",  getLastSycTime(content,userid)); 
			studyObject.put("flag_up", flag_up); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Intent intent = new Intent(content, SycWordBookRecordService.class);
		Bundle bundle = new Bundle();
		bundle.putString("category", Constants.STUDY_RECORD_CATORY_WORDBOOK);
		bundle.putString("record", studyObject.toString());
		intent.putExtras(bundle);
		return intent;
	}
	/**
	 * Builds the same top-level shape and sends the same category as the overload above, but with
	 * "word" set to an empty string instead of an array.
	 */
	public static Intent sycWordBookRecord(Context content,String userid,String ticket,String flag_up){
		JSONObject studyObject = new JSONObject();
		try {
			studyObject.put("word", "");
			studyObject.put("userid",userid);
			studyObject.put("ticket", ticket); 
			studyObject.put("lasttime", getLastSycTime(content,userid)); 
			studyObject.put("flag_up", flag_up); 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Intent intent = new Intent(content, SycWordBookRecordService.class);
		Bundle bundle = new Bundle();
		bundle.putString("category", Constants.STUDY_RECORD_CATORY_WORDBOOK);
		bundle.putString("record", studyObject.toString());
		intent.putExtras(bundle);
		return intent;
		
		
	}
	/**
	 * Runs raw SQL and maps each row to a CalmeraWord. The query must select every listed column
	 * by name, because a missing column gives index -1 and getString fails. A DbException leaves
	 * the cursor null and returns an empty list.
	 */
	public static List<CalmeraWord> getWordListBySql(DbUtils db,String sql){
		Cursor cur = null;
		List<CalmeraWord> wordlist = new ArrayList<CalmeraWord>();
		try {
			cur = db.execQuery(sql);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		if(cur != null){																
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			cur.moveToFirst();		
			while(!cur.isAfterLast())		
			{
				String classid =  cur.getString(cur.getColumnIndex("classid"));
				String wordname =   cur.getString(cur.getColumnIndex("wordname"));							
				String wordpl   =  cur.getString(cur.getColumnIndex("wordpl"));				
				String wordpast  =  cur.getString(cur.getColumnIndex("wordpast"));		
				String worddone = cur.getString(cur.getColumnIndex("worddone"));
				String wording =   cur.getString(cur.getColumnIndex("wording"));							
				String wordthird   =  cur.getString(cur.getColumnIndex("wordthird"));		
				String worder = cur.getString(cur.getColumnIndex("worder"));
				String wordest   =  cur.getString(cur.getColumnIndex("wordest"));				
				String sentence  =  cur.getString(cur.getColumnIndex("sentence"));		
				String voice   =  cur.getString(cur.getColumnIndex("voice"));
				String localvoice = cur.getString(cur.getColumnIndex("localvoice"));	
				String pham   =  cur.getString(cur.getColumnIndex("pham"));
				String phen = cur.getString(cur.getColumnIndex("phen"));	
				String meaning   =  cur.getString(cur.getColumnIndex("meaning"));	
				// Only these fifteen columns are copied; any other field keeps what CalmeraWord's
				// constructor sets.
				CalmeraWord myWord = new CalmeraWord();
				myWord.setClassid(classid);
				myWord.setWordname(wordname);			
				myWord.setWordpl(wordpl);				
				myWord.setWordpast(wordpast);		
				myWord.setWorddone(worddone);
				myWord.setWording(wording);			
				myWord.setWordthird(wordthird);		
				myWord.setWorder(worder);
				myWord.setWordest(wordest);				
				myWord.setSentence(sentence);		
				myWord.setVoice(voice);
				myWord.setLocalvoice(localvoice);	
				myWord.setPham(pham);
				myWord.setPhen(phen);
				myWord.setMeaning(meaning);
				wordlist.add(myWord);
				cur.moveToNext();	
			}
			cur.close();
			return wordlist;
		}
		return wordlist;
	}

	
	/**
	 * getString throws when "Time" is absent, and an empty value changes nothing. Otherwise, the
	 * first row for userid is deleted and a new row is saved with the new time. getLastSycTime
	 * then returns that time for later payloads.
	 */
	public static void updateLastTimeFromServer(JSONObject result,String userid,Context contex) throws JSONException{
		String time = result.getString("Time");
		if(time != null && !time.equals("")){
			
			DbUtils db =   DbUtils.create(contex);	
			CalmeraLastSynchronismTime lastSynchronismTime;
			try {
				lastSynchronismTime = db.findFirst(Selector.from(CalmeraLastSynchronismTime.class).where("userid", "=", userid));
				if(lastSynchronismTime != null){
					lastSynchronismTime.setLasttime(time);
					db.delete(lastSynchronismTime);
					CalmeraLastSynchronismTime lastSynchronismTime2 = new CalmeraLastSynchronismTime();
					lastSynchronismTime2.setLasttime(time);
					lastSynchronismTime2.setUserid(userid);
					db.saveBindingId(lastSynchronismTime2);
				}else{
					CalmeraLastSynchronismTime lastSynchronismTime2 = new CalmeraLastSynchronismTime();
					lastSynchronismTime2.setLasttime(time);
					lastSynchronismTime2.setUserid(userid);
					db.saveBindingId(lastSynchronismTime2);
				}			
			} catch (DbException e) {
				e.printStackTrace();
			}
						
		}
	}
	
	
	/**
	 * Merges the server's class records into the local table. A parse failure of the array text
	 * throws JSONException, and a non-numeric status or score throws NumberFormatException from
	 * parseInt.
	 */
	public static void updateStudyRecordFromServer(String classrecordString,String userid,Context contex) throws JSONException{
		JSONArray classrecordArray = new JSONArray(classrecordString);
		if(classrecordArray != null){
			for(int i = 0; i< classrecordArray.length();i++){
				JSONObject classrcord = classrecordArray.getJSONObject(i);
				if(classrcord != null){
					String bookid =   classrcord.getString("bookid");
					String classid =  classrcord.getString("classid");
					String score =  classrcord.getString("score");
					String classstatus =  classrcord.getString("status");
					CalmeraClassManager classManager = null;
					DbUtils db =   DbUtils.create(contex);						
							try {
								classManager = db.findFirst(Selector.from(CalmeraClassManager.class).where("bookid", "=", bookid).and("classid","=",classid).and("userid","=",userid));
								// An existing row keyed by bookid, classid and userid only ever
								// moves up. For example, local state 1 and score "60" against
								// server status 2 and score "50" become state 2 and score "60".
								if(classManager != null){
									if(Integer.parseInt(classstatus)>classManager.getState()){
										classManager.setState(Integer.parseInt(classstatus));
									}
									if(Integer.parseInt(score)> Integer.parseInt(classManager.getScore()) ){
										classManager.setScore(score);
									}
									db.update(classManager);
								}else{
									// A class the device has never seen is stored as not
									// downloaded with progress 0, taking the server's score and
									// status.
									CalmeraClassManager classManager2 = new CalmeraClassManager();
									classManager2.setBookid(bookid);
									classManager2.setClassid(classid);
									classManager2.setDownloadstate(Constants.CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD);
									classManager2.setProgress(0);
									classManager2.setScore(score);
									classManager2.setState(Integer.parseInt(classstatus));
									classManager2.setUserid(userid);
									db.saveBindingId(classManager2);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
								
				}
				
			}
		}
	}
	
	/**
	 * Adds server learning-time entries that are not already stored. A duplicate is detected by
	 * startTime and type only, so a matching entry under another userid still counts as present.
	 */
	public static void updateTimeRecordFromServer(String timerecordString,String userid,Context contex) throws JSONException {
		JSONArray timerecordArray = new JSONArray(timerecordString);
		if(timerecordArray != null){
			for(int i = 0; i< timerecordArray.length();i++){
				JSONObject timeObject = timerecordArray.getJSONObject(i);
				String startime = timeObject.getString("starttime");
				String endtime = timeObject.getString("endtime");
				String type = timeObject.getString("type");

			   DbUtils db =   DbUtils.create(contex);		
			   	
			   	try {
			   		CalmeraLearnTime learntime = db.findFirst(Selector.from(CalmeraLearnTime.class).where("startTime", "=", startime).and("type","=",type));

				   	 if(learntime == null){
				   		 CalmeraLearnTime learnTime2 = new CalmeraLearnTime();
							
				   		 learnTime2.setUserid(userid);
				   		 learnTime2.setStartTime(Long.parseLong(startime));
				   		 learnTime2.setEndTime(Long.parseLong(endtime));
				   		 learnTime2.setType(type);
							SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
						   // server times are in seconds
						   Date date = new Date(Long.parseLong(endtime)*1000);
						   String datesteing = formatter.format(date);
						   System.out.println(formatter.format(date));
				
							learnTime2.setDate(datesteing);
							db.saveBindingId(learnTime2);
				   	 }
					} catch (DbException e) {
						e.printStackTrace();
					}
			}
		}
	}
	
/**
 * Unlike the class records, the server's right, prompt and wrong counts replace the local counts
 * outright. A word with no local manager row gets a new one with the word-book flag "0". An
 * existing row's flag is left unchanged.
 */
public static void updateWordRecordFromServer(String wordrecordString,String userid,Context contex) throws JSONException{
		JSONArray wordrecordArray = new JSONArray(wordrecordString);
		if(wordrecordArray != null){
			for(int i = 0; i< wordrecordArray.length();i++){
				JSONObject wordObject = wordrecordArray.getJSONObject(i);
				if(wordObject != null){
					String wordname =   wordObject.getString("wordname");
					String cright =  wordObject.getString("cright");
					String cprompt =  wordObject.getString("cprompt");
					String cwrong =  wordObject.getString("cwrong");
					CalmeraWordManager wordManager = null;
					DbUtils db =   DbUtils.create(contex);						
							try {
								wordManager = db.findFirst(Selector.from(CalmeraWordManager.class).where("wordname", "=", wordname).and("userid","=",userid));
								
								if(wordManager == null){
									CalmeraWordManager lwordManager2 = new CalmeraWordManager();
									lwordManager2.setUserid(userid);
									lwordManager2.setWordname(wordname);
									lwordManager2.setIsAddToNewWordsBood("0");
									lwordManager2.setRightTimes(Integer.parseInt(cright));
									lwordManager2.setPromptTimes(Integer.parseInt(cprompt));
									lwordManager2.setWorongTimes(Integer.parseInt(cwrong));									
									db.saveBindingId(lwordManager2);
								
								}else{
									
									wordManager.setRightTimes(Integer.parseInt(cright));
									wordManager.setPromptTimes(Integer.parseInt(cprompt));
									wordManager.setWorongTimes(Integer.parseInt(cwrong));									
									db.update(wordManager);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
								
				}
				
			}
		}
	}

}
