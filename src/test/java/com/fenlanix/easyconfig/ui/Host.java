package com.fenlanix.easyconfig.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.printer.sdk.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests and the start need of Robolectric, the app's host here:
 * a loopback Wi-Fi before each, the shown screen, a bounded wait, and the stand-in printers.
 */
public class Host {

	/**
	 * These are static so stopPrinters can end the process a test started. Only one printer
	 * process is tracked at a time.
	 */
	public static Process printers;
	public static BufferedReader printerLog;
	protected Context context;

	/** Puts the phone on a loopback Wi-Fi: its IP 127.0.0.2, the router 127.0.0.1, netmask 255.0.0.0. */
	@Before
	public void connectWifi() throws Exception {
		context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F; // 127.0.0.1, as Android stores it
		dhcp.netmask = 0x000000FF; // 255.0.0.0
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** The one screen MainActivity shows now. */
	public static View shownScreen(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.fl_content);
		View shown = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				// A second visible child fails the test.
				assertTrue("one screen at a time", shown == null);
				shown = content.getChildAt(i);
			}
		}
		// This is null when no screen is visible.
		return shown;
	}

	/** Taps a tab of MainActivity and gives back the screen it shows. */
	public static View showTab(Activity activity, int tabId) {
		activity.findViewById(tabId).performClick();
		// Idling runs the queued show/hide transaction, so visibility is current before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shownScreen(activity);
	}

	/** Saves the free IPs, as finding free IPs would. */
	protected void saveFreeIps(String... ips) {
		PrefUtils.setIpSet(context, new HashSet<String>(Arrays.asList(ips)));
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 30000 ms from now.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			// Fails instead of hanging when the condition never holds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the main looper's clock on by 20 ms so posted work runs. The real
			// sleep gives background threads time to do their network work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Starts stubs/PrinterLan.java with the given printers (MAC@IP) and waits until it listens. */
	public static void startPrinters(String... macsAtIps) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/PrinterLan.java"));
		command.addAll(Arrays.asList(macsAtIps));
		// Errors are merged into the output, so a failed start shows up in printerLog and in the
		// assertion below.
		printers = new ProcessBuilder(command).redirectErrorStream(true).start();
		printerLog = new BufferedReader(new InputStreamReader(printers.getInputStream()));
		// readLine blocks until the process prints its first line. Any other first line becomes
		// the failure message.
		String first = printerLog.readLine();
		assertTrue(first, first != null && first.startsWith("listening"));
	}

	@After
	public void stopPrinters() throws Exception {
		if (printers != null) {
			printers.destroy();
			// Waiting for the exit frees port 3289 before the next test starts a new process that
			// binds it.
			printers.waitFor();
			printers = null;
		}
	}

}
