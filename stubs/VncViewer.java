/*
 * Stand-in for VncViewer.jar, the VNC viewer that the web server serves (built into
 * target/webvpn-VncViewer.jar): started as "HOST h PORT p PASSWORD pw", it connects to h:p, exchanges
 * the RFB version line with the VNC server and shows a window titled with the host.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class VncViewer
{
	public static void main(String[] argv) throws Exception
	{
		String host = null, port = "5900";
		for (int i = 0; i + 1 < argv.length; i += 2)
		{
			if (argv[i].equals("HOST")) host = argv[i + 1];
			if (argv[i].equals("PORT")) port = argv[i + 1];
		}
		Socket socket = new Socket(host, Integer.parseInt(port));
		byte[] version = new byte[12];
		new DataInputStream(socket.getInputStream()).readFully(version);
		OutputStream out = socket.getOutputStream();
		out.write(version);
		out.flush();
		JFrame frame = new JFrame("VNC " + host);
		frame.add(new JLabel("Connected to " + host + ":" + port + " (" + new String(version).trim() + ")"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
