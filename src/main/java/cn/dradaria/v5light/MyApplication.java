/*
 * Keeps a static list of activities registered with add, so that exit can finish them all at once.
 * exit empties the list as it goes, finishes only activities not already finishing, and logs any
 * exception instead of throwing it.
 */
package cn.dradaria.v5light;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MyApplication extends Application {

	private static List<Activity> saveActivity = new ArrayList<Activity>();

	public static void add(Activity t) {
		saveActivity.add(t);
	}

	public static void remove(Activity t) {
		saveActivity.remove(t);
	}

	public static void exit() {
		ListIterator<Activity> la = saveActivity.listIterator();
		Activity act;
		try {
			while (la.hasNext()) {
				act = la.next();
				la.remove();
				if (!act.isFinishing()) {
					act.finish();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
