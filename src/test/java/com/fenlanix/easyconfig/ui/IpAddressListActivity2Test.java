package com.fenlanix.easyconfig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.printer.sdk.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IpAddressListActivity2Test extends Host {

	/** Searches the printers on the "set IP" screen and taps the first row's "set by hand". */
	private IpAddressListActivity2 openForFirstPrinter() throws Exception {
		Host.startPrinters("00-1A-2B-3C-4D-01@127.0.0.3");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		View screen = Host.shownScreen(main);
		final View search = screen.findViewById(R.id.search_device);
		search.performClick();
		final ListView devices = (ListView) screen.findViewById(R.id.lv_devices);
		Host.waitUntil(() -> search.isEnabled() && devices.getChildCount() == 1);
		devices.getChildAt(0).findViewById(R.id.btn_set_ip_item).performClick();
		// Robolectric records the started intent instead of launching it, so open builds the
		// activity from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return open(intent);
	}

	private IpAddressListActivity2 open(Intent intent) throws Exception {
		final IpAddressListActivity2 activity = Robolectric
				.buildActivity(IpAddressListActivity2.class, intent).setup().get();
		// The local IP label is filled once the activity has read the Wi-Fi state, so tests start
		// only after that.
		Host.waitUntil(() -> ((TextView) activity.findViewById(R.id.tv_local_ip)).length() > 0);
		return activity;
	}

	@Test
	public void setFromFreeList() throws Exception {
		// One saved free IP makes the list hold exactly one row.
		saveFreeIps("127.0.0.60");
		IpAddressListActivity2 activity = openForFirstPrinter();
		assertEquals("Phone IP: 127.0.0.2   Router IP: 127.0.0.1",
				((TextView) activity.findViewById(R.id.tv_local_ip)).getText().toString());
		final ListView ips = (ListView) activity.findViewById(R.id.lv_show_ip);
		Host.waitUntil(() -> ips.getChildCount() == 1);
		assertEquals("127.0.0.60", ((TextView) ips.getChildAt(0).findViewById(R.id.tv_show_ip_item)).getText().toString());
		// Tapping the row's button sends the set packet for the printer chosen on the previous
		// screen.
		ips.getChildAt(0).findViewById(R.id.btn_set_ip_item).performClick();
		Host.waitUntil(() -> "Set successfully".equals(
				((Button) ips.getChildAt(0).findViewById(R.id.btn_set_ip_item)).getText().toString()));
		// The printer prints this line only when the packet's MAC is its own, so it proves the
		// right printer got IP, netmask and gateway.
		assertEquals("00-1A-2B-3C-4D-01 set IP 127.0.0.60 netmask 255.0.0.0 gateway 127.0.0.1",
				Host.printerLog.readLine());
		// The IP just given away is removed from the saved free set.
		assertTrue(PrefUtils.getIpSet(context, null).isEmpty());
	}

	@Test
	public void setByHand() throws Exception {
		saveFreeIps("127.0.0.61");
		IpAddressListActivity2 activity = openForFirstPrinter();
		// The helper takes the IP, then the gateway, then the netmask, which differs from the
		// order in the logged line.
		type(activity, "127.0.0.61", "127.0.0.1", "255.0.0.0");
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Set successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("00-1A-2B-3C-4D-01 set IP 127.0.0.61 netmask 255.0.0.0 gateway 127.0.0.1",
				Host.printerLog.readLine());
	}

	@Test
	public void eachWrongInputOrNoAnswerHasItsToast() throws Exception {
		// The extra has the same three-line form as a printer row, but no printer is started, so
		// the final valid set gets no answer.
		Intent intent = new Intent(context, IpAddressListActivity2.class);
		intent.putExtra("info", "Serial:SN1\nIP:127.0.0.3\nMAC:00-1A-2B-3C-4D-01");
		IpAddressListActivity2 activity = open(intent);
		// Opening with no saved free IPs gives this toast at once.
		assertEquals("No free IPs saved: search free IPs first", ShadowToast.getTextOfLatestToast());
		// Each case breaks one field: an empty gateway, octet 256 in the IP, a netmask with three
		// parts, and a non-numeric gateway octet.
		String[][] inputs = { { "127.0.0.61", "", "255.0.0.0" }, { "127.0.0.256", "127.0.0.1", "255.0.0.0" },
				{ "127.0.0.61", "127.0.0.1", "255.0.0" }, { "127.0.0.61", "127.0.0.x", "255.0.0.0" } };
		String[] toasts = { "Fill in the IP, gateway and netmask", "The IP address is malformed",
				"The netmask is malformed", "The gateway is malformed" };
		for (int i = 0; i < inputs.length; i++) {
			type(activity, inputs[i][0], inputs[i][1], inputs[i][2]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// Input that passes every check still fails when no printer answers.
		type(activity, "127.0.0.61", "127.0.0.1", "255.0.0.0");
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("no printer answers", "Setting failed", ShadowToast.getTextOfLatestToast());
	}

	private void type(IpAddressListActivity2 activity, String ip, String gateway, String netmask) {
		((EditText) activity.findViewById(R.id.setIp)).setText(ip);
		((EditText) activity.findViewById(R.id.setGateway)).setText(gateway);
		((EditText) activity.findViewById(R.id.setSubne)).setText(netmask);
		// Clearing toasts before the tap makes the latest toast belong to this tap only.
		ShadowToast.reset();
		activity.findViewById(R.id.set).performClick();
	}

}
