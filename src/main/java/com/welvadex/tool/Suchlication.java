/*
 * Keeps the current activity and context in static fields that AndroidData reads; activity() sets
 * both, taking the activity's application context, while context() sets only the context.
 */
package com.welvadex.tool;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class Suchlication extends Application {
	public static Activity activity;
	public static Context context;
	@Override
	public void onCreate() {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate();
	}
	
	public static void activity(Activity mActivity){
		activity = mActivity;
		context = activity.getApplicationContext();
	}
	
	public static void context(Context mContext){
		context = mContext;
	}
}
