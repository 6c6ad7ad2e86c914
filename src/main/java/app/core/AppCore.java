/*
 * Shared app state: a market flag, the embedded HTTP server, and the files folder that initPaths
 * reads from the App instance.
 */
package app.core;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

import my.App;

public class AppCore {

	public boolean useMarket=false;
	public NanoHTTPD server=null;
	public File filesDir=null;

	public void initPaths(){
		filesDir=App.getInstance().getFilesDir();
	}
}
