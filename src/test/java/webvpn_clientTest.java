/*
 * Each test resets the PC folder and the server with fresh(), starts the client through client()
 * on a background thread and waits for online() or for a dialog. It then checks what the client
 * left behind: installed files, registry imports, c:\debug.log, status window labels and sessions
 * on the server. Failure cases use fails(), which expects exactly one dialog message and then an
 * exit with status 0, trapped by the testbed's security manager. The client updates its window and
 * reports to the server from its own threads, so most checks poll every 100 ms instead of
 * asserting at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import javax.swing.JOptionPane;
import org.junit.Test;

/** The client, started as the login page starts it, against the web server and Windows stand-ins. */
public class webvpn_clientTest extends webvpn_testbed
{
	/**
	 * The four files the first start leaves in TEMP and a confirmed logout removes; the loops pass
	 * each name as the assertion message, so a failure names the file.
	 */
	static final String[] CERTIFICATES = { "ca.crt", "client.crt", "static.key", "client.key" };
	/**
	 * Header of the TAP connection's registry key under ControlSet001, as expected in
	 * registry.import; the ControlSet002 form is derived from it with replace.
	 */
	static final String TAP_CONNECTION = "[HKEY_LOCAL_MACHINE\\SYSTEM\\ControlSet001\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}\\{7C5D3A2B-1E4F-4A6B-9C8D-0E1F2A3B4C5D}\\Connection]";

	@Test
	public void systemIdIsTheMd5OfTheRegistryIdsAndTheMac() throws Exception
	{
		fresh();
		webvpn_main wm = new webvpn_main();
		wm.inAnApplet = false;
		webvpn_client ct = new webvpn_client(wm);
		// Expected registry and hardware ids, each ending in ';', in the order system_id must join
		// them.
		String ids = "46,41,43,50,f4,00,00,00,04,cc,50,43,56,45,4e,44,50,43,46,41,43,50,30,31,01,00,00,00,41,53,4c,20,61,00,00,00;"
			+ "Intel64Family6Model158Stepping10;Intel(R)Core(TM)i5-8400CPU@2.80GHz;"
			+ "WDCWD5000AAKX-00ERMA0;8a2b4c6d-00000000-A;{2A3B4C5D-6E7F-4081-92A3-B4C5D6E7F809};";
		// The expected value appends the MAC and a final ';' and hashes with an empty key, so any
		// change in order or separators in system_id fails here.
		assertEquals(new webvpn_md5().md5(ids + ct.mac_addr(wm) + ";", ""), ct.system_id(wm));
	}

