/*
 * Robolectric tests for App start-up and shutdown. The manifest application becomes the singleton
 * with an HTTP response cache installed, and the launcher opens MainActivity. Shutdown clears the
 * activity, the instance and the server, stops the server and exits with status 0.
 */
package my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.http.HttpResponseCache;

import fi.iki.elonen.NanoHTTPD;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startsFromManifestAndLauncher(){
		App app=(App) RuntimeEnvironment.getApplication();
		assertSame(app, App.getInstance());
		assertNotNull(HttpResponseCache.getInstalled());

		Intent launch=app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(activity, app.activity);
		// Setting up the activity fills cache.filesDir with the app's files folder.
		assertEquals(app.getFilesDir(), app.cache.filesDir);
	}

	@Test
	public void shutdownCleansUpAndExitsWithZero() throws Exception {
		App app=App.getInstance();
		Robolectric.buildActivity(MainActivity.class).setup();
		NanoHTTPD server=new NanoHTTPD("127.0.0.1", 0){};
		server.start();
		app.cache.server=server;
		final int[] status={-1};
		// The manager records the exit code and throws instead of letting the JVM end;
		// checkPermission does nothing, so the manager can be removed again in finally.
		System.setSecurityManager(new SecurityManager(){
			@Override public void checkPermission(Permission perm){ }
			@Override public void checkExit(int code){
				status[0]=code;
				throw new SecurityException("exit");
			}
		});
		try {
			app.shutdown();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		assertNull(app.activity);
		assertNull(App.getInstance());
		assertNull(app.cache.server);
		assertFalse(server.isAlive());
	}
}
