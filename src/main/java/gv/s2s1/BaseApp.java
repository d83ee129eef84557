/*
 * Application base whose onCreate only defers to the platform.
 */
package gv.s2s1;

import android.app.Application;

public class BaseApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