	@Test
	public void firstStartInstallsConnectsAndCounts() throws Exception
	{
		fresh();
		webvpn_main wm = client("101");
		online(wm);
		// install, certificates, TAP device and its connection's name
		assertEquals("1.0.1\n", read(OPENVPN_PATH + "webvpn_ver.txt"));
		for (String c : CERTIFICATES) assertTrue(c, new File(OSTMP_PATH + c).exists());
		assertEquals("enabled\n", read(TAP_DEVICES));
		String imported = read(System.getenv("SystemRoot") + "\\registry.import");
		assertTrue(imported.contains(TAP_CONNECTION + "\n\"Name\"=\"SSL Web VPN\""));
		// the device's ids, collected from the first network key, serve the second too
		assertTrue(imported.contains(TAP_CONNECTION.replace("ControlSet001", "ControlSet002") + "\n\"Name\"=\"SSL Web VPN\""));
		// In regedit's import format a leading '-' inside the brackets deletes the key, so the
		// import must remove this other adapter key.
		assertTrue(imported.contains("[-HKEY_LOCAL_MACHINE\\SYSTEM\\ControlSet001\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}\\{9E8F7A6B-5C4D-4E3F-A2B1-C0D9E8F7A6B5}]"));
		// openvpn.exe with the settings' options; the status window; the q=2 report
		assertTrue(read("c:\\debug.log").contains("--keepalive 5 60 --cipher AES-128-CBC --proto tcp-client --comp-lzo --remote 127.0.0.1 " + vpnPort + " "));
		shows(wm.statusFrame, "10.8.0.1", "10.8.0.2", "AES-128", "192.168.1.0 / 24", "172.16.0.0 / 16");
		// The icon is compared by reference, so the client must set the very ICON_ON object; the
		// loop allows up to 10 s.
		for (int i = 0; i < 100 && wm.JL_CONNECTION_STATUS.getIcon() != wm.ICON_ON; i++) Thread.sleep(100);
		assertEquals(wm.ICON_ON, wm.JL_CONNECTION_STATUS.getIcon());
		// authname changes from "-" only when the client's q=2 report reaches the server for its
		// VIP.
		for (int i = 0; i < 100 && !"alice".equals(server.sessions.get("10.8.0.2").authname); i++) Thread.sleep(100);
		assertEquals("alice", server.sessions.get("10.8.0.2").authname);
		// traffic and uptime from webvpn.log, the uptime counting on
		for (int i = 0; i < 100 && wm.JL_RX_TX.getText().equals("0 / 0"); i++) Thread.sleep(100);
		// A number, one or more spaces, a slash, a number and a trailing space.
		assertTrue(wm.JL_RX_TX.getText().matches("[0-9.]+ +/ [0-9.]+ "));
		String uptime = wm.JL_UPTIME.getText();
		// The uptime must still be in its first ten seconds.
		assertTrue(uptime.matches("0D 00:00:0[0-9]"));
		// After more than two seconds the label must have moved on, which shows it keeps counting.
		Thread.sleep(2100);
		assertNotEquals(uptime, wm.JL_UPTIME.getText());
	}

	@Test
	public void logoutAsksThenStopsReportsAndRemovesTheCertificates() throws Exception
	{
		fresh();
		webvpn_main wm = client("101");
		online(wm);
		click(button(wm.statusFrame, "Logout"));
		// The first answer is No, so the connection must stay up.
		assertEquals("Logging out will disrupt the connection. Do you wish to logout?", answer(JOptionPane.NO_OPTION));
		// This pause gives a client that ignored the No time to disconnect before the session is
		// checked.
		Thread.sleep(1500);
		assertNotNull(server.sessions.get("10.8.0.2"));
		click(button(wm.statusFrame, "Logout"));
		answer(JOptionPane.YES_OPTION);
		// The second answer is Yes; exited() requires an exit status of exactly 0.
		exited();
		assertTrue(server.sessions.isEmpty());
		for (String c : CERTIFICATES) assertFalse(c, new File(OSTMP_PATH + c).exists());
	}

	@Test
	public void sameVersionKeepsThePackageNewerReinstallsIt() throws Exception
	{
		fresh();
		// preinstall() runs the same installer the client would, so the version file matches the
		// server's webvpn_info.txt.
		preinstall();
		write(new File(OPENVPN_PATH + "openssl.exe"), "kept");
		write(new File(TAP_DEVICES), "disabled\n");
		online(client("101"));
		assertEquals("kept", read(OPENVPN_PATH + "openssl.exe"));
		// a disabled TAP device is enabled
		assertEquals("enabled\n", read(TAP_DEVICES));
		// Stops the first client and the server before a second run; @After calls cleanup() again
		// at the end.
		cleanup();

		// No fresh() here, so the installed 1.0.1 package stays; a higher version on the server
		// must replace it, which the installer's own openssl.exe content proves.
		write(new File(SERVER, "webvpn/webvpn_info.txt"), "1.0.2\n");
		start("1", "255.255.255.0", freePort());
		online(client("101"));
		assertEquals("openssl.exe\n", read(OPENVPN_PATH + "openssl.exe"));
		assertEquals("1.0.2\n", read(OPENVPN_PATH + "webvpn_ver.txt"));
	}

	@Test
	public void unwritableSystemRootAsksToRunAsAdministrator() throws Exception
	{
		fresh();
		// A directory where the client writes its probe file makes that write fail.
		new File(SYS_PATH + "webvpn_write.tmp").mkdir();
		fails("Write permission denied. Please run as administrator to launch the browser.");
	}

