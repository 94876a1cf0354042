/*
 * Stand-in for a browser with the Java Plug-in: loads the applet webvpn_main from the classpath (run
 * with the built jar on it), gives it its code base and parameters, and an applet context whose
 * showDocument prints the URL. Like the plug-in, it sets deployment.user.tmp, shows the applet in a
 * window once init and start have run, and calls stop and destroy when the window closes. Run from the project's
 * root after sourcing stubs/windows/env.sh:
 *   java -cp target/webvpn.jar stubs/applet_host.java https://127.0.0.1:8443/webvpn/ [NAME=VALUE ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class applet_host implements AppletStub
{
	final URL codeBase;
	final Map<String,String> parameters = new HashMap<String,String>();
	final Applet applet;
	final JFrame frame = new JFrame();
	final AppletContext context = (AppletContext)Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] { AppletContext.class },
		(proxy, method, args) -> {
			if (method.getName().equals("showDocument")) System.out.println("[applet_host] showDocument " + args[0]);
			return null;
		});

	public static void main(String[] argv) throws Exception
	{
		applet_host host = new applet_host(argv);
		host.applet.init();
		host.applet.start();
		SwingUtilities.invokeLater(() -> host.frame.setVisible(true));
	}

	public applet_host(String[] argv) throws Exception
	{
		codeBase = new URL(argv[0]);
		for (int i = 1; i < argv.length; i++) parameters.put(argv[i].substring(0, argv[i].indexOf('=')), argv[i].substring(argv[i].indexOf('=') + 1));
		if (System.getProperty("deployment.user.tmp") == null) System.setProperty("deployment.user.tmp", System.getenv("TEMP") + "\\deployment\\tmp");
		applet = (Applet)Class.forName("webvpn_main").getDeclaredConstructor().newInstance();
		applet.setStub(this);
		SwingUtilities.invokeAndWait(() -> {
			frame.setTitle("SSL Web VPN - " + codeBase);
			frame.add(applet);
			frame.setSize(560, 330);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					applet.stop();
					applet.destroy();
					frame.dispose();
				}
			});
		});
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return context; }
	public void appletResize(int width, int height) { }
}
