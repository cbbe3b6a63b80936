/*
 * Finds printers on the Wi-Fi LAN by UDP broadcast, sets their IP, netmask and gateway, and pings
 * a range of local addresses to record the ones that do not answer. The constructor reads this
 * device's IP and gateway into static fields. getPrinterMACs and setPrinterIPMAC each call
 * sendPacket, which opens the shared socket, and then read replies from that same socket, so a
 * send must come before every receive. PingAll puts every candidate address into spIps and starts
 * one thread per address; a thread removes its address when the ping output allows. PingAll then
 * waits for threadCount to reach zero and saves the remaining set in preferences. Results reach
 * the caller as Handler messages with codes from GloableConstants.
 */
package com.printer.sdk.easyconfig;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.printer.sdk.exception.ParameterErrorException;
import com.printer.sdk.utils.PrefUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EasyConfig {

	/**
	 * Addresses still counted as silent during PingAll. The set is synchronized because ping
	 * threads remove entries from it concurrently. receiveSetIpData replaces it with the set read
	 * from preferences.
	 */
	public Set<String> spIps;
	/**
	 * Shared by sendPacket and the receive methods. Each sendPacket call binds a new socket to
	 * local port 4567, and the receive paths close it when a receive times out or finishes.
	 */
	private DatagramSocket socket;
	private Context mContext;
	private WifiManager mWifiManager;
	/**
	 * Ping threads that have started but not yet finished. It changes only through add and reduce,
	 * and PingAll and Ping poll it.
	 */
	private int threadCount = 0;
	private int count=0;
	/**
	 * This device's Wi-Fi address in dotted form. It is static, so every new instance overwrites
	 * it. It is used to skip our own replies and to build the PingAll prefix.
	 */
	public static String ipAddress;
	public static String gateway;
	/**
	 * Empty fallback passed to PrefUtils.getIpSet while scanning.
	 */
	private Set<String> defaultSet;

	public EasyConfig(Context mContext) {
		super();
		this.mContext = mContext;
		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// formatIpAddress reads the int low byte first, so 0x0100A8C0 becomes 192.168.0.1.
		ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
		gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
		spIps = Collections.synchronizedSet(new HashSet<String>());
		defaultSet = new HashSet<String>();
	}

	/**
	 * 扫描连接wifi后的局域网中所有的打印机MAC
	 * 
	 * @param mHandler
	 *            接受扫描到的打印mac和网络请求超时提醒
	 * @param timeOut
	 *            超时时间
	 * @return 打印机信息列表；如果未搜索到打印机，则返回空列表
	 */
	public List<String> getPrinterMACs(final Handler mHandler, int timeOut)
			throws ParameterErrorException {
		// Rejects a non-positive timeout or a null handler before any network work.
		if (timeOut <= 0 || mHandler == null) {
			throw new ParameterErrorException("违法参数异常");
		}
		List<String> strs = new ArrayList<String>();
		try {
			// Fixed discovery request, broadcast unchanged in every round.
			byte[] sendData = new byte[] { 0x53, 0x50, 0x52, 0x54, 0x2d, 0x49,
					0x6e, 0x66, 0x6f, 0x72, 0x0, 0x0, 0x0D };
			// Up to ten rounds. Each round opens a fresh socket, waits 50 ms, then collects
			// replies until a receive times out. A failed send skips that round. strs is shared
			// across rounds, so receiveData drops replies it has already seen.
			for (int i = 0; i < 10; i++) {
				if (sendPacket(sendData) < 0) {
					continue;
				}
				Thread.sleep(50);
				receiveData(mHandler, timeOut, strs);
			}

			// The handler gets NO_DATA_FROM_PRINTER only when all rounds found nothing; the empty
			// list is still returned.
			if (strs.size() == 0) {
				Message msg = Message.obtain(mHandler,
						GloableConstants.NO_DATA_FROM_PRINTER, null);
				mHandler.sendMessage(msg);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return strs;
	}

	/**
	 * UDP向打印机发送数据
	 * 
	 * @param sendData
	 *            要发送的数据
	 */
	private int sendPacket(byte[] sendData) {
		try {
			// Replies arrive on local port 4567. If binding fails, the IOException path returns
			// -3.
			socket = new DatagramSocket(4567);
			// The target is the limited broadcast address unless the easyconfig.broadcast system
			// property names another. The request goes to port 3289.
			InetAddress serverAddress = InetAddress
					.getByName(System.getProperty("easyconfig.broadcast", "255.255.255.255"));
			DatagramPacket packet = new DatagramPacket(sendData,
					sendData.length, serverAddress, 3289);
			socket.send(packet);
		} catch (IOException e) {
			PrefUtils.log("yxz", "向打印机发送数据失败");
			e.printStackTrace();
			if (socket != null)
				socket.close();
			// Closing here frees port 4567 for the next call.
			return -3;
		}
		return 0;
	}

	/**
	 * UDP从打印机接受数据
	 * 
	 * @param mHandler
	 *            接受接受的来自打印机的数据
	 * @param timeOut
	 *            超时时间
	 * @param strs
	 *            扫描到的mac
	 */
	private void receiveData(final Handler mHandler, int timeOut,
			List<String> strs) {
		// Loops until a receive fails. A timeout lands in the IOException branch, which closes the
		// socket and ends the round. A SocketException only leaves the loop.
		while (true) {
			try {
				byte[] receiveData = new byte[1024];
				DatagramPacket receiver = new DatagramPacket(receiveData,
						receiveData.length);
				// timeOut is in milliseconds and applies to each receive, so a round lasts until
				// no reply comes for that long.
				socket.setSoTimeout(timeOut);
				socket.receive(receiver);
				if (receiver != null || receiver.getLength() != 0) {
					StringBuffer sb = new StringBuffer("");
					String str = new String(receiver.getData(),
							receiver.getOffset(), receiver.getLength());
					PrefUtils.log("yxz", "搜索打印机返回的信息：" + str);
					// Position 3 appends the fourth newline-separated line of the reply as the
					// serial entry. A reply with no newline after its first character adds
					// nothing.
					getFormatStr(str, sb, 3);
					InetAddress inetAddress = receiver.getAddress();
					// For a received packet, InetAddress.toString gives "/a.b.c.d", so
					// substring(1) drops the slash.
					String realIp = inetAddress.toString()
							.substring(1);
					// Replies coming from this device's own address are ignored.
					if (!realIp.equals(ipAddress)) {
						if (isZh(mContext)) {
							sb.append("IP地址：").append(realIp).append("\n");
						} else {
							sb.append("IP:").append(realIp).append("\n");
						}
						// Appends the MAC line (position 0) after the serial and IP entries. The
						// whole text is both the message sent and the key used to drop duplicates.
						String message = getFormatStr(str, sb, 0);
						if (!(strs.contains(message))) {
							strs.add(message);
							Message msg = Message.obtain(mHandler,
									GloableConstants.RECEIVE_DATA_FROM_PRINTER,
									message);
							mHandler.sendMessage(msg);
							// A printer that answered is dropped from the stored address set. The
							// set is rewritten by deleting it and saving it again.
							Set<String> set = PrefUtils.getIpSet(mContext,
									defaultSet);
							if (set.contains(realIp)) {
								set.remove(realIp);
								PrefUtils.delIpSet(mContext);
								PrefUtils.setIpSet(mContext, set);
							}
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				
				PrefUtils.log("yxz", "搜索局域网内所有打印机，超时。超时时间根据打印机个数决定");
				e.printStackTrace();

				if (socket != null) {
					socket.close();// 这里用来关闭套接字
				}
				break;
			}
		}
	}

	/**
	 * 设置IP、子网络码、网关的方法<br>
	 * 使用此方法前，请确保初始化EasyConfig<br>
	 * 
	 * @param mac
	 *            设备的MAC，UDP广播搜索到的MAC
	 * @param ip
	 *            设备要设置的IP地址
	 * @param gateway
	 *            设备新的网关
	 * @param netmask
	 *            设备新的子网络码
	 * @param timeOut
	 *            设置网络请求超时最大值
	 * @return 返回设置IP 掩码 网关的状态码
	 *         <ul>
	 *         <li>-1：表示参数不合法
	 *         <li>-2：表示超时时间内未得到打印机响应
	 *         <li>-3：表示发送数据包失败
	 *         <li>-4: 设置时不同MAC
	 *         <li>-5: 设置未知IP
	 *         <li>成功返回值为0
	 */
	public int setPrinterIPMAC(String mac, String ip, String gateway,
			String netmask, int timeOut) {
		// A null argument, a non-positive timeout, or a malformed MAC or address returns -1 before
		// anything is sent. The MAC must be dash-separated hex pairs.
		if (mac == null || ip == null || gateway == null || netmask == null
				|| timeOut <= 0 || (!stringIsMac(mac)) || (!stringIsIp(ip))
				|| (!stringIsIp(gateway)) || (!stringIsIp(netmask)))
			return -1;
		// The frame is 5 header bytes, 6 MAC bytes, 4 bytes each for IP, netmask and gateway, then
		// 2 end bytes: 5+6+4+4+4+2 = 25. The netmask is placed before the gateway, the reverse of
		// the parameter order.
		byte[] data = new byte[25];
		byte[] header = new byte[] { 0x53, 0x50, 0x52, 0x54, 0x2d };
		byte[] macData = strTobytes(mac);
		byte[] ipData = strTobytes(ip);
		byte[] netmaskData = strTobytes(netmask);
		byte[] gatewayData = strTobytes(gateway);
		byte[] end = new byte[] { 0x0, 0x19 };
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(macData, 0, data, header.length, macData.length);
		System.arraycopy(ipData, 0, data, header.length + macData.length,
				ipData.length);
		System.arraycopy(netmaskData, 0, data, header.length + macData.length
				+ ipData.length, netmaskData.length);
		System.arraycopy(gatewayData, 0, data, header.length + macData.length
				+ ipData.length + netmaskData.length, gatewayData.length);
		System.arraycopy(end, 0, data, header.length + macData.length
				+ ipData.length + netmaskData.length + gatewayData.length,
				end.length);
		// Opens the socket that receiveSetIpData reads from.
		int sendResult = sendPacket(data);
		if (sendResult < 0) {
			return -3;
		} else {
			PrefUtils.log("yxz", "配置打印机发送的数据："
					+ bytesToHexString(data, data.length));
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The final status depends on the printer's reply, not on whether the send succeeded.
			return receiveSetIpData(mac, ip, gateway, netmask, timeOut);
		}
	}

	/**
	 * UDP发送命令设置IP、掩码、网关后返回结果
	 * 
	 * @param mac
	 *            设备要设置的MAC
	 * @param ip
	 *            设备要设置的IP
	 * @param gateway
	 * @param netmask
	 * @param timeOut
	 *            设置网络请求超时最大值
	 * @return 返回设置IP 掩码 网关的状态码
	 *         <ul>
	 *         <li>-2：表示超时时间内未得到打印机响应
	 *         <li>-4: 设置时不同MAC
	 *         <li>-5: 设置未知IP
	 *         <li>成功返回值为0
	 */
	private int receiveSetIpData(String mac, String ip, String gateway,
			String netmask, int timeOut) {
		try {
			byte[] receiveData = new byte[1024];
			DatagramPacket receiver = new DatagramPacket(receiveData,
					receiveData.length);
			// Waits once, for up to timeOut milliseconds. On a timeout the socket is closed and -2
			// is returned.
			socket.setSoTimeout(timeOut);
			socket.receive(receiver);
			if (receiver != null || receiver.getLength() != 0) {
				String str = new String(receiver.getData(),
						receiver.getOffset(), receiver.getLength());
				PrefUtils.log("yxz", "配置成功的返回信息：\n" + str);
				// The first 17 characters of the reply must equal the mac argument exactly,
				// including letter case, e.g. 00-11-22-33-44-55.
				String s = str.substring(0, 17);
				if (!s.equals(mac)) {
					return -4;
				} else {
					// Reads the set saved by PingAll. A null or empty result gives -5. Otherwise
					// the newly assigned IP is removed and the set is saved again.
					spIps = PrefUtils.getIpSet(mContext, null);
					if (spIps == null || spIps.size() == 0) {
						return -5;
					} else {
						spIps.remove(ip);
						PrefUtils.delIpSet(mContext);
						PrefUtils.setIpSet(mContext, spIps);
					}
				}
			}
		} catch (IOException e) {
			PrefUtils
					.log("yxz", "超出超时时间未读取到设置成功返回的信息，视为设置失败，返回空值");
			if (socket != null)
				socket.close();
			return -2;
		}
		// The success path closes the socket before returning 0.
		if (socket != null)
			socket.close();
		return 0;
	}

	/**
	 * 将byte[]转成String
	 * 
	 * @param src
	 *            需要转化的字节数组
	 * @param datalength
	 *            字节数组长度
	 * @return 转化成包含16进制数据的字符串
	 */
	public static String bytesToHexString(byte[] src, int datalength) {
		StringBuilder stringBuilder = new StringBuilder("");
		// A null or empty array returns null. datalength must not exceed src.length. For example,
		// {0x1A} gives "0x1a ".
		if (src == null || src.length <= 0) {
			return null;
		}

		for (int i = 0; i < datalength; i++) {
			// Masking with 0xFF maps negative bytes into 0..255, so (byte)0xC0 prints as c0.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append("0x").append(hv).append(" ");
		}

		return stringBuilder.toString();
	}

	/**
	 * 将带-的mac和带.的ip地址字符串转换为byte[]
	 * 
	 * @param str
	 *            转换的String值
	 * @return 转换后的字节数组
	 */
	private byte[] strTobytes(String str) {
		if (str != null) {
			// A dash marks a MAC: six hex fields become six bytes, e.g. "AB-01-..." gives 0xAB,
			// 0x01. A dot marks IPv4: four decimal fields become four bytes, so 200 is stored as
			// the signed byte -56.
			if (str.contains("-")) {
				String[] strs = str.split("-");
				byte[] ipaddress = new byte[6];
				for (int i = 0; i < ipaddress.length; i++) {
					ipaddress[i] = (byte) Integer.parseInt(strs[i], 16);
				}
				return ipaddress;
			} else if (str.contains(".")) {
				String[] strs = str.split("\\.");
				byte[] ipaddress = new byte[4];
				for (int i = 0; i < ipaddress.length; i++) {
					ipaddress[i] = (byte) Integer.parseInt(strs[i]);
				}
				return ipaddress;
			}
		}
		// A null string, or one with neither a dash nor a dot, gives null.
		return null;
	}

	/**
	 * 判断当前语言是否为中文
	 * 
	 * @param context
	 *            上下文
	 * @return 是否为中文
	 */
	public static boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Compares the language code only, so any region of Chinese counts.
		return language.endsWith("zh");
	}

	/**
	 * 
	 * 格式化接受到的打印机数据
	 * 
	 * @param str
	 *            从打印机接受到的字符串
	 * @param buffer
	 *            传入的StringBuffer
	 * @param position
	 *            0 表示获取MAC地址， 1表示获取打印机型号，2表示获取打印机制造商，3表示获取打印机序列号
	 * @return 要生成的字符串提示信息
	 */
	private String getFormatStr(String str, StringBuffer buffer, int position) {
		// A newline must appear after the first character, or the buffer comes back unchanged.
		// position picks the line after splitting on newlines.
		if (str.indexOf("\n") > 0) {
			String[] strs = str.split("\n");
			PrefUtils.log("yxz", "strs[]:" + strs);
			String s = strs[position];
			if (isZh(mContext)) {
				switch (position) {
				case 0:
					buffer.append("MAC地址：").append(s);
					break;
				case 1:
					buffer.append("型号：").append(s);
					break;
				case 2:
					buffer.append("制造商：").append(s);
					break;
				case 3:
					buffer.append("序列号：").append(s).append("\n");
					break;

				default:
					break;
				}
			} else {
				switch (position) {
				case 0:
					buffer.append("MAC:").append(s);
					break;
				case 1:
					buffer.append("Type:").append(s);
					break;
				case 2:
					buffer.append("Product:").append(s);
					break;
				case 3:
					buffer.append("Serial:").append(s).append("\n");
					break;

				default:
					break;
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Ping网段内的IP，将未响应的IP保存到偏好设置中
	 * 
	 * @param mHandler
	 *            接受ping的结果
	 * @param startIp
	 *            起始IP的最后一段，-1表示1到254
	 * @param endIp
	 *            结束IP的最后一段
	 * @return 0表示ping结束。-1表示参数不合法
	 */
	public int PingAll(final Handler mHandler, int startIp, int endIp) {
		try {
			// -1 with a handler selects hosts 1 to 254. Otherwise both ends must lie in 1..254
			// with the start not after the end; e.g. (10, 20) pings .10 through .20.
			if (mHandler != null && startIp == -1) {
				startIp = 1;
				endIp = 254;
			} else if (mHandler == null || startIp < -1 || startIp == 0
					|| startIp >= 255 || endIp <= 0 || endIp >= 255 || startIp > endIp) {
				return -1;
			}
			threadCount = 0;

			// Every address starts in the set. What remains after all threads finish is each
			// address whose output contained "Unreachable" on both attempts, or whose attempts
			// threw.
			spIps.clear();
			final int dotIndex = ipAddress.lastIndexOf(".");
			String ipPrefix = ipAddress.substring(0, dotIndex + 1);
			for (int i = startIp; i <= endIp; i++) {
				StringBuffer buffer = new StringBuffer(ipPrefix);
				String tempIp = buffer.append(i).toString();
				spIps.add(tempIp);
				Ping(mHandler, tempIp);
			}
			// Polls every 100 ms until every ping thread has called reduce.
			Thread.sleep(50);
			while (threadCount != 0) {
          
				PrefUtils.log("yxz", "threadCount=" + threadCount);
PrefUtils.log("yxz","count="+count);
				Thread.sleep(100);
			}
			// The stored set is replaced only after every thread is done.
			PrefUtils.delIpSet(mContext);
			PrefUtils.setIpSet(mContext, spIps);
			mHandler.sendMessage(createMessage(GloableConstants.FINISHI_PING,
					null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also returns 0 when an exception was caught above.
		return 0;
	}

	private void Ping(final Handler mHandler, String ipString) {
		try {
			// 同时运行的ping线程不超过50个
			while (threadCount > 50) {
				Thread.sleep(2);

			}
			// The count rises before the thread starts, so PingAll cannot see zero while a ping is
			// pending.
			add();
			PrefUtils.log("yxz", "threadCount累加过程：" + threadCount);
			runPingIpProcess(ipString);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void runPingIpProcess(final String ipString) {
		Thread pingThread = new Thread() {

			@Override
			public void run() {
				// At most two ping runs per address, each sending two echo requests with a 7-byte
				// payload. The loop stops after the first run whose output has "ttl" or lacks
				// "Unreachable".
				for (int i = 0; i < 2; i++) {
					try {
						Process childProcess = Runtime.getRuntime().exec(
								"ping -c 2 -s 7 " + ipString);
						InputStream input = childProcess.getInputStream();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(input));
						String content = null;
						StringBuffer stringBuffer = new StringBuffer();
						PrefUtils.log_e("yxz", ipString+ "start-----------------------------");
						// Reads the process output to its end, which lasts until ping closes its
						// output.
						while ((content = in.readLine()) != null) {
							
							stringBuffer.append(content).append("\n");
						
						}
						PrefUtils.log("yxz", stringBuffer.append("\n").toString());
						if (stringBuffer != null) {
							
							
							if (stringBuffer.toString().contains("ttl")) {
								spIps.remove(ipString);
								PrefUtils.log_e("yxz", "第" + i + "次ping通ip:"
										+ ipString);
								break;

							} else if (!stringBuffer.toString().contains(
									"Unreachable")) {
								spIps.remove(ipString);
								PrefUtils.log_e("yxz", "第" + i + "次ping不通ip:"
										+ ipString + "既没有ttl，也没有Unreachable");
								break;
							} else {
								PrefUtils.log_e("yxz", "第" + i + "ping不通ip:"
										+ ipString + "sleep10ms");
								Thread.sleep(10);

							}
						}
						PrefUtils.log_e("yxz", ipString
								+ "end-----------------------------");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Runs after the loop whatever the outcome, because every exception inside is
				// caught; this keeps threadCount matched with add.
				reduce();
				PrefUtils.log("yxz", "threadCount累减过程：" + threadCount + "   "
						+ ipString + "ping操作结束");

			}
		};
		pingThread.start();
	}

	/**
	 * add and reduce are synchronized so that concurrent changes to threadCount are not lost.
	 */
	private synchronized void add() {
		threadCount++;
	}

	private synchronized void reduce() {
		threadCount--;
	}

	private Process pingItem(String ipString) throws IOException {
		Process childProcess = Runtime.getRuntime().exec(
				"ping -c 2 -s 7 " + ipString);
		InputStream input = childProcess.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		String content = null;
		StringBuffer stringBuffer = new StringBuffer();
		PrefUtils.log_e("yxz", ipString + "start-----------------------------");
		
		while ((content = in.readLine()) != null) {
			
			stringBuffer.append(content).append("\n");
			
		}
		PrefUtils.log("yxz", stringBuffer.append("\n").toString());
		PrefUtils.log_e("yxz", ipString + "end-----------------------------");

		return childProcess;

	}



	/**
	 * 创建一个Message
	 * 
	 * @param what
	 *            Message判断的值
	 * @param object
	 *            Message的对象
	 * @return 创建的Message
	 */
	public static Message createMessage(int what, Object object) {
		// Message.obtain takes an instance from the global pool. No target is set, so the message
		// must be sent through a Handler's sendMessage.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = object;
		return msg;
	}

	/*
	 * 判断是否为合法IP
	 */
	private boolean stringIsIp(String IP) {
		boolean b = false;
		if (IP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			String[] s = IP.split("\\.");
			if (Integer.parseInt(s[0]) <= 255)
				if (Integer.parseInt(s[1]) <= 255)
					if (Integer.parseInt(s[2]) <= 255)
						if (Integer.parseInt(s[3]) <= 255)
							b = true;
		}

		return b;
	}

	/*
	 * 判断设备的Mac地址是否合法
	 */
	private boolean stringIsMac(String val) {
		// Six two-digit hex groups joined by dashes, in either letter case; colon-separated forms
		// fail.
		String trueMacAddress = "([A-Fa-f0-9]{2}-){5}[A-Fa-f0-9]{2}";
		return val.matches(trueMacAddress);
	}

}
