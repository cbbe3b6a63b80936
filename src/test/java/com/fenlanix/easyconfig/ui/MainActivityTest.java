/*
 * Checks that each tab shows its own screen, told apart by the text of its search button, and that
 * after a recreation the container still holds three screens with one visible.
 */
package com.fenlanix.easyconfig.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {

	@Test
	public void tabsShowOneScreenAtATimeAlsoAfterRecreation() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		int[] tabs = { R.id.rb_ping_ip, R.id.rb_set_all, R.id.rb_set_ip };
		// Same order as tabs: entry i is the search text of the screen tab i shows.
		int[] searchTexts = { R.string.search_ip, R.string.tv_set_all_ip, R.string.search_printer };
		for (int i = 0; i < tabs.length; i++) {
			TextView search = (TextView) Host.showTab(activity, tabs[i]).findViewById(R.id.search_device);
			assertEquals(activity.getString(searchTexts[i]), search.getText().toString());
		}
		controller.recreate();
		// Three children after recreate show the restored fragments were reused rather than added
		// again.
		assertEquals(3, ((ViewGroup) controller.get().findViewById(R.id.fl_content)).getChildCount());
		// showTab fails if more than one screen is visible, so this checks tab switching after
		// recreation.
		Host.showTab(controller.get(), R.id.rb_set_all);
	}
}
