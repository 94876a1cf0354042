import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.After;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the tests share: the web server stand-in on a copy of stubs/server, a fresh Windows folder
 * (stubs/windows/env.sh), System.exit of webvpn_main trapped, its modal dialogs answered, and its
 * windows and processes closed after each test.
 */
public class webvpn_testbed
{
	static final String SETTING = "%s 4 10.8.0.0 %s AES-128 TCP %d 0 0.0.0.0 0.0.0.0 0 0.0.0.0 0.0.0.0 5 60 default_ca default_server default_client 1";
	static final String SYS_PATH = System.getenv("SystemRoot") + "\\system32\\";
	static final String OPENVPN_PATH = SYS_PATH + "webvpn\\";
	static final String OSTMP_PATH = System.getenv("TEMP") + "\\";
	static final String TAP_DEVICES = System.getenv("SystemRoot") + "\\tapdevices";
	static final File SERVER = new File("target/server");
	static volatile Integer exitStatus;
	static webvpn_server server;
	static int port, vpnPort, wolPort;
	static Process trayer;

	static
	{
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p)
			{
			}

			public void checkExit(int status)
			{
				for (StackTraceElement e : new Throwable().getStackTrace())
				{
					if (e.getClassName().equals("webvpn_main"))
					{
						exitStatus = status;
						throw new SecurityException("System.exit(" + status + ") of webvpn_main");
					}
				}
			}
		});
		try
		{
			// a system tray on the display, before AWT starts
			trayer = new ProcessBuilder("trayer").start();
			Runtime.getRuntime().addShutdownHook(new Thread(trayer::destroy));
			Thread.sleep(1500);
		}
		catch (Exception e)
		{
		}
	}

	/** a fresh PC and the server stand-in with these settings ("1" enabled, netmask, VPN port) and one-time password switch */
	static void fresh(String enable, String netmask, int vpn, String otp) throws Exception
	{
		exitStatus = null;
		for (File f : new File(System.getenv("WEBVPN_WINDOWS")).listFiles())
		{
			if (f.getName().startsWith("windows") || f.getName().startsWith("temp")) delete(f);
		}
		new File("c:\\debug.log").delete();
		delete(SERVER);
		try (Stream<java.nio.file.Path> files = Files.walk(new File("stubs/server").toPath()))
		{
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>)files::iterator)
				Files.copy(p, SERVER.toPath().resolve(new File("stubs/server").toPath().relativize(p)));
		}
		write(new File(SERVER, "otp"), otp + "\n123456\n654321\n");
		wolPort = freePort();
		start(enable, netmask, vpn > 0 ? vpn : freePort());
	}

	/** the server stand-in on new ports */
	static void start(String enable, String netmask, int vpn) throws Exception
	{
		vpnPort = vpn;
		write(new File(SERVER, "webvpn/webvpn_setting.conf"), String.format(SETTING, enable, netmask, vpnPort) + "\n");
		port = freePort();
		server = new webvpn_server(SERVER, port, wolPort);
	}

	static void fresh() throws Exception
	{
		fresh("1", "255.255.255.0", 0, "0");
	}

	@After
	public void cleanup() throws Exception
	{
		ProcessHandle.current().descendants().filter(p -> trayer == null || p.pid() != trayer.pid()).forEach(ProcessHandle::destroyForcibly);
		SwingUtilities.invokeAndWait(() -> {
			if (SystemTray.isSupported())
			{
				for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) SystemTray.getSystemTray().remove(icon);
			}
			for (Window w : Window.getWindows()) w.dispose();
		});
		server.stop();
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void delete(File f) throws Exception
	{
		if (!f.exists()) return;
		try (Stream<java.nio.file.Path> files = Files.walk(f.toPath()))
		{
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	static void write(File f, String text) throws Exception
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
	}

	static String codeBase()
	{
		return "https://127.0.0.1:" + port + "/webvpn/";
	}

	/** GET from the server stand-in */
	static String get(String path) throws Exception
	{
		try (InputStream in = new URL("https://127.0.0.1:" + port + path).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** the VPN package, installed as the client's first start installs it */
	static void preinstall() throws Exception
	{
		Files.write(new File(OSTMP_PATH + "webvpn_setup32.exe").toPath(), get("/webvpn/webvpn_setup32.exe").getBytes(StandardCharsets.ISO_8859_1));
		new ProcessBuilder("cmd.exe", "/C", OSTMP_PATH + "webvpn_setup32.exe").start().waitFor();
	}

	/** runs it in a thread of its own, where webvpn_main may show modal dialogs and exit */
	static void background(Runnable r)
	{
		new Thread(() -> {
			try
			{
				r.run();
			}
			catch (SecurityException e)
			{
			}
		}).start();
	}

	/** the login page in the browser stand-in */
	static webvpn_main applet() throws Exception
	{
		applet_host host = new applet_host(new String[] { codeBase() });
		background(() -> {
			host.applet.init();
			host.applet.start();
			SwingUtilities.invokeLater(() -> host.frame.setVisible(true));
		});
		return (webvpn_main)host.applet;
	}

	/** the client as the login page starts it; the webvpn_main behind its Logout button, or null when it shows a dialog first */
	static webvpn_main client(String vnc) throws Exception
	{
		background(() -> webvpn_main.main(new String[] { "-URL", codeBase(), "-LANG", "0", "-AUTH", "2", "-AUTHMATCH", "1",
			"-VNC", vnc, "-dLEVEL", "7", "-USERNAME", "alice", "-PWD", "secret1" }));
		for (int i = 0; i < 300; i++, Thread.sleep(100))
		{
			for (Window w : Window.getWindows())
			{
				for (AbstractButton b : all(w, AbstractButton.class))
				{
					if (b.getText().equals("Logout") && b.isShowing()) return (webvpn_main)b.getActionListeners()[0];
				}
			}
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) return null;
		}
		throw new AssertionError("no status window");
	}

	static void online(webvpn_main wm) throws Exception
	{
		for (int i = 0; i < 600 && !wm.CLIENT_ONLINE_FLAG; i++) Thread.sleep(100);
		if (!wm.CLIENT_ONLINE_FLAG) throw new AssertionError("not online");
	}

	static <T> List<T> all(Component c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
		{
			for (Component child : ((Container)c).getComponents()) found.addAll(all(child, type));
		}
		return found;
	}

	/** the texts of the labels and buttons that show in it */
	static List<String> texts(Component c)
	{
		List<String> texts = new ArrayList<String>();
		for (JLabel l : all(c, JLabel.class)) if (l.isShowing()) texts.add(l.getText());
		for (AbstractButton b : all(c, AbstractButton.class)) if (b.isShowing()) texts.add(b.getText());
		return texts;
	}

	/** waits for these texts to show in it, as the program shows them on a later paint */
	static void shows(Component c, String... wanted) throws Exception
	{
		for (int i = 0; i < 300 && !texts(c).containsAll(List.of(wanted)); i++) Thread.sleep(100);
		assertTrue(texts(c).toString(), texts(c).containsAll(List.of(wanted)));
	}

	static AbstractButton button(Component c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class)) if (text.equals(b.getText()) || text.equals(b.getToolTipText())) return b;
		throw new AssertionError("no button " + text);
	}

	static void click(AbstractButton b)
	{
		SwingUtilities.invokeLater(b::doClick);
	}

	/** waits for a modal dialog, answers it with the option and gives its message */
	static String answer(Object option) throws Exception
	{
		for (int i = 0; i < 600; i++, Thread.sleep(100))
		{
			for (Window w : Window.getWindows())
			{
				List<JOptionPane> panes = all(w, JOptionPane.class);
				if (w instanceof JDialog && w.isShowing() && !panes.isEmpty())
				{
					SwingUtilities.invokeAndWait(() -> panes.get(0).setValue(option));
					while (w.isShowing()) Thread.sleep(50);
					return String.valueOf(panes.get(0).getMessage());
				}
			}
		}
		throw new AssertionError("no dialog");
	}

	/** the client shows this message and exits */
	static void fails(String message) throws Exception
	{
		client("101");
		assertEquals(message, answer(JOptionPane.OK_OPTION));
		exited();
	}

	static void exited() throws Exception
	{
		for (int i = 0; i < 600 && exitStatus == null; i++) Thread.sleep(100);
		if (!Integer.valueOf(0).equals(exitStatus)) throw new AssertionError("no exit");
	}
}
