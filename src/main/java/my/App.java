/*
 * Keeps a process-wide static reference to the application, plus its attached Activity and
 * AppCore. onCreate installs a 128 MiB HTTP response cache; shutdown stops the core's server,
 * flushes that cache and exits.
 */
package my;

import alib.Logger;

import android.app.Activity;
import android.app.Application;
import android.net.http.HttpResponseCache;

import app.core.AppCore;

import java.io.File;
import java.io.IOException;

public class App extends Application {

	public Activity activity=null;
	public AppCore cache=null;

	private static App instance;

	public static App getInstance(){ return instance; }
	public static void setInstance(App app){ instance=app; }

	public void attachActivity(Activity act){
		activity=act;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		instance=this;

		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			long httpCacheSize = 128 * 1024 * 1024; // 128 MiB
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} catch (IOException e) {
			// Failure is only logged, so the app runs on without an HTTP cache.
			Logger.log("HTTP response cache installation failed:" + e.toString());
		}
	}
	public void initCache(){
		cache=new AppCore();
		cache.initPaths();
	}
	public void shutdown(){
		// The server is stopped only when both the core and its server exist.
		if (cache!=null)
		if (cache.server!=null) {
			cache.server.stop();
			cache.server=null;
		}
		HttpResponseCache httpCache = HttpResponseCache.getInstalled();
		if (httpCache != null) {
			httpCache.flush();
		}
		if (activity!=null) {activity=null; }
		instance=null;
		// Ends the whole process, so no code after shutdown runs.
		System.exit(0);
	}
}
