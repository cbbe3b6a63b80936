/*
 * Checks the "set all" screen against the printers that Host.startPrinters runs and the free IPs
 * saved through PrefUtils. Each printer should get a saved IP, and the IPs it uses should leave
 * the saved set. The tests cover several cases: not enough IPs or no printer, leaving the screen
 * mid-run, and printers that stop answering.
 */
package com.fenlanix.easyconfig.fragmemt;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlanix.easyconfig.ui.Host;
import com.fenlanix.easyconfig.ui.MainActivity;
import com.fenlanix.easyconfig.ui.R;
import com.printer.sdk.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class EasyConfigFragmentTest extends Host {

	/** Opens the "set all" screen, taps its button and waits for the given toast. */
	private View setAll(final String toast) throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		View screen = Host.showTab(main, R.id.rb_set_all);
		screen.findViewById(R.id.search_device).performClick();
		// The wait polls the latest toast, so it returns only once the run has ended with this
		// exact message.
		Host.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		return screen;
	}

	@Test
	public void setAllGivesEachPrinterTheLowestFreeIp() throws Exception {
		Host.startPrinters("00-1A-2B-3C-4D-01@127.0.0.3", "00-1A-2B-3C-4D-02@127.0.0.4");
		// The expected result shows the IPs are taken in numeric order, not string order: 9 and 80
		// go to the two printers and 100 stays saved. String order would have used 100 and 80
		// instead.
		saveFreeIps("127.0.0.100", "127.0.0.80", "127.0.0.9");
		View screen = setAll("All printers set successfully");
		ListView list = (ListView) screen.findViewById(R.id.lv_devices);
		Host.waitUntil(() -> list.getChildCount() == 2);
		TreeSet<String> ips = new TreeSet<String>();
		for (int i = 0; i < 2; i++) {
			String row = ((TextView) list.getChildAt(i).findViewById(R.id.tv_dev_message)).getText().toString();
			ips.add(row.split("\n")[1]);
			assertEquals("Configured", ((TextView) list.getChildAt(i).findViewById(R.id.btn_set_ip_item)).getText().toString());
		}
		assertEquals("[IP:127.0.0.80, IP:127.0.0.9]", ips.toString());
		assertEquals("[127.0.0.100]", PrefUtils.getIpSet(context, null).toString());
	}

	@Test
	public void tooFewFreeIpsOrNoPrinterStops() throws Exception {
		// Before any printer runs, the first tap ends with the no-printer toast.
		setAll("No printer found on this network");
		Host.startPrinters("00-1A-2B-3C-4D-01@127.0.0.3", "00-1A-2B-3C-4D-02@127.0.0.4");
		saveFreeIps("127.0.0.9");
		// Two printers but one saved IP must stop before anything is sent.
		setAll("Not enough free IPs: search free IPs first");
		// The printer process prints a line for each set packet it accepts, so an empty log shows
		// none was sent; ready() keeps readLine from blocking.
		assertEquals(null, Host.printerLog.ready() ? Host.printerLog.readLine() : null);
	}

	@Test
	public void leavingTheScreenDoesNotStopSetAll() throws Exception {
		Host.startPrinters("00-1A-2B-3C-4D-01@127.0.0.3");
		saveFreeIps("127.0.0.9", "127.0.0.100");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.showTab(main.get(), R.id.rb_set_all).findViewById(R.id.search_device).performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		main.pause().stop().destroy();
		Host.waitUntil(() -> "All printers set successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[127.0.0.100]", PrefUtils.getIpSet(context, null).toString());
	}

	@Test
	public void printersThatStopAnsweringAreToastedAfterTenRounds() throws Exception {
		Host.startPrinters("00-1A-2B-3C-4D-01@127.0.0.3");
		saveFreeIps("127.0.0.9");
		View screen = Host.showTab(Robolectric.setupActivity(MainActivity.class), R.id.rb_set_all);
		screen.findViewById(R.id.search_device).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.lv_devices);
		Host.waitUntil(() -> list.getCount() == 1);
		// Killing the printer process stops all answers. The row then drops out of the list and
		// its MAC is reported in a toast.
		Host.printers.destroy();
		Host.waitUntil(() -> list.getCount() == 0);
		final String toast = "00-1A-2B-3C-4D-01\n\nThese printers could not be set";
		Host.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

}
