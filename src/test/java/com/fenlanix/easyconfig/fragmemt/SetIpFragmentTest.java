/*
 * Checks the set-IP screen, the one MainActivity shows first. Searching should list each running
 * printer with serial, IP and MAC. Searching with no printer, or with UDP port 4567 taken, should
 * toast. A search needs a handler, and a search must still end after its activity is destroyed.
 */
package com.fenlanix.easyconfig.fragmemt;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlanix.easyconfig.ui.Host;
import com.fenlanix.easyconfig.ui.MainActivity;
import com.fenlanix.easyconfig.ui.R;
import com.printer.sdk.easyconfig.EasyConfig;
import com.printer.sdk.exception.ParameterErrorException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetIpFragmentTest extends Host {

	/**
	 * Set before each test to the screen visible right after MainActivity starts, which is the
	 * set-IP screen.
	 */
	private View screen;

	@Before
	public void openSetIpScreen() throws Exception {
		screen = Host.shownScreen(Robolectric.setupActivity(MainActivity.class));
	}

	@Test
	public void searchListsEachPrinter() throws Exception {
		Host.startPrinters("00-1A-2B-3C-4D-01@127.0.0.3", "00-1A-2B-3C-4D-02@127.0.0.4");
		final View search = screen.findViewById(R.id.search_device);
		search.performClick();
		final ListView list = (ListView) screen.findViewById(R.id.lv_devices);
		// The search button is disabled while a search runs, so an enabled button means the search
		// has ended.
		Host.waitUntil(() -> search.isEnabled() && list.getChildCount() == 2);
		String[] rows = new String[2];
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			rows[i] = ((TextView) row.findViewById(R.id.tv_dev_message)).getText().toString();
			assertEquals("Set by hand", ((Button) row.findViewById(R.id.btn_set_ip_item)).getText().toString());
		}
		// Printers may answer in any order, so the rows are sorted before comparing; PrinterLan
		// numbers serials SN1, SN2 in argument order.
		Arrays.sort(rows);
		assertEquals("Serial:SN1\nIP:127.0.0.3\nMAC:00-1A-2B-3C-4D-01", rows[0]);
		assertEquals("Serial:SN2\nIP:127.0.0.4\nMAC:00-1A-2B-3C-4D-02", rows[1]);
	}

	@Test
	public void searchWithNoPrinterOrItsPortTakenToasts() throws Exception {
		final View search = screen.findViewById(R.id.search_device);
		search.performClick();
		Host.waitUntil(() -> search.isEnabled() && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No printer found", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Holding port 4567 during the second search checks that the search still ends, re-enables
		// the button and gives the same toast.
		DatagramSocket taken = new DatagramSocket(4567);
		try {
			search.performClick();
			Host.waitUntil(() -> search.isEnabled() && ShadowToast.getTextOfLatestToast() != null);
			assertEquals("No printer found", ShadowToast.getTextOfLatestToast());
		} finally {
			// The port is released even when an assertion fails, so later tests can bind it.
			taken.close();
		}
	}

	@Test(expected = ParameterErrorException.class)
	public void searchWithoutHandlerIsRefused() throws Exception {
		// A null handler must be refused with ParameterErrorException before any search starts.
		new EasyConfig(context).getPrinterMACs(null, 100);
	}

	@Test
	public void searchEndsAfterTheScreenIsLeft() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final View search = Host.shownScreen(main.get()).findViewById(R.id.search_device);
		search.performClick();
		// The activity is torn down mid-search; the wait proves the search still finishes and
		// re-enables the button.
		main.pause().stop().destroy();
		Host.waitUntil(() -> search.isEnabled());
	}

}
