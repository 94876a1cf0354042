/*
 * Drives the SSL application panel of an online client. Hosts are radio buttons; per-host buttons
 * for VNC, HTTP or HTTPS, and Wake-On-LAN are found by tooltip and checked at the loopback socket
 * each one reaches. The tray icon's popup menu is covered too. Each test listens on its port
 * before starting the client, so the connection under test cannot be missed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The client's SSL applications and its system tray icon. */
public class webvpn_sslappTest extends webvpn_testbed
{
	static List<String> hosts(webvpn_main wm)
	{
		// Texts of the radio buttons in component order, which is the order the hosts appear in.
		return all(wm.sslAppPanel, JRadioButton.class).stream().map(JRadioButton::getText).collect(Collectors.toList());
	}

	static void select(webvpn_main wm, String host) throws Exception
	{
		// Waits for the click to finish, so the next assertion sees the new selection.
		SwingUtilities.invokeAndWait(() -> button(wm.sslAppPanel, host).doClick());
	}

	@Test
	public void permittedHostsShowTheirButtonsOnlyOnline() throws Exception
	{
		fresh();
		webvpn_main wm = client("101");
		// The hosts are listed before the connection is up.
		assertEquals(List.of("Office PC", "Lab PC"), hosts(wm));
		select(wm, "Office PC");
		// Offline, a click does not select a host.
		assertFalse(button(wm.sslAppPanel, "Office PC").isSelected());
		online(wm);
		select(wm, "Office PC");
		assertTrue(button(wm.sslAppPanel, "Office PC").isSelected());
		// Office PC offers HTTP and Lab PC HTTPS, so the visible set depends on the selected host.
		assertEquals(List.of("VNC", "HTTP", "Wake-On-LAN"), visibleTips(wm));
		select(wm, "Lab PC");
		assertEquals(List.of("VNC", "HTTPS", "Wake-On-LAN"), visibleTips(wm));
	}

	static List<String> visibleTips(webvpn_main wm)
	{
		// Buttons are named by tooltip, which button() also matches.
		return all(wm.sslAppPanel, javax.swing.JButton.class).stream().filter(b -> b.isVisible()).map(b -> b.getToolTipText()).collect(Collectors.toList());
	}

	@Test
	public void vncStartsTheViewerOnTheHostsPort() throws Exception
	{
		fresh();
		// Listening on 15900 before the client starts, so the viewer's connection is accepted.
		try (ServerSocket vncServer = new ServerSocket(15900, 5, InetAddress.getLoopbackAddress()))
		{
			webvpn_main wm = client("101");
			online(wm);
			// a Java folder with a space in its name, as Windows' default install folder has
			wm.JavawFilePath = new File("target/java home").getAbsolutePath();
			// The client is expected to run bin\javaw.exe under JavawFilePath, so the file is
			// copied there.
			Files.copy(new File("stubs/windows/javaw.exe").toPath(), new File(wm.JavawFilePath + "\\bin\\javaw.exe").toPath(), StandardCopyOption.REPLACE_EXISTING);
			select(wm, "Office PC");
			click(button(wm.sslAppPanel, "VNC"));
			vncServer.setSoTimeout(30000);
			try (Socket viewer = vncServer.accept())
			{
				// Like an RFB server, the test sends its version first; the viewer echoes the 12
				// bytes back.
				viewer.getOutputStream().write("RFB 003.008\n".getBytes());
				byte[] version = new byte[12];
				new java.io.DataInputStream(viewer.getInputStream()).readFully(version);
				assertEquals("RFB 003.008\n", new String(version));
			}
			// Finds the viewer among this process's descendants by its jar, so host, port and
			// password can be checked as passed.
			String arguments = ProcessHandle.current().descendants().map(p -> String.join(" ", p.info().arguments().orElse(new String[0])))
				.filter(a -> a.contains("VncViewer.jar")).findFirst().orElse("");
			assertTrue(arguments, arguments.endsWith("VncViewer.jar HOST 127.0.0.1 PORT 15900 PASSWORD vncpass"));
		}
	}

	@Test
	public void httpOpensTheHostsPageInTheBrowser() throws Exception
	{
		fresh();
		try (ServerSocket web = new ServerSocket(18080, 5, InetAddress.getLoopbackAddress()))
		{
			webvpn_main wm = client("101");
			online(wm);
			select(wm, "Office PC");
			click(button(wm.sslAppPanel, "HTTP"));
			web.setSoTimeout(30000);
			try (Socket browser = web.accept())
			{
				// Only the request line is read; the browser connecting and asking for "/" is
				// enough.
				String request = new BufferedReader(new InputStreamReader(browser.getInputStream())).readLine();
				assertTrue(request, request.startsWith("GET / HTTP/"));
			}
		}
		finally
		{
			// GIO starts the browser apart from this process, so it is no descendant that cleanup() closes
			ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith(" http://127.0.0.1:18080")).forEach(ProcessHandle::destroy);
		}
	}

	@Test
	public void wakeOnLanSendsTheMagicPacket() throws Exception
	{
		fresh();
		// The server sends the magic packet to wolPort, which fresh() chose, so this socket
		// receives it.
		try (DatagramSocket udp = new DatagramSocket(wolPort, InetAddress.getLoopbackAddress()))
		{
			webvpn_main wm = client("101");
			online(wm);
			select(wm, "Office PC");
			click(button(wm.sslAppPanel, "Wake-On-LAN"));
			udp.setSoTimeout(30000);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			udp.receive(packet);
			byte[] expected = new byte[102];
			byte[] mac = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 };
			// 6 bytes of 0xFF, then the MAC 16 times, 102 bytes in all: i=6 takes mac[0], i=11
			// mac[5], i=12 mac[0] again.
			for (int i = 0; i < expected.length; i++) expected[i] = i < 6 ? (byte)0xFF : mac[(i - 6) % 6];
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
	}

	@Test
	public void trayShowsTheStatusWindowAndLogsOut() throws Exception
	{
		fresh();
		webvpn_main wm = client("101");
		online(wm);
		assertTrue(SystemTray.isSupported());
		// cleanup() removes all tray icons after each test, so index 0 is this client's icon.
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		PopupMenu menu = icon.getPopupMenu();
		MenuItem status = menu.getItem(0), logout = menu.getItem(1);
		assertEquals("Main Status", status.getLabel());
		// The window is hidden first, so showing it again proves the menu item's effect.
		SwingUtilities.invokeAndWait(() -> wm.statusFrame.setVisible(false));
		SwingUtilities.invokeAndWait(() -> status.getActionListeners()[0].actionPerformed(new ActionEvent(status, 0, "")));
		assertTrue(wm.statusFrame.isShowing());
		assertEquals("Logout", logout.getLabel());
		// invokeLater, not invokeAndWait, because the confirmation dialog is modal and would
		// block; answer() then answers it from this thread.
		SwingUtilities.invokeLater(() -> logout.getActionListeners()[0].actionPerformed(new ActionEvent(logout, 0, "")));
		assertEquals("Logging out will disrupt the connection. Do you wish to logout?", answer(JOptionPane.YES_OPTION));
		exited();
		assertTrue(server.sessions.isEmpty());
	}
}
