package com.fenlanix.easyconfig.fragmemt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlanix.easyconfig.ui.Host;
import com.fenlanix.easyconfig.ui.MainActivity;
import com.fenlanix.easyconfig.ui.R;
import com.printer.sdk.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PingIpsFragmentTest extends Host {

	@Test
	public void answeringAddressesAreNotFree() throws Exception {
		saveFreeIps("127.0.0.3");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		View screen = Host.showTab(main, R.id.rb_ping_ip);
		assertEquals("127", ((EditText) screen.findViewById(R.id.et_start_1)).getText().toString());
		assertEquals("0", ((EditText) screen.findViewById(R.id.et_end_3)).getText().toString());
		((EditText) screen.findViewById(R.id.et_start_4)).setText("2");
		((EditText) screen.findViewById(R.id.et_end_4)).setText("4");
		screen.findViewById(R.id.search_device).performClick();
		Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(PrefUtils.getIpSet(context, null).isEmpty());
		// No address in the range is free, so the saved set ends empty and the list shows no rows.
		assertEquals(0, ((ListView) screen.findViewById(R.id.lv_devices)).getCount());
	}

	@Test
	public void emptyRangeIsNotSearched() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Without the last octets typed, the tap must not even open the progress dialog.
		Host.showTab(main, R.id.rb_ping_ip).findViewById(R.id.search_device).performClick();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

}
