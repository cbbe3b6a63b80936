/*
 * Stand-in for a LAN of network printers, for running EasyConfig on this machine.
 * It is not a printer and prints nothing: each printer it holds only answers
 * EasyConfig's UDP packets, from its own loopback address.
 *
 * Run:  java stubs/PrinterLan.java [MAC@IP ...]
 *       e.g. java stubs/PrinterLan.java 00-1A-2B-3C-4D-01@127.0.0.3 00-1A-2B-3C-4D-02@127.0.0.4
 * It listens on the address the app broadcasts to (-Deasyconfig.broadcast, 127.0.0.1
 * when unset), port 3289, and every printer hears each packet:
 *   "SPRT-Infor" query  -> answers "MAC\nmodel\nmaker\nserial"
 *   "SPRT-" set packet  -> (6 bytes MAC, 4 IP, 4 netmask, 4 gateway) when the MAC is
 *                          its own: takes that IP, netmask and gateway, prints them,
 *                          answers with its MAC first and from the new IP from then on.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterLan {

	static class Printer {
		String mac;
		String serial;
		DatagramSocket socket;

		Printer(String mac, String ip, String serial) throws Exception {
			this.mac = mac;
			this.serial = serial;
			socket = new DatagramSocket(0, InetAddress.getByName(ip));
		}

		void hear(byte[] data, SocketAddress sender) throws Exception {
			String text = new String(data, "ISO-8859-1");
			if (text.startsWith("SPRT-Infor")) {
				answer(mac + "\nStand-in printer\nPrinterLan\n" + serial, sender);
			} else if (text.startsWith("SPRT-") && data.length >= 23
					&& Arrays.equals(Arrays.copyOfRange(data, 5, 11), macBytes())) {
				InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(data, 11, 15));
				InetAddress netmask = InetAddress.getByAddress(Arrays.copyOfRange(data, 15, 19));
				InetAddress gateway = InetAddress.getByAddress(Arrays.copyOfRange(data, 19, 23));
				System.out.println(mac + " set IP " + ip.getHostAddress() + " netmask "
						+ netmask.getHostAddress() + " gateway " + gateway.getHostAddress());
				try {
					DatagramSocket moved = new DatagramSocket(0, ip);
					socket.close();
					socket = moved;
				} catch (SocketException e) {
					System.out.println(ip.getHostAddress() + " is not on this machine: answering from "
							+ socket.getLocalAddress().getHostAddress());
				}
				answer(mac + "\n" + ip.getHostAddress(), sender);
			}
		}

		byte[] macBytes() {
			String[] parts = mac.split("-");
			byte[] bytes = new byte[6];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(parts[i], 16);
			}
			return bytes;
		}

		void answer(String text, SocketAddress to) throws Exception {
			byte[] data = text.getBytes("ISO-8859-1");
			socket.send(new DatagramPacket(data, data.length, to));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			args = new String[] { "00-1A-2B-3C-4D-01@127.0.0.3", "00-1A-2B-3C-4D-02@127.0.0.4" };
		}
		List<Printer> printers = new ArrayList<Printer>();
		for (String arg : args) {
			String[] macAndIp = arg.split("@");
			printers.add(new Printer(macAndIp[0], macAndIp[1], "SN" + (printers.size() + 1)));
		}
		DatagramSocket lan = new DatagramSocket(new InetSocketAddress(
				System.getProperty("easyconfig.broadcast", "127.0.0.1"), 3289));
		System.out.println("listening with " + printers.size() + " printers");
		byte[] buffer = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			lan.receive(packet);
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			for (Printer printer : printers) {
				printer.hear(data, packet.getSocketAddress());
			}
		}
	}

}
