/*
 * Sends the user's current book choice to the server. onStart copies packageid, bookid, ticket and
 * userid from the intent extras into fields, sends them as POST form parameters to the
 * current-book endpoint, and returns without waiting. A "Success" reply changes nothing locally.
 * Other replies, unparseable replies and network failures each show a toast. No local state is
 * updated and no broadcast is sent.
 */
package com.calmera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.bribera.util.Constants;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SycCurrentBookService extends Service {
	/**
	 * The four fields are filled from extras on each start; a start without extras reuses the
	 * values left by the previous start.
	 */
	private String packageid;
	private String bookid;
	private String ticket;
	private String userid;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		
		// A null intent ends the call before any request is built.
		if (intent!=null) {
			
		}else {
			return;
		}
		
		Bundle bundleExtra = intent.getExtras();
		if (bundleExtra!=null) {
			
			packageid = bundleExtra.getString("packageid");
			bookid = bundleExtra.getString("bookid");
			ticket = bundleExtra.getString("ticket");
			userid = bundleExtra.getString("userid");
		}
		
		

		HttpUtils http = new HttpUtils();
		String path = Constants.CALMERA_URL;
		path += Constants.JS_STRAT;
		// Endpoint is CALMERA_URL + JS_STRAT + JS_SYC_CURRENTBOOK.
		path += Constants.JS_SYC_CURRENTBOOK;
		
		RequestParams params = new RequestParams();
		// These values are sent as ordinary form body parameters, not as a raw JSON entity as in
		// the record services; a null field is passed to addBodyParameter as it is.
		params.addBodyParameter("bookid", bookid);
		params.addBodyParameter("ticket", ticket);
		params.addBodyParameter("userid", userid);
		params.addBodyParameter("packageid", packageid);
		// 方法 路径 参数 请求回调
		http.send(HttpRequest.HttpMethod.POST, path, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println(responseInfo.contentType);
						System.out.println(responseInfo.result);// 获取json数据
						System.out.println(responseInfo.result.toString());

						// 一般失败的时候 会打印系统捕获的异常信息
						// jiexiyemian
						try {
							String data =responseInfo.result.toString();

							// Skips any text before the first brace so the parser starts at the
							// JSON object; a reply with no brace is parsed whole and fails as
							// unparseable.
							int start = data.indexOf("{");
							data = data.substring(Math.max(start, 0));
							JSONObject object = new JSONObject(data);
							String status = (String) object.get("Status");
							// A "Success" reply needs no local follow-up, because the server only
							// stores the choice.
							if (status.equals("Success")) {
								
							} else {
								// "Error_Wrong_Ticket" and "Error_Invalid_Record" get their own
								// messages; any other code shows the generic book-sync failure.
								String message = object.getString("Message");
								if (message.equals("Error_Wrong_Ticket")) {
			                        Toast.makeText(SycCurrentBookService.this, "可能已在其他地方登陆",
			                                Toast.LENGTH_LONG).show();
								} else if (message
										.equals("Error_Invalid_Record")) {
									Toast.makeText(SycCurrentBookService.this, "上传格式错误",
											Toast.LENGTH_LONG).show();
								} else {
			                        Toast.makeText(SycCurrentBookService.this, "同步book失败1",
			                                Toast.LENGTH_LONG).show();
			                    }
							}
						} catch (JSONException e) {
		                    // Catches a reply with no JSON object or with a missing "Message" key.
		                    Toast.makeText(SycCurrentBookService.this, "同步book失败2",
		                            Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
				
						
						
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A transport failure only shows a toast; no retry is made.
						Toast.makeText(SycCurrentBookService.this, "同步book失败3， 网络异常",
								Toast.LENGTH_LONG).show();
					}

				});

		
	}

}
