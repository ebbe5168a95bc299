/*
 * Publishes the running Application through getApp, which returns null before onCreate and after
 * onTerminate.
 */
package com.fenlerel;

import android.app.Application;

public class MSApp extends Application {
	
	private static MSApp applicationInstance = null;
	
	public static MSApp getApp(){
		return applicationInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		applicationInstance = this;
	}
	
	@Override
	public void onTerminate() {
		applicationInstance = null;
		super.onTerminate();
	}
}
