/*
 * Launcher activity that, when created, registers itself with the App instance and then calls
 * initCache.
 */
package my;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		App app=App.getInstance();
		app.attachActivity(this);
		app.initCache();
	}
}