	@Test
	public void serverNotEnabledOrUnreadableSettingsWarnAndExit() throws Exception
	{
		// Enable flag "0" in the settings.
		fresh("0", "255.255.255.0", 0, "0");
		fails("Warning ! VPN server not started.");
		// An empty settings file is served as is, because the running server reads the file only
		// when it is constructed.
		write(new File(SERVER, "webvpn/webvpn_setting.conf"), "");
		fails("Warning ! VPN server not started.");
	}

	@Test
	public void certificateThatDoesNotNameTheHostIsRefused() throws Exception
	{
		fresh();
		webvpn_main wm = new webvpn_main();
		wm.inAnApplet = false;
		assertNotNull(wm.getURLStream(wm, new URL(codeBase() + "close.html")));
		// 127.0.0.2 reaches the same server, whose certificate names 127.0.0.1 and localhost
		try (ServerSocket relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2")))
		{
			// The relay copies bytes both ways without touching TLS, so the client sees the
			// server's own certificate on 127.0.0.2.
			background(() -> {
				try (Socket a = relay.accept(); Socket b = new Socket("127.0.0.1", port))
				{
					new Thread(() -> { try { b.getInputStream().transferTo(a.getOutputStream()); } catch (Exception e) { } }).start();
					a.getInputStream().transferTo(b.getOutputStream());
				}
				catch (Exception e)
				{
				}
			});
			// getURLStream gives null, not an exception, when the certificate does not match the
			// host.
			assertNull(wm.getURLStream(wm, new URL("https://127.0.0.2:" + relay.getLocalPort() + "/webvpn/close.html")));
		}
	}

	@Test
	public void serverEndsTheSession() throws Exception
	{
		fresh();
		online(client("101"));
		get("/cgi-bin/webvpn_report.cgi?q=3&vip=10.8.0.2");
		assertEquals("The server has terminated the connection.", answer(JOptionPane.OK_OPTION));
		exited();
	}

	@Test
	public void brokenConnectionDisconnects() throws Exception
	{
		fresh();
		online(client("101"));
		// Closing the server closes the client's VPN socket.
		server.stop();
		assertEquals("VPN session is disconnected.", answer(JOptionPane.OK_OPTION));
		exited();
		// Leaves a running server for cleanup() to stop.
		start("1", "255.255.255.0", freePort());
	}

	@Test
	public void fullServerRefuses() throws Exception
	{
		fresh("1", "255.255.255.252", 0, "0");
		try (Socket other = new Socket("127.0.0.1", vpnPort))
		{
			// Blocks until the PUSH arrives, so this socket holds the only VIP before the client
			// connects.
			other.getInputStream().read();
			fails("The server has reached its maximum number of connections, please try again later.");
		}
	}

	@Test
	public void busyTapDeviceIsReleased() throws Exception
	{
		fresh();
		preinstall();
		write(new File(TAP_DEVICES), "enabled\n");
		// another openvpn.exe holds the device until cleanup()
		new ProcessBuilder("flock", TAP_DEVICES + ".lock", "sleep", "60").start();
		// Gives flock time to take the lock before the client starts.
		Thread.sleep(300);
		fails("The VPN connection is currently in use.");
		// The busy device is left disabled afterwards.
		assertEquals("disabled\n", read(TAP_DEVICES));
	}

	@Test
	public void missingTapDeviceMeansAnIncompleteInstallation() throws Exception
	{
		fresh();
		preinstall();
		// Without this file the client treats the package as incomplete.
		new File(OPENVPN_PATH + "OemWin2k.inf").delete();
		fails("The VPN client installation is incomplete, please close all your browsers and retry again.");
	}

	@Test
	public void noServerAfterThreeTries() throws Exception
	{
		fresh("1", "255.255.255.0", freePort(), "0");
		// The port stays reserved but refuses connections, so every attempt by the client fails.
		server.vpn.close();
		fails("Unable to establish the VPN connection.");
	}
}
