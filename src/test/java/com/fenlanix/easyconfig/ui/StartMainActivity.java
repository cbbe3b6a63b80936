package com.fenlanix.easyconfig.ui;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: Robolectric, its host, opens MainActivity on a loopback Wi-Fi,
 * taps "Search printers" as a user would and prints what the screen then shows.
 * Start the stand-in printers first: java stubs/PrinterLan.java
 * Run: mvn -B test -Dtest=StartMainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity extends Host {

	@Test
	public void start() throws Exception {
		// The printer process must already be listening. Without it the search ends with no rows,
		// and the toast line below shows why.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View screen = Host.shownScreen(activity);
		System.out.println("MainActivity is open on its first screen; searching printers...");
		final View search = screen.findViewById(R.id.search_device);
		search.performClick();
		// The search button is enabled again once the search has ended.
		Host.waitUntil(() -> search.isEnabled());
		ListView list = (ListView) screen.findViewById(R.id.lv_devices);
		System.out.println(list.getCount() + " printer(s) found");
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is printed through its adapter item's toString.
			System.out.println(list.getAdapter().getItem(i) + "\n");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

}
