/*
 * Stand-in for the VPN appliance's web server. It serves /webvpn/ from the folder webvpn/ of the
 * server folder (the built webvpn.jar and VncViewer.jar from target/, the installer exe made from the
 * stand-ins in stubs/windows/, webvpn.log from the live VPN sessions), the CGIs under /cgi-bin/, and
 * the VPN end on the settings' TCP port, where each openvpn.exe stand-in gets the next free VIP of the
 * settings' pool. Users ("name password vncmember"), registered keys ("key vncmember") and the
 * one-time passwords ("otp": 1 or 0 for on or off, then one password a line) are plain files in the
 * server folder. Run from the project's root:
 *   java stubs/webvpn_server.java HTTPS_PORT [WOL_UDP_PORT [SERVER_FOLDER]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class webvpn_server
{
	final File root;
	final int wolPort;
	final HttpsServer https;
	final ServerSocket vpn;
	final boolean otpOn;
	final Set<String> otps;
	final int network, mask;
	/** live VPN sessions by VIP */
	final Map<String,Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String,Session>());

	class Session
	{
		Socket socket;
		String vip, authname = "-", pcname = "-";
		long rx, tx, start = System.currentTimeMillis();
	}

	public static void main(String[] argv) throws Exception
	{
		new webvpn_server(new File(argv.length > 2 ? argv[2] : "stubs/server"), Integer.parseInt(argv[0]), argv.length > 1 ? Integer.parseInt(argv[1]) : 9);
	}

	public webvpn_server(File root, int port, int wolPort) throws Exception
	{
		this.root = root;
		this.wolPort = wolPort;
		List<String> otp = lines("otp");
		otpOn = !otp.isEmpty() && otp.get(0).trim().equals("1");
		otps = Collections.synchronizedSet(new HashSet<String>(otp.subList(Math.min(1, otp.size()), otp.size())));
		String[] setting = lines("webvpn/webvpn_setting.conf").get(0).split(" ");
		mask = ip(setting[3]);
		network = ip(setting[2]) & mask;
		vpn = new ServerSocket(Integer.parseInt(setting[6]), 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/webvpn_server.p12"), "webvpn_stub".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "webvpn_stub".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/webvpn/", this::file);
		https.createContext("/cgi-bin/", this::cgi);
		https.start();
		System.out.println("[webvpn_server] https://127.0.0.1:" + port + "/webvpn/ and the VPN end on port " + setting[6]);
	}

	public void stop() throws Exception
	{
		https.stop(0);
		vpn.close();
		for (Session s : new ArrayList<Session>(sessions.values())) s.socket.close();
	}

	List<String> lines(String name) throws Exception
	{
		File f = new File(root, name);
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	static int ip(String s)
	{
		int v = 0;
		for (String b : s.split("\\.")) v = (v << 8) | Integer.parseInt(b);
		return v;
	}

	static String ip(int v)
	{
		return (v >>> 24) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
	}

	void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** GET /webvpn/NAME */
	void file(HttpExchange ex) throws java.io.IOException
	{
		String name = ex.getRequestURI().getPath().substring("/webvpn/".length());
		File f = new File(new File(root, "webvpn"), name);
		try
		{
			if (name.equals("webvpn.log")) reply(ex, 200, log().getBytes(StandardCharsets.UTF_8));
			else if (name.equals("webvpn_setup32.exe")) reply(ex, 200, installer("system32").getBytes(StandardCharsets.UTF_8));
			else if (name.equals("webvpn_setup64.exe")) reply(ex, 200, installer("SysWOW64").getBytes(StandardCharsets.UTF_8));
			else
			{
				if (name.equals("webvpn.jar")) f = new File("target/webvpn.jar");
				if (name.equals("VncViewer.jar")) f = new File("target/webvpn-VncViewer.jar");
				reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(ex, 500, new byte[0]);
		}
	}

	/** webvpn.log: one line a session, "no vip authname pcname realip realport rx tx "start time" uptime" */
	String log()
	{
		StringBuilder b = new StringBuilder("# no vip authname pcname realip realport rx tx \"start time\" uptime\n");
		int no = 0;
		synchronized (sessions)
		{
			for (Session s : sessions.values())
			{
				b.append(++no).append(' ').append(s.vip).append(' ').append(s.authname).append(' ').append(s.pcname).append(' ')
					.append(s.socket.getInetAddress().getHostAddress()).append(' ').append(s.socket.getPort()).append(' ')
					.append(s.rx).append(' ').append(s.tx).append(" \"").append(new Date(s.start)).append("\" ")
					.append((System.currentTimeMillis() - s.start) / 1000).append("\n");
			}
		}
		return b.toString();
	}

	/** the self-extracting package: a script that puts the package's files into %SystemRoot%\FOLDER\webvpn\ */
	String installer(String folder) throws Exception
	{
		StringBuilder b = new StringBuilder("#!/bin/bash\n# Stand-in for the VPN package's self-extracting installer\n");
		b.append("d=\"$SystemRoot\\\\").append(folder).append("\\\\webvpn\\\\\"\nmkdir -p \"$d\"\n");
		for (String exe : new String[] { "openvpn.exe", "tapinstall.exe" })
		{
			b.append("cat > \"${d}").append(exe).append("\" <<'WEBVPN_EOF'\n")
				.append(new String(Files.readAllBytes(new File("stubs/windows/" + exe).toPath()), StandardCharsets.UTF_8))
				.append("WEBVPN_EOF\nchmod +x \"${d}").append(exe).append("\"\n");
		}
		b.append("for f in openvpnserv.exe openssl.exe liblzo2-2.dll ssleay32.dll tap0901.sys libeay32.dll libpkcs11-helper-1.dll libssl32.dll OemWin2k.inf tap0901.cat; do echo \"$f\" > \"${d}$f\"; done\n");
		b.append("echo ").append(lines("webvpn/webvpn_info.txt").get(0).trim()).append(" > \"${d}webvpn_ver.txt\"\n");
		return b.toString();
	}

	static String base64(String s)
	{
		return s == null ? "" : new String(Base64.getDecoder().decode(s), StandardCharsets.ISO_8859_1);
	}

	/** the words after KEY on the line of FILE that starts with KEY, or null */
	String lookup(String file, String key) throws Exception
	{
		for (String line : lines(file))
		{
			String[] w = line.trim().split("\\s+", 2);
			if (w.length > 1 && w[0].equals(key)) return w[1];
		}
		return null;
	}

	/** GET /cgi-bin/NAME.cgi?q=… */
	void cgi(HttpExchange ex) throws java.io.IOException
	{
		Map<String,String> q = new HashMap<String,String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String cgi = ex.getRequestURI().getPath().substring("/cgi-bin/".length()), answer = "0";
		try
		{
			if (cgi.equals("webvpn_login.cgi") && "6".equals(q.get("q")))
			{
				answer = otpOn ? "1" : "0";
			}
			else if (cgi.equals("webvpn_login.cgi") && "4".equals(q.get("q")))
			{
				String vnc = q.get("key") == null || q.get("key").isEmpty() ? null : lookup("keys", q.get("key"));
				answer = vnc == null ? "0" : "1 " + vnc;
			}
			else if (cgi.equals("webvpn_login.cgi") && "5".equals(q.get("q")))
			{
				String user = base64(q.get("authname")), password = base64(q.get("password"));
				String entry = lookup("users", user);
				if (entry != null && entry.split("\\s+")[0].equals(password) && (!otpOn || otps.remove(q.get("otpwd"))))
					answer = "1 " + entry.split("\\s+")[1];
			}
			else if (cgi.equals("webvpn_report.cgi") && sessions.get(q.get("vip")) != null)
			{
				Session s = sessions.get(q.get("vip"));
				if ("2".equals(q.get("q")))
				{
					s.authname = base64(q.get("authname"));
					s.pcname = base64(q.get("pcname"));
				}
				else if ("3".equals(q.get("q")))
				{
					sessions.remove(s.vip);
					s.socket.getOutputStream().write("RESET\n".getBytes());
					s.socket.close();
				}
				answer = "1";
			}
			else if (cgi.equals("webvpn_sslapp.cgi") && "5".equals(q.get("q")))
			{
				String[] hex = q.get("WOLmac").split("[:-]");
				byte[] magic = new byte[6 + 16 * 6];
				for (int i = 0; i < magic.length; i++)
					magic[i] = i < 6 ? (byte)0xFF : (byte)Integer.parseInt(hex[(i - 6) % 6], 16);
				DatagramSocket udp = new DatagramSocket();
				udp.send(new DatagramPacket(magic, magic.length, InetAddress.getLoopbackAddress(), wolPort));
				udp.close();
				answer = "1";
			}
			System.out.println("[webvpn_server] " + cgi + " q=" + q.get("q") + " -> " + answer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		reply(ex, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** the VPN end: "PUSH vip netmask servervip gateway" or "FULL"; then a PONG for each PING */
	void accept()
	{
		while (!vpn.isClosed())
		{
			try
			{
				Socket socket = vpn.accept();
				new Thread(() -> session(socket)).start();
			}
			catch (Exception e)
			{
			}
		}
	}

	void session(Socket socket)
	{
		Session s = new Session();
		s.socket = socket;
		synchronized (sessions)
		{
			for (int host = network + 2; s.vip == null && host < (network | ~mask); host++)
			{
				if (!sessions.containsKey(ip(host))) s.vip = ip(host);
			}
			if (s.vip != null) sessions.put(s.vip, s);
		}
		try
		{
			OutputStream out = socket.getOutputStream();
			String push = s.vip == null ? "FULL\n" : "PUSH " + s.vip + " " + ip(mask) + " " + ip(network + 1) + " " + ip(network + 1) + "\n";
			out.write(push.getBytes());
			s.tx += push.length();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String line; s.vip != null && (line = in.readLine()) != null; )
			{
				s.rx += line.length() + 1;
				out.write("PONG\n".getBytes());
				s.tx += 5;
			}
		}
		catch (Exception e)
		{
		}
		if (s.vip != null) sessions.remove(s.vip, s);
		try { socket.close(); } catch (Exception e) { }
	}
}
