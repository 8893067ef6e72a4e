/*
 * Uploads the study record from the start intent to the same endpoint as
 * DownloadStudyRecordService and applies the study data the server returns. onStart reads the
 * current user id and the "record" extra, URL-encodes the record as the body and posts it without
 * waiting. On a "Success" reply the callback saves the server's last-update time and then, when
 * Flag_Down marks records as present, applies each non-empty class, time and word record. Error
 * replies, parse failures and network failures each show a toast. Unlike
 * DownloadStudyRecordService, it sends no completion broadcast and its callbacks do not call
 * stopSelf.
 */
package com.calmera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.bribera.util.Constants;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SycStudyRecordService extends Service {

	/**
	 * Raw "record" extra, replaced by its URL-encoded form before sending; it persists across
	 * starts when extras are absent.
	 */
	private String record;
	/**
	 * Refreshed on each start so server data is stored for the current user.
	 */
	private String useridstring = "";
	private String catory;
	/**
	 * The service as a Context, reachable from the anonymous callback for the ValidateUtils calls.
	 */
	private Context contex =  this;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		useridstring = ValidateUtils.getUserid(this);
		// A null intent returns before any request is made.
		if (intent != null) {

		} else {
			return;
		}

		Bundle bundleExtra = intent.getExtras();
		if (bundleExtra != null) {
			catory = bundleExtra.getString("category");
			record = bundleExtra.getString("record");
		}

		HttpUtils http = new HttpUtils();
		String path = Constants.CALMERA_URL;
		path += Constants.JS_STRAT;

		// Endpoint is CALMERA_URL + JS_STRAT + JS_STUDY_RECORD.
		path += Constants.JS_STUDY_RECORD;
		System.out.println(record);
		// Encoded with the platform default charset; for example {"a":1} is sent as
		// %7B%22a%22%3A1%7D.
		record = URLEncoder.encode(record);
		RequestParams params = new RequestParams();
		params.addHeader("Content-type", "application/json");
		try {
			// If this throws, the request is still sent, but without a body.
			params.setBodyEntity(new StringEntity(record, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		System.out.println(record);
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
							
							// Drops any prefix before the first brace so the parser starts at the
							// JSON object; a reply with no brace is parsed whole and fails as
							// unparseable.
							int start = data.indexOf("{");
							data = data.substring(Math.max(start, 0));
							JSONObject object = new JSONObject(data);
							String status = (String) object.get("Status");
							if (status.equals("Success")) {
								// The last-update time is stored first, even when Flag_Down then
								// reports that there are no records.
								ValidateUtils.updateLastTimeFromServer(object,
										useridstring, contex);

								String flag_down = object.getString("Flag_Down");
								
								
								// The "Record" object is read only when Flag_Down equals
								// STUDY_RECORD_HAVE.
								if (flag_down.equals(Constants.STUDY_RECORD_HAVE)) {
									
									JSONObject record_object = object
											.getJSONObject("Record");

									
									String classrecordString = record_object
											.getString("classrecord");
									// An empty section is skipped. A missing key throws a
									// JSONException after earlier sections were saved, and the
									// catch block shows the failure toast.
									if (!classrecordString.equals("")) {
										ValidateUtils.updateStudyRecordFromServer(
												classrecordString, useridstring,
												contex);
									}

									String timerecordString = record_object
											.getString("timerecord");
									if (!timerecordString.equals("")) {
										ValidateUtils.updateTimeRecordFromServer(
												timerecordString, useridstring,
												contex);
									}

									String wordrecordString = record_object
											.getString("wordrecord");
									if (!wordrecordString.equals("")) {
										ValidateUtils.updateWordRecordFromServer(
												wordrecordString, useridstring,
												contex);
									}
									
								}

							} else {

								// Selects the toast from the server's error code, with a generic
								// message for unknown codes.
								String message = object.getString("Message");
								if (message.equals("Error_Wrong_Ticket")) {
			                        Toast.makeText(SycStudyRecordService.this, "可能已在其他地方登陆",
			                                Toast.LENGTH_LONG).show();

								} else if (message
										.equals("Error_Invalid_Record")) {
			                        Toast.makeText(SycStudyRecordService.this, "上传格式错误",
			                                Toast.LENGTH_LONG).show();

								} else {
			                        Toast.makeText(SycStudyRecordService.this, "同步失败1",
			                                Toast.LENGTH_LONG).show();
			                    }
							}
						} catch (JSONException e) {
		                    // Reached when the reply has no JSON object or lacks "Status",
		                    // "Flag_Down", "Record" or a record key.
		                    Toast.makeText(SycStudyRecordService.this, "同步失败2",
		                            Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
		                // Network failure shows a connection hint rather than a numbered failure
		                // code.
		                Toast.makeText(SycStudyRecordService.this, "网络异常，请检查您的网络连接",
		                        Toast.LENGTH_LONG).show();
					}

				});

	}

}
