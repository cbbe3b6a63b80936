package com.fenlanix.easyconfig.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {

	@Test
	public void tabsShowOneScreenAtATime() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		int[] tabs = { R.id.rb_ping_ip, R.id.rb_set_all, R.id.rb_set_ip };
		int[] searchTexts = { R.string.search_ip, R.string.tv_set_all_ip, R.string.search_printer };
		for (int i = 0; i < tabs.length; i++) {
			TextView search = (TextView) Host.showTab(activity, tabs[i]).findViewById(R.id.search_device);
			assertEquals(activity.getString(searchTexts[i]), search.getText().toString());
		}
	}
}
