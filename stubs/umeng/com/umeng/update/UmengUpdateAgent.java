// Stands in for the Umeng SDK class com.umeng.update.UmengUpdateAgent; the update service can't be reached here, so it checks nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
