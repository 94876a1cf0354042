/*
 * Runs a browser VPN client in two modes: an applet that shows a login panel, and a standalone
 * copy that shows a connection status window. The applet authenticates against the server's login
 * CGI, first with machine details only and then with typed credentials. It then launches a second
 * JVM on the downloaded client jar, passing settings as arguments and the password on standard
 * input. The launched copy builds the status frame, creates a marker file in the client's temp
 * directory, and reports connection events to the report CGI. The applet waits for that marker,
 * deletes it and exits. CURRENT_PROCESS orders init, start and paint.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Implements the applet lifecycle itself and listens to its own buttons. The helper objects are
 * constructed with this instance, and many fields here are package-visible so that they can reach
 * them.
 */
public class webvpn_main extends JApplet implements ActionListener, ItemListener, Runnable
{
	static final long  serialVersionUID = 1L;
	
	/**
	 * Debug levels are bits: debug writes a message when its mode bit is set in dLEVEL. So dLEVEL
	 * 3 shows dLOW and dMEDIUM messages but not dHIGH ones, and 0 shows nothing.
	 */
	final int dNONE 	= 0x00;
	final int dLOW 		= 0x01;
	final int dMEDIUM 	= 0x02;
	final int dHIGH 	= 0x04;
	
	/**
	 * Request kinds for authentication. The first two go to the login CGI and return a result
	 * code; the last three go to the report CGI. Any other value makes authentication return 0
	 * without sending a request.
	 */
	final int Hardware_Auth = 0x01;
	final int Normal_Auth = 0x02;
	final int Information_Normal = 0x03;
	final int Information_Hardware = 0x04;
	final int Information_Disconnect = 0x05;
	
	/**
	 * Only SHOW_UI changes anything in update_status; with any other value it just revalidates and
	 * repaints the panel.
	 */
	final int INIT_UI = 0;
	final int HIDE_UI = 1;
	final int SHOW_UI = 2;
	
	/**
	 * Phases stored in CURRENT_PROCESS. init sets PROC_INIT before calling start, and start sets
	 * PROC_START when it is done. start and paint sleep in one-second steps until the phase they
	 * need has been reached.
	 */
	private final int PROC_INIT = 0;
	private final int PROC_START = 1;
	private final int PROC_PAINT = 2;
	private final int PROC_UPDATE = 3;
	
	/**
	 * Number of languages. It must equal the length of LANG, because getLanguage fills indexes 0
	 * to lang_num-1 of every string array, using LANG[i] as the key suffix.
	 */
	private final int lang_num = 3;
	/**
	 * After this many failed normal logins, update closes the login UI once the warning dialog has
	 * been dismissed.
	 */
	private final int WRONG_LOGIN_MAX = 3;
	private final String[] LANG = { "_eng", "_ch", "_sch"};
	/**
	 * Sent, encoded, in place of an empty username, password or PC name, so the server always
	 * receives a value. Hardware authentication leaves username and PC name empty instead.
	 */
	private final String AUTH_EMPTY_STR = "^o^";
	/**
	 * A username containing this marker, together with the matching password, only changes the
	 * debug level in actionPerformed and is never sent to the server.
	 */
	private final String DEBUG_USERNAME = "@debug_user";
	private final String DEBUG_PASSWORD = "<DEBUG_PASSWORD>";
	
	/**
	 * Appended to the code base in init to form the URLs of the server-side configuration files.
	 */
	private final String WebvpnSettingConfFile 	= "webvpn_setting.conf";
	private final String WebvpnSubnetConfFile 	= "webvpn_subnet.conf";
	private final String WebvpnVNCConfFile 		= "webvpn_vnc.conf";
	private final String CloseHtmlFile 			= "close.html";
	/**
	 * Marker file in ct.OSTMP_PATH. The standalone copy creates it at the end of its init, and the
	 * applet's close_login_ui waits for it and deletes it before exiting.
	 */
	private final String CheckMainJarTmpFile	= "webvpn.jar.tmp";
	private final String S_COMMAND_LOGOUT 		= "logout";
	
	/**
	 * Placeholders shown in the status window until real values are known. update_status falls
	 * back to the two IP defaults when the matching value is null.
	 */
	private final String DEFAULT_SERVER_IP_STR 	= "0.0.0.0";
	private final String DEFAULT_CLIENT_IP_STR 	= "0.0.0.0";
	private final String DEFAULT_ALGORITHM_STR 	= "---";
	private final String DEFAULT_RX_TX_STR 		= "0 / 0";
	private final String DEFAULT_UPTIME_STR 	= "0D 00:00:00";
	private final String DEFAULT_SUBNET_STR 	= "0.0.0.0/0";
	
	final ClassLoader CL_FILE = getClass().getClassLoader();
	private final Toolkit tk = Toolkit.getDefaultToolkit(); 
	private Dimension screenSize = null;
	/**
	 * Used only when tk.getScreenSize returns null. Otherwise init replaces them with the real
	 * screen size and the caption-based height that do_pack_status uses.
	 */
	private int  screenHeight = 768;
	private int  screenWidth = 1024;
	private int  titleBarHeight = 3 * 512;
	
	/**
	 * Scratch File reused by init, close_login_ui and debug for the log and marker files; no
	 * method relies on its previous value.
	 */
	private File F_file = null;
	/**
	 * Current debug bitmask. It is set from -dLEVEL in standalone mode or by the debug login, and
	 * init deletes old log files when it is 0.
	 */
	int dLEVEL = 0;
	/**
	 * index selects the language: 0 English, and 1 and 2 the two Chinese sets, matching LANG.
	 * auth_success is 0 before login, 1 after hardware authentication and 2 after normal
	 * authentication, and is passed on as -AUTH.
	 */
	int index = 0, progress = 0, auth_success = 0;
	/**
	 * CURRENT_PROCESS starts at -1 so that start and paint wait for init. WRONG_LOGIN_COUNT counts
	 * failed normal logins. authMatch holds the last normal authentication result and is sent back
	 * as authmatch and -AUTHMATCH.
	 */
	private int CURRENT_PROCESS = -1, WRONG_LOGIN_COUNT = 0, authMatch = 0;
	String vnc_member = null;
	String[] mainArgs;
	/**
	 * Holds the java.home path, or the literal default when that property is absent.
	 * actionPerformed appends the bin javaw.exe path only in the first case.
	 */
	String JavawFilePath = System.getProperty("java.home", "javaw.exe");
	/**
	 * main sets this to false. It decides where debug output goes, how configuration strings are
	 * read and how HTTPS connections are opened.
	 */
	boolean inAnApplet = true;
	/**
	 * The two modes: the applet keeps login on and install off, and main reverses both before
	 * calling init.
	 */
	private boolean DO_LOGIN_FLAG = true, DO_INSTALL_FLAG = false;
	private boolean SHOW_LOGIN_UPDATE_FLAG = false, SHOW_LOGIN_WRONG_MESSAGE_FLAG = false;
	/**
	 * NEWADD_JITEM_FLAG makes the first SHOW_UI update fill in the subnet labels once.
	 * NEED_CHECK_TAP_DEVICE_FLAG makes start run the progress bar helper only once.
	 */
	private boolean NEWADD_JITEM_FLAG = true, NEED_CHECK_TAP_DEVICE_FLAG = true;
	boolean NEED_UPDATE_CLIENT_NORMAL_INFO_FLAG = false, NEED_UPDATE_CLIENT_HARDWARE_INFO_FLAG = false;
	/**
	 * Package-visible flags read by update_status. It loops while PROGRESSBAR_FINISH_FLAG is set
	 * and ends the loop after it sees CLIENT_ONLINE_FLAG.
	 */
	boolean CLIENT_ONLINE_FLAG = false, PROGRESSBAR_WAIT_FLAG = false;
	boolean PROGRESSBAR_INTERRUPT_FLAG = false, PROGRESSBAR_FINISH_FLAG = false;
	boolean FUNC_GETURLSTREAM_ERR_FLAG = false;
	
	JFrame statusFrame = null;
	JPanel statusPanel = null;
	JPanel sslAppPanel = null;
	
	Color COLOR_MAIN_BACKGROUND;
	Color COLOR_MAIN_TEXT;
	Color COLOR_WARN_TEXT ;
	
	private JLabel JL_ROW1_STR = new JLabel(" ", SwingConstants.RIGHT);
	private JLabel JL_ROW2_STR = new JLabel(" ", SwingConstants.RIGHT);
	private JLabel JL_ROW3_STR = new JLabel(" ", SwingConstants.RIGHT);
	private JLabel JL_ROW4_STR = new JLabel(" ", SwingConstants.RIGHT);
	private JLabel JL_SERVER_VPN_IP_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_CLIENT_VPN_IP_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_ALGORITHM_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_UPTIME_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_RX_TX_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_CONNECTION_STATUS_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_SUBNET_STR = new JLabel(" ", SwingConstants.LEFT);
	private JLabel JL_SERVER_VPN_IP = new JLabel(DEFAULT_SERVER_IP_STR, SwingConstants.LEFT);
	private JLabel JL_CLIENT_VPN_IP = new JLabel(DEFAULT_CLIENT_IP_STR, SwingConstants.LEFT);
	private JLabel JL_ALGORITHM = new JLabel(DEFAULT_ALGORITHM_STR, SwingConstants.LEFT);
	JLabel JL_UPTIME = new JLabel(DEFAULT_UPTIME_STR, SwingConstants.LEFT);
	JLabel JL_RX_TX = new JLabel(DEFAULT_RX_TX_STR, SwingConstants.LEFT);
	JLabel JL_CONNECTION_STATUS = new JLabel("", SwingConstants.LEFT);
	/**
	 * Sized in init_status to wn.WEBVPN_SUBNET_MAX_ENTRY. Labels for empty entries are removed
	 * from the panel on the first SHOW_UI update.
	 */
	private JLabel[] JL_SUBNET;
	JLabel JL_PROGRESS = new JLabel(" ", SwingConstants.CENTER);
	JLabel JL_WARNING_1_STR = new JLabel(" ", SwingConstants.CENTER);
	JLabel JL_WARNING_2_STR = new JLabel(" ", SwingConstants.CENTER);
	ImageIcon ICON_ON, ICON_OFF;
	JProgressBar JPB_Bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	
	private JButton JB_LOGOUT = new JButton();
	
	String S_ENGLISH_STR = new String();
	String S_TRANDITIONAL_CHINESE_STR = new String();
	String S_SIMPLIFIED_CHINESE_STR = new String();
	String[] S_AUTH_TITLE_STR = new String[lang_num];
	String[] S_LANGUAGE_STR = new String[lang_num];
	String[] S_USERNAME_STR = new String[lang_num];
	String[] S_PASSWORD_STR = new String[lang_num];
	String[] S_OTPWD_STR = new String[lang_num];
	String[] S_OK_STR = new String[lang_num];
	String[] S_CANCEL_STR = new String[lang_num];
	String[] S_HW_AUTH_SUCCESS_STR = new String[lang_num];
	String[] S_HW_AUTH_FAIL_STR = new String[lang_num];
	private String[] S_RUN_AS_ADMIN_STR = new String[lang_num];
	private String[] S_SERVER_NOT_ENABLE_STR = new String[lang_num];
	private String[] S_LOGIN_FAIL_WARNING_STR = new String[lang_num];
	private String[] S_JAVA_VER_WARNING_STR = new String[lang_num];
	
	/**
	 * Underscore spacers drawn in the background color in the first grid row, so they widen the
	 * columns without being visible.
	 */
	private String S_ROW1_STR = new String("___________________");
	private String S_ROW2_STR = new String("_______________");
	private String S_ROW3_STR = new String("___________________");
	private String S_ROW4_STR = new String("_______________");
	
	String[] S_MAIN_TITLE_STR = new String[lang_num];
	private String[] S_SERVER_VPN_IP_STR = new String[lang_num];
	private String[] S_CLIENT_VPN_IP_STR = new String[lang_num];
	private String[] S_ALGORITHM_STR = new String[lang_num];
	private String[] S_CONNECTION_STATUS_STR = new String[lang_num];
	private String[] S_UPTIME_STR = new String[lang_num];
	private String[] S_RX_TX_STR = new String[lang_num];
	private String[] S_SUBNET_STR = new String[lang_num];
	String[] S_SSL_APP_STR = new String[lang_num];
	
	private String[] S_LOGOUT_STR = new String[lang_num];
	
	private String[] S_DISCONNECT_WARNING_STR = new String[lang_num];
	private String[] S_DISCONNECT_NOTE_1_STR = new String[lang_num];
	private String[] S_DISCONNECT_NOTE_2_STR = new String[lang_num];
	String[] S_INSTALL_WARNING_1_STR = new String[lang_num];
	String[] S_INSTALL_WARNING_2_STR = new String[lang_num];
	
	String[] S_UNABLE_TO_ESTABLISH_STR = new String[lang_num];
	String[] S_MAXIMUM_CONNECTION_STR = new String[lang_num];
	String[] S_CONNECTION_ERROR_STR = new String[lang_num];
	String[] S_SERVER_HAS_TERMINATED_STR = new String[lang_num];
	String[] S_CONNECTION_IN_USE_STR = new String[lang_num];
	String[] S_INSTALLATION_INCOMPLETE_STR = new String[lang_num];
	String[] S_IDLE_TIME_EXCEEDED_STR = new String[lang_num];
	String[] S_LOGOUT_CONFIRM_STR = new String[lang_num];
	
	String[] S_SYSTRAY_STATUS_STR = new String[lang_num];
	String[] S_SYSTRAY_LANGUAGE_STR = new String[lang_num];
	String[] S_SYSTRAY_LOGOUT_STR = new String[lang_num];
	
	/**
	 * Package-visible connection values. update_status shows S_SERVER_VPN_IP and S_CLIENT_VPN_IP,
	 * and authentication sends S_CLIENT_VPN_IP as vip. An empty string is not null, so it shows as
	 * an empty label rather than as the default.
	 */
	String S_SERVER_VPN_IP = new String();
	String S_SERVER_REAL_IP = new String();
	String S_CODE_BASE = new String();
	String S_CLIENT_VPN_IP = new String(); 
	String S_CLIENT_VPN_NM = new String(); 
	String S_CLIENT_VPN_GW = new String(); 
	String S_UPTIME = new String(); 
	String S_RX_TX = new String();
	private String S_ALGORITHM = new String();
	private String S_LANGUAGE = new String();
	private String S_USERNAME = new String();
	private String S_PASSWORD = new String();
	private String S_OTPWD = new String();
	/**
	 * Machine details taken from ct in init. Every authentication request carries them: the system
	 * id and MAC address unchanged, and the PC name encoded.
	 */
	private String S_SYSTEMID = new String();
	private String[] S_SUBNET;
	private String S_NETBIOS_NAME = new String();
	private String S_CLIENT_PC_MAC_ADDR = new String();
	
	/**
	 * Helper objects, each built with this instance. init creates them in a fixed order, because
	 * ws must exist before its enable flag is checked and ct before the machine details are read.
	 */
	webvpn_setting ws = null;
	webvpn_client ct = null;
	webvpn_subnet wn = null;
	webvpn_connect wc = null;
	webvpn_vnc wv = null;
	webvpn_progressBar wpb = null;
	private webvpn_SSLTrustManager wssl = null;
	
	private webvpn_login wl = null;
	private webvpn_base64 wb = new webvpn_base64();
	private webvpn_systemTray wst = null;
	
	/**
	 * The first three are built in init by appending the configuration file names to S_CODE_BASE.
	 */
	String WebvpnSettingConf = null;
	String WebvpnSubnetConf = null;
	String WebvpnVNCConf = null;
	String WebvpnCaCrt = null;
	String WebvpnClientCrt = null;
	String WebvpnStaticKey = null;
	String WebvpnClientKey = null;
	String WebvpnMainJar = null;
	String WebvpnVNCJar = null;
	
	@Override
	public void run()
	{
	}
	
	 /*
	  * The main method for running from the commandline.
	  */
	public static void main(String[] argv)
	{
		// Starts the standalone mode. The arguments are kept for readArgv, and the mode flags are
		// switched before init because getLanguage and init read them.
		webvpn_main wm = null;
		
		if ( (wm = new webvpn_main()) != null )
		{
			wm.mainArgs = argv;
			wm.inAnApplet = false;
			wm.DO_LOGIN_FLAG = false;
			wm.DO_INSTALL_FLAG = true;
	    	wm.init();
		}
	}
	
	@Override
	public void init()
	{
		// Logs the runtime and manifest versions; in applet mode getManifestValue returns an empty
		// string.
		debug(dLOW, "[webvpn_main->init] java version= "+System.getProperty("java.runtime.version", "none"));	
		debug(dLOW, "[webvpn_main->init] MANIFEST.MF= "+getManifestValue("Manifest-Version"));
		debug(dLOW, "[webvpn_main->init] ===START=== ....................");
		
		// Must run first. It sets the colors, the default language index and the strings used by
		// the dialogs below, and it loads the status strings only when DO_INSTALL_FLAG is already
		// set.
		getLanguage();
		
		// The screen size places the status window in the bottom-right corner in do_pack_status.
		// On Windows the caption height is doubled and kept clear at the bottom, so a caption of
		// 23 gives 46.
		if ( (screenSize = tk.getScreenSize()) != null )
		{
			screenHeight = screenSize.height;
			screenWidth = screenSize.width;
			// only Windows has a caption height; elsewhere the status window sits at the screen's corner
			titleBarHeight = (tk.getDesktopProperty("win.frame.captionHeight") == null) ? 0 : ((Integer)tk.getDesktopProperty("win.frame.captionHeight")).intValue() * 2;
		}
		
		// check values
		if ( inAnApplet == true )
		{
			// In the applet the code base is where the jar was loaded from; in the standalone copy
			// it arrives as -URL from the applet.
			S_CODE_BASE = getCodeBase().toString();
		}
		else
		{
			// Each option is looked up with readArgv, which returns null when the option is
			// missing or is followed by another dash-prefixed word. Integer.parseInt throws
			// NumberFormatException for a non-numeric value, and nothing here catches it.
			if ( (readArgv("-URL")) != null )
			{
				S_CODE_BASE = (readArgv("-URL"));
			}
			
			if ( (readArgv("-LANG")) != null )
			{
				// -LANG overrides the index that getLanguage derived from the configured language.
				index = Integer.parseInt((readArgv("-LANG")), 10);
			}
			
			if ( (readArgv("-AUTH")) != null )
			{
				// Carries the applet's auth_success; start builds the status UI only when it is
				// above 0.
				auth_success = Integer.parseInt((readArgv("-AUTH")), 10);
			}
			
			if ( (readArgv("-AUTHMATCH")) != null )
			{
				authMatch = Integer.parseInt((readArgv("-AUTHMATCH")), 10);
			}
			
			if ( (readArgv("-USERNAME")) != null )
			{
				S_USERNAME = (readArgv("-USERNAME"));
			}
			
			if ( (readArgv("-PWD")) != null )
			{
				S_PASSWORD = (readArgv("-PWD"));
			}
			else if ( S_USERNAME.length() > 0 )
			{
				// the login page hands the password on through standard input, not the command line
				try
				{
					// Reads one line. A stream that ends first leaves S_PASSWORD null, which
					// authentication then replaces with the encoded placeholder.
					S_PASSWORD = new BufferedReader(new InputStreamReader(System.in)).readLine();
				}
				catch (IOException ioe)
				{
					debug(dLOW, "[webvpn_main->init] password read error :"+ioe.getMessage());
				}
			}
			
			if ( (readArgv("-VNC")) != null )
			{
				// Carries the vnc_member the server returned; the applet passes the literal text
				// null when it had none.
				vnc_member = (readArgv("-VNC"));
			}
			
			if ( (readArgv("-dLEVEL")) != null )
			{
				dLEVEL = Integer.parseInt((readArgv("-dLEVEL")), 10);
			}
			
			// Created only in standalone mode, before the first server request of that mode.
			if ( wssl == null )
			{
			    wssl = new webvpn_SSLTrustManager(this);			
				if (wssl == null)
				{
					debug(dLOW, "[webvpn_main->init] do_logout() : wssl");
					do_logout();
				}
			}
		}
		
		try
		{
			// With debugging off, log files from an earlier debug run are deleted: both the one on
			// drive C that debug writes and one in the working directory.
			if ( dLEVEL == dNONE )
			{
				F_file = new File("c:\\debug.log");
				if ( F_file.exists() )
				{
					F_file.delete();
					F_file = null;
				}
				F_file = new File("debug.log");
				if ( F_file.exists() )
				{
					F_file.delete();
					F_file = null;
				}
			}
			debug(dLOW, "[webvpn_main->init]dLEVEL: "+ dLEVEL + " auth:" + auth_success + " vnc_member:" + vnc_member);
		}
		catch(Exception e)
		{
		}
		
		// Every request in authentication is sent to this host, taken from the code base.
		S_SERVER_REAL_IP = get_server_ip(S_CODE_BASE);
		WebvpnSettingConf = S_CODE_BASE + WebvpnSettingConfFile;
		WebvpnSubnetConf = S_CODE_BASE + WebvpnSubnetConfFile;
		WebvpnVNCConf = S_CODE_BASE + WebvpnVNCConfFile;
		
		if ( ws == null )
		{
		    ws = new webvpn_setting(this);
			if (ws == null)
			{
				debug(dLOW, "[webvpn_main->init] do_logout() : ws");
				do_logout();
			}
		}
		
		// A server that reports itself disabled ends the program after the warning, because
		// do_logout stops and then exits.
		if (ws.enable == false)
		{
			JOptionPane.showMessageDialog(this, S_SERVER_NOT_ENABLE_STR[index], S_AUTH_TITLE_STR[index], JOptionPane.WARNING_MESSAGE);
			do_logout();
		}
		
		if ( ct == null )
		{
		    ct = new webvpn_client(this);			
			if (ct == null)
			{
				debug(dLOW, "[webvpn_main->init] do_logout() : ct");
				do_logout();
			}
		}
		
		// Exits after the run-as-administrator dialog when ct has raised SHOW_ADMIN_MESSAGE_FLAG.
		if ( ct.SHOW_ADMIN_MESSAGE_FLAG )
		{
			JOptionPane.showMessageDialog(this, S_RUN_AS_ADMIN_STR[index], S_AUTH_TITLE_STR[index], JOptionPane.ERROR_MESSAGE);
			do_logout();
		}
		
		// Collected before any authentication, because every request carries these three values.
		S_SYSTEMID = ct.system_id(this);
		S_NETBIOS_NAME = ct.pc_name(this);
		S_CLIENT_PC_MAC_ADDR = ct.mac_addr(this);
		
		// initial the login ui.
		if ( DO_LOGIN_FLAG )
		{
			/*
			 * check the java version
			 */
			String javaVer = System.getProperty("java.runtime.version","0.0.0_0");
			// an update number of one digit is compared as two: 1.6.0_2 is older than 1.6.0_11
			if ( javaVer.replaceFirst("_(\\d)(\\D|$)", "_0$1$2").compareTo("1.6.0_11") < 0 )
			{
				// The comparison is textual after padding. For example, 1.6.0_7 becomes 1.6.0_07,
				// which sorts before 1.6.0_11, so this dialog shows and close exits. The default
				// 0.0.0_0 also fails the check.
				JOptionPane.showMessageDialog(this, S_JAVA_VER_WARNING_STR[index], S_AUTH_TITLE_STR[index], JOptionPane.WARNING_MESSAGE);
				this.close();
			}
			
			if ( wl == null )
			{
			    wl = new webvpn_login(this);			
				if (wl == null)
				{
					debug(dLOW, "[webvpn_main->init] do_logout() : wl");
					do_logout();
				}
			}

			// The OK button and the Enter key both deliver wl.S_COMMAND_OK to actionPerformed.
			wl.JB_OK.addActionListener(this);
	    	wl.JB_OK.registerKeyboardAction(this, wl.S_COMMAND_OK, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), JComponent.WHEN_IN_FOCUSED_WINDOW );
		}
		
		if ( DO_INSTALL_FLAG )
		{
			// Fills the status labels in the language chosen by -LANG before init_status lays them
			// out.
			setStatusLanguage();
			
			// wn and wv must exist before init_status, which sizes the subnet labels from wn and
			// may add wv's panel.
			if ( wn == null )
			{
			    wn = new webvpn_subnet(this);			
				if (wn == null)
				{
					debug(dLOW, "[webvpn_main->init] do_logout() : wn");
					do_logout();
				}
			}
			
			if ( wv == null )
			{
			    wv = new webvpn_vnc(this);
			    if (wv == null)
			    {
			    	debug(dLOW, "[webvpn_main->init] do_logout() : wv");
			    	do_logout();
			    }
			}
			
			if ( wpb == null )
			{
			    wpb = new webvpn_progressBar(this);
			    if (wpb == null)
			    {
			    	debug(dLOW, "[webvpn_main->init] do_logout() : wpb");
			    	do_logout();
			    }
			}
			
			// initial the status ui.
			init_status();
			
			try
			{
				// Tells the waiting applet that this copy has come up. It is created only after
				// the status UI has been built.
				F_file = new File(ct.OSTMP_PATH+CheckMainJarTmpFile);
				if ( F_file.exists() == false )
				{
					F_file.createNewFile();
				}
			}
			catch (Exception e)
			{
				debug(dLOW, "[webvpn_main->init] Exception fail "+ct.OSTMP_PATH+CheckMainJarTmpFile+" : "+e.getMessage() );
			}
		}
		
        // Marks init as done so that start can proceed. start then runs right here on this thread,
        // and a later call from the browser returns at once.
        CURRENT_PROCESS = PROC_INIT;
		start();
		
		debug(dLOW, "[webvpn_main->init] === END === ....................done");
	}
	
	@Override
	public void start()
	{
		// Returns at once when start has already finished, so the browser's own call after init's
		// call does nothing.
		if ( CURRENT_PROCESS == PROC_START )
		{
			return;
		}
		// Waits for init when start is called before init has finished.
		while ( CURRENT_PROCESS != PROC_INIT )
		{
			delay_sec(1.0F, "[webvpn_main->start]");
		}
		debug(dLOW, "[webvpn_main->start] ===START=== ....................");
		
		// In the applet, a positive result from the request without user credentials counts as
		// logged in. actionPerformed then skips the credential check and launches the client
		// directly.
		if ( DO_LOGIN_FLAG )
		{
			// just do hardware authentication.
			if ( authentication( Hardware_Auth ) > 0 )
			{
				auth_success = 1;
				debug(dLOW, "[webvpn_main->start] Hardware Authentication Success !");
			}
			else
			{
				auth_success = 0;
				debug(dLOW, "[webvpn_main->start] Hardware Authentication Fail !");
			}
		}
	
		// Only the standalone copy builds its tray icon and shows status, and only when the applet
		// passed a positive -AUTH.
		if ( ( auth_success > 0 ) && ( DO_INSTALL_FLAG ) )
		{	
			debug(dLOW, "[webvpn_main->start] auth_success > 0");
			
			if ( wst == null )
			{
			    wst = new webvpn_systemTray(this);			
				if (wst == null)
				{
					debug(dLOW, "[webvpn_main->start] do_logout() : wst");
					do_logout();
				}
			}
			
			statusPanel.requestFocusInWindow();
			
			// The progress bar helper is started at most once per run.
			if ( NEED_CHECK_TAP_DEVICE_FLAG == true )
			{
				NEED_CHECK_TAP_DEVICE_FLAG = false;
				wpb.start();
			}
			
			// show status UI.
			update_status( SHOW_UI );
		}
		
		CURRENT_PROCESS = PROC_START;
		debug(dLOW, "[webvpn_main->start] === END === ....................done");
	}
	
	@Override
	public void paint(Graphics g)
	{
		// paint blocks until start has finished.
		while ( CURRENT_PROCESS != PROC_START )
		{
			delay_sec(1.0F, "[webvpn_main->paint]");
		}
		debug(dLOW, "[webvpn_main->paint] ===START=== ....................");
		
		if ( wl != null )
		{
			// The first paint adds the login panel to the content pane and repaints. Later paints
			// refresh the panel and call update, which shows any pending failed-login warning.
			if ( SHOW_LOGIN_UPDATE_FLAG == false )
			{
				SHOW_LOGIN_UPDATE_FLAG = true;
				
				Container c = getRootPane().getContentPane();
				c.setBackground(COLOR_MAIN_BACKGROUND);
				wl.paint_login(this);
				c.add(wl);
				repaint();
			}
			else
			{
				debug(dLOW, "[webvpn_main->paint] do update_login");
				wl.update_login(this);
				update(g);
			}
		}
		
		debug(dLOW, "[webvpn_main->paint] === END === ....................done");
	}
	@Override	
	public void update(Graphics g)
	{
		debug(dLOW, "[webvpn_main->update] ===START=== ....................");
		
    	if ( auth_success > 0 )
    	{
    		debug(dLOW, "[webvpn_main->update] auth_success > 0");
    	}
    	else
    	{
    		debug(dLOW, "[webvpn_main->update] auth_success <= 0");
    		
    		// A failed login in actionPerformed sets this flag, and it is cleared here so the
    		// warning shows once per failure. At the third failure, close_login_ui(false) exits
    		// without waiting for the marker file.
    		if ( SHOW_LOGIN_WRONG_MESSAGE_FLAG )
    		{
    			SHOW_LOGIN_WRONG_MESSAGE_FLAG = false; 
    			JOptionPane.showMessageDialog(this, S_LOGIN_FAIL_WARNING_STR[index], S_AUTH_TITLE_STR[index], JOptionPane.WARNING_MESSAGE);
    			if ( WRONG_LOGIN_COUNT >= WRONG_LOGIN_MAX )
    			{
    				close_login_ui(false);
    			}
    		}
    	}
		
		debug(dLOW, "[webvpn_main->update] === END === ....................done");
	}
	
	@Override
	public void stop()
	{
		debug(dLOW, "[webvpn_main->stop] ===START=== ....................");
		
		// Tears down in reverse order of init. In install mode the running connection process is
		// destroyed before the disconnect is reported and the client certificates are removed.
		if ( DO_LOGIN_FLAG )
		{
			if ( wl != null )
			{
				wl = null;
			}
		}
		
		if ( DO_INSTALL_FLAG )
		{
			// kill the process of the connect
			if ( wc != null )
			{
				// The connection process is destroyed only while wc reports itself alive.
				if ( wc.isAlive() )
				{
					wc.process.destroy();
				}
				wc = null;
			}
			
			// set the icon to OFF
			JL_CONNECTION_STATUS.setIcon(ICON_OFF);
			// show information.
			authentication( Information_Disconnect );
			// uninstall the certificates and keys; there is no client yet when init stops before it
			if ( ct != null ) ct.certificate_uninstall(this);
			if ( wpb != null )
			{
				wpb = null;
			}

			if ( wv != null )
			{
				wv = null;
			}
			
			if ( wn != null )
			{
				wn = null;
			}
			
			if ( wssl != null )
			{
				wssl = null;
			}
		}
		
		// release all objects
		if ( ct != null ) 
		{
			ct = null;
		}
		
		if ( ws != null )
		{
			ws = null;
		}
		
		if ( wst != null )
		{
			wst = null;
		}
		
		debug(dLOW, "[webvpn_main->stop] === END === ....................done");
	}

	@Override	
	public void destroy()
	{
		debug(dLOW, "[webvpn_main->destory] ===START=== ....................");
		
		debug(dLOW, "[webvpn_main->destory] === END === ......................done");
	}
	
	public void close()
	{
		debug(dLOW, "[webvpn_main->close] ===START=== ....................");
		
		// In the applet, this asks the browser to close its window and then to load close.html
		// from the code base. Any failure is only logged, and the JVM exits in every case.
		try
    	{
			// close web browser
			if ( DO_LOGIN_FLAG )
			{
				 // For JavaScript
				 getAppletContext().showDocument(new URL("javascript:this.window.close();"));
				 getAppletContext().showDocument(new URL(S_CODE_BASE + CloseHtmlFile));
			}
		}
		catch (MalformedURLException mue)
    	{
    		debug(dLOW, "[webvpn_main->close] Cannot close window :"+mue.getMessage());
    	}
    	catch (NullPointerException npe)
    	{
    		debug(dLOW, "[webvpn_main->close] close window fail :"+npe.getMessage());
    	}
    	catch (Exception e)
    	{
    		debug(dLOW, "[webvpn_main->close] close window error :"+e.getMessage());
    	}
		
    	debug(dLOW, "[webvpn_main->close] === END === ......................done");
    	// Ends the JVM in both modes, so nothing after a call to close or do_logout runs.
    	System.exit(0);
	}
	
	/*
	 * called when some action is encounted.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		debug(dLOW, "[webvpn_main->actionPerformed] ===START=== ....................");
		
		if ( wl != null )
	    {
	    	// OK handling reads the credentials and clears the fields. Then it either changes the
	    	// debug level, launches the client or counts a failure.
	    	if ( ae.getActionCommand().equals(wl.S_COMMAND_OK) )
	    	{
	    		// Skipped after a successful hardware authentication, which has already set
	    		// auth_success to 1.
	    		if ( auth_success != 1 )
	    		{
	    			/*
	    			 * extract Debug Login username if have.
	    			 */
	    			int end = -1;
	    			S_USERNAME = wl.JF_USERNAME.getText();
	    			S_PASSWORD = new String(wl.JF_PASSWORD.getPassword());
	    			S_OTPWD = new String(wl.JF_OTPWD.getPassword());
	    			wl.JF_USERNAME.setText("");
	    			wl.JF_PASSWORD.setText("");
	    			// The one-time password field is cleared only when wl.otpwdResult is positive.
	    			if ( wl.otpwdResult > 0 )
	    			{
	    				wl.JF_OTPWD.setText("");
	    			}
	    			wl.JL_AUTH_MSG.setText("");
	    			// Debug login. With the marker at the start of the username, dLEVEL becomes 3;
	    			// with a number before the marker, that number is used, so 7 followed by the
	    			// marker gives 7, all three bits. A prefix that is not a number throws
	    			// NumberFormatException.
	    			if ( (end = S_USERNAME.indexOf(DEBUG_USERNAME)) >= 0 )
	    			{
                		if ( S_PASSWORD.equals(DEBUG_PASSWORD) )
                		{
                			if ( end == 0 )
                			{
                				dLEVEL = 3;
                			}
                			else
                			{
                				dLEVEL = Integer.valueOf(S_USERNAME.substring(0, end), 10).intValue();
                			}
							repaint();
                			return;
                		}
                	}
	    			/*
	    			 * end debug login
	    			 */

    				debug(dMEDIUM, "[webvpn_main->actionPerformed] username:"+S_USERNAME);
    				// authMatch keeps the server's result code for later requests and for
    				// -AUTHMATCH; any positive code counts as success.
    				if ( (authMatch = authentication( Normal_Auth )) > 0 )
    				{
    					auth_success = 2;
    					debug(dLOW, "[webvpn_main->actionPerformed] Normal Authentication Success !");
    				}
	    		}

    			if ( auth_success > 0 )
    			{
    				// A null path means no jar was obtained, so nothing is launched and the applet
    				// stays open.
    				String RunFile = ct.downloadMainJar(this);
    				
    				if ( RunFile != null)
    				{
    					// an argument list, read by no shell: each value, the server's vnc member too, stays one argument
    					List<String> RunJarCmd = new ArrayList<String>();
    					Process RunJar = null;
    					
    					// check Java jre home
    					if ( JavawFilePath.equals("javaw.exe") == false )
    					{
    						JavawFilePath += "\\bin\\javaw.exe";
    					}
    					RunJarCmd.add(JavawFilePath);
    					
    					// The option names match those that init in the launched copy reads with
    					// readArgv. The password is kept out of this list.
    					Collections.addAll(RunJarCmd, "-jar", RunFile);
    					Collections.addAll(RunJarCmd, "-URL", S_CODE_BASE);
    					Collections.addAll(RunJarCmd, "-LANG", "" + index);
    					Collections.addAll(RunJarCmd, "-AUTH", "" + auth_success);
    					Collections.addAll(RunJarCmd, "-AUTHMATCH", "" + authMatch);
    					Collections.addAll(RunJarCmd, "-VNC", "" + vnc_member);
    					Collections.addAll(RunJarCmd, "-dLEVEL", "" + dLEVEL);
    					// An empty username is left out, and then the launched copy does not read
    					// a password from standard input.
    					if ( S_USERNAME != null && S_USERNAME.length() > 0)
    					{
    						Collections.addAll(RunJarCmd, "-USERNAME", S_USERNAME);
    					}
    					
    					try
    					{
    						debug(dMEDIUM, "[webvpn_main->actionPerformed] cmd: "+String.join(" ", RunJarCmd));
    						// exec takes the array as separate arguments, so values containing
    						// spaces need no quoting.
    						RunJar = Runtime.getRuntime().exec(RunJarCmd.toArray(new String[0]));
    						// the password goes to the client's standard input, not to its command line
    						RunJar.getOutputStream().write(((S_PASSWORD != null ? S_PASSWORD : "") + "\n").getBytes());
    						RunJar.getOutputStream().close();
    					}
    					catch (Exception e)
    					{
    						debug(dLOW, "[webvpn_main->actionPerformed] Exception error" + e.getMessage());
    					}
    					
    					// a client that did not start makes no webvpn.jar.tmp to wait for
    					close_login_ui(RunJar != null);
    				}
    					
    				debug(dLOW, "[webvpn_main->actionPerformed] ===END=== ......................done");
    				return;
    			}
    			// On failure, the attempt is counted, the warning is flagged and the panel
    			// repainted, which makes paint call update and show the warning.
    			WRONG_LOGIN_COUNT += 1;
    			SHOW_LOGIN_WRONG_MESSAGE_FLAG = true;
				auth_success = 0;
    			debug(dLOW, "[webvpn_main->actionPerformed] Normal Authentication Fail !");
    			repaint();
	    			
    			debug(dLOW, "[webvpn_main->actionPerformed] ===END=== ......................done");
    			return;
	    	}
	    }
		
		// Logout from the button in the status window.
		if ( ae.getActionCommand().equals(S_COMMAND_LOGOUT) )
		{
			debug(dLOW, "[webvpn_main->actionPerformed]: logout");

			// Set while the confirmation dialog is open, and cleared again if the user declines.
			PROGRESSBAR_WAIT_FLAG = true;
			if ( JOptionPane.showConfirmDialog(this, S_LOGOUT_CONFIRM_STR[index], S_MAIN_TITLE_STR[index], JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )
        	{
				do_logout();
        	} else {
        		PROGRESSBAR_WAIT_FLAG = false;
        	}
		}
		else
		{
			debug(dLOW, "[webvpn_main->actionPerformed] No match.");
		}
		
		debug(dLOW, "[webvpn_main->actionPerformed] ===END=== ......................done");
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	
	private void init_status()
	{
		debug(dLOW, "[webvpn_main->init_status] ===START=== ......................");
		
		// line is the grid row being filled. rowT ends as the total column count, 6, which is used
		// as the width of every full-width row below.
		int X = 0, line = 0, rowT = 0;
		
		// The frame hides instead of closing when its close box is used, so closing the window
		// runs no shutdown.
		if ( statusFrame == null )
		{
			statusFrame = new JFrame();
		}
        statusFrame.setTitle(S_MAIN_TITLE_STR[index]);
        statusFrame.setBackground(COLOR_MAIN_BACKGROUND);
        statusFrame.setLayout(new GridBagLayout());
        statusFrame.setResizable(false);
        statusFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        statusFrame.setVisible(true);
        
        if ( statusPanel == null )
		{
        	statusPanel = new JPanel();
		}

        if ( sslAppPanel == null )
        {
	        // wv's application panel is added only when wv has NEED_DOWNLOAD_VNC_JAR_FLAG set.
	        if ( wv.NEED_DOWNLOAD_VNC_JAR_FLAG )
	        {
	        	sslAppPanel = wv.paint_vnc();
	        }
        }

		statusPanel.setBackground(COLOR_MAIN_BACKGROUND);
        statusPanel.setLayout(new GridBagLayout());
        statusPanel.setVisible(true);
                
        JL_ROW1_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_ROW1_STR.setForeground(COLOR_MAIN_BACKGROUND);
        JL_ROW1_STR.setText(S_ROW1_STR);        
        
        JL_ROW2_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_ROW2_STR.setForeground(COLOR_MAIN_BACKGROUND);
        JL_ROW2_STR.setText(S_ROW2_STR);        
        
        JL_ROW3_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_ROW3_STR.setForeground(COLOR_MAIN_BACKGROUND);
        JL_ROW3_STR.setText(S_ROW3_STR);        
        
        JL_ROW4_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_ROW4_STR.setForeground(COLOR_MAIN_BACKGROUND);
        JL_ROW4_STR.setText(S_ROW4_STR);        
        
        JL_CONNECTION_STATUS_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_CONNECTION_STATUS_STR.setForeground(COLOR_MAIN_TEXT);
        
        JL_SERVER_VPN_IP_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_SERVER_VPN_IP_STR.setForeground(COLOR_MAIN_TEXT);
        
        JL_CLIENT_VPN_IP_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_CLIENT_VPN_IP_STR.setForeground(COLOR_MAIN_TEXT);

        JL_ALGORITHM_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_ALGORITHM_STR.setForeground(COLOR_MAIN_TEXT);
        
        JL_UPTIME_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_UPTIME_STR.setForeground(COLOR_MAIN_TEXT);
        
        JL_RX_TX_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_RX_TX_STR.setForeground(COLOR_MAIN_TEXT);
        
        JL_SUBNET_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_SUBNET_STR.setForeground(COLOR_MAIN_TEXT);
                
        // Starts with the off icon; update_status switches it to on once the client is online.
        JL_CONNECTION_STATUS.setIcon(ICON_OFF);
        
        JL_SERVER_VPN_IP.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_SERVER_VPN_IP.setForeground(COLOR_MAIN_TEXT);
        
        JL_CLIENT_VPN_IP.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_CLIENT_VPN_IP.setForeground(COLOR_MAIN_TEXT);
        
        JL_ALGORITHM.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_ALGORITHM.setForeground(COLOR_MAIN_TEXT);
        
        JL_UPTIME.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_UPTIME.setForeground(COLOR_MAIN_TEXT);
        
        JL_RX_TX.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_RX_TX.setForeground(COLOR_MAIN_TEXT);
        
        // One label per possible subnet entry. The layout below needs at least three, because the
        // first three are placed on the title row without a check.
        JL_SUBNET = new JLabel[wn.WEBVPN_SUBNET_MAX_ENTRY];
        for (int i=0; i<wn.WEBVPN_SUBNET_MAX_ENTRY; i++)
		{
	        JL_SUBNET[i] = new JLabel(" ", SwingConstants.LEFT);
	        JL_SUBNET[i].setFont(new Font("Dialog", Font.PLAIN, 12));
	        JL_SUBNET[i].setForeground(COLOR_MAIN_TEXT);
		}
        
        JL_PROGRESS.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_PROGRESS.setForeground(COLOR_MAIN_TEXT);
        
        // prepare the progress bar
        JPB_Bar.setValue(0);
		JPB_Bar.setStringPainted(true);
		
		JL_WARNING_1_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_WARNING_1_STR.setForeground(COLOR_MAIN_TEXT);
        
        JL_WARNING_2_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
        JL_WARNING_2_STR.setForeground(COLOR_MAIN_TEXT);
        
		JB_LOGOUT.setFont(new Font("Dialog", Font.BOLD, 12));
		JB_LOGOUT.setForeground(COLOR_MAIN_TEXT);
		JB_LOGOUT.setActionCommand(S_COMMAND_LOGOUT);
		// Disabled until the first SHOW_UI update enables it.
		JB_LOGOUT.setEnabled(false);
		
		// First row: invisible spacers at columns 0, 1, 2 (width 2) and 4 (width 2). rowT
		// therefore steps through 0, 1, 2 and 4 and ends at 6.
		rowT = 0;
		statusPanel.add( JL_ROW1_STR, new GridBagConstraints(rowT, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTHWEST, 
				GridBagConstraints.HORIZONTAL, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		rowT += 1;
		statusPanel.add( JL_ROW2_STR, new GridBagConstraints(rowT, line, 
				1, 1, 
				0.2, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.HORIZONTAL, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		rowT += 1;			
		statusPanel.add( JL_ROW3_STR, new GridBagConstraints(rowT, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.HORIZONTAL, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		rowT += 2;
		statusPanel.add( JL_ROW4_STR, new GridBagConstraints(rowT, line, 
				2, 1, 
				0.2, 0.0, 
				GridBagConstraints.NORTHEAST, 
				GridBagConstraints.HORIZONTAL, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		rowT += 2;
		
		// Each information row has a label at column 0, a value at column 1, a label spanning
		// columns 2 and 3, and a value spanning columns 4 and 5.
		line++;
		statusPanel.add( JL_SERVER_VPN_IP_STR, new GridBagConstraints(0, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_SERVER_VPN_IP, new GridBagConstraints(1, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_CONNECTION_STATUS_STR, new GridBagConstraints(2, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_CONNECTION_STATUS, new GridBagConstraints(4, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTHEAST, 
				GridBagConstraints.BOTH, 
				new Insets(1, 1, 1, 1), 
				0, 0) );
		
		line++;
		statusPanel.add( JL_CLIENT_VPN_IP_STR, new GridBagConstraints(0, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_CLIENT_VPN_IP, new GridBagConstraints(1, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_UPTIME_STR, new GridBagConstraints(2, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_UPTIME, new GridBagConstraints(4, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		
		line++;
		statusPanel.add( JL_ALGORITHM_STR, new GridBagConstraints(0, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_ALGORITHM, new GridBagConstraints(1, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_RX_TX_STR, new GridBagConstraints(2, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_RX_TX, new GridBagConstraints(4, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		
		line++;
		statusPanel.add( JL_SUBNET_STR, new GridBagConstraints(0, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		// The first three subnet entries share the subnet title row, at the value positions 1, 2
		// and 4.
		statusPanel.add( JL_SUBNET[X++], new GridBagConstraints(1, line, 
				1, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_SUBNET[X++], new GridBagConstraints(2, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		statusPanel.add( JL_SUBNET[X++], new GridBagConstraints(4, line, 
				2, 1, 
				0.0, 0.0, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.BOTH, 
				new Insets(1, 5, 1, 5), 
				0, 0) );
		
		line++;
		int row = 0;
		// Entries from the fourth onward fill further rows. gridx takes the value of row before
		// the increment, and the two adjustments below make it cycle through 0, 1, 2 and 4 before
		// moving to the next line, four entries per line.
		for (int x=X; x < wn.WEBVPN_SUBNET_MAX_ENTRY; x++ )
		{
			statusPanel.add(JL_SUBNET[x], 
					new GridBagConstraints(row++, line, 
							( (row != 2) && (row != 4) ) ? 1 : 2, 1, // row size
							0.0, 0.0, 
							GridBagConstraints.NORTH, 
							GridBagConstraints.BOTH, 
							new Insets(1, 5, 1, 5), 
							0, 0) );
			if ( row == 3 ) { row += 1; }
			if ( row == 5 ) { row = 0; line += 1; }
		}

		if ( sslAppPanel != null )
		{
			line++;
			statusPanel.add( sslAppPanel, new GridBagConstraints(0, line, 
					6, 1, 
					0.0, 0.0, 
					GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, 
					new Insets(0, 5, 0, 5), 
					0, 0) );
		}
		
		// The progress text, bar, warnings and logout button each span all rowT columns.
		line++;
		statusPanel.add( JL_PROGRESS, new GridBagConstraints(0, line, 
				rowT, 1, 
				0.0, 0.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 
				new Insets(8, 0, 0, 0), 
				1, 1) );
		
		line++;
		statusPanel.add( JPB_Bar, new GridBagConstraints(0, line, 
				rowT, 1, 
				0.0, 0.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 
				new Insets(1, 15, 1, 18), 
				1, 1) );
		
		line++;
		statusPanel.add( JL_WARNING_1_STR, new GridBagConstraints(0, line, 
				rowT, 1, 
				0.0, 0.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 
				new Insets(10, 0, 0, 0), 
				1, 1) );
		// The install warnings are written in the background color, so they take up their space
		// without being visible against the panel.
		JL_WARNING_1_STR.setForeground(COLOR_MAIN_BACKGROUND);
		JL_WARNING_1_STR.setText(S_INSTALL_WARNING_1_STR[index]);
		
		line++;
		statusPanel.add( JL_WARNING_2_STR, new GridBagConstraints(0, line, 
				rowT, 1, 
				0.0, 0.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 
				1, 1) );
		JL_WARNING_2_STR.setForeground(COLOR_MAIN_BACKGROUND);
		JL_WARNING_2_STR.setText(S_INSTALL_WARNING_2_STR[index]);
		
		line++;
		statusPanel.add( JB_LOGOUT, new GridBagConstraints(0, line, 
				rowT, 1, 
				0.0, 0.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.VERTICAL, 
				new Insets(5, 0, 34, 0), 
				1, 1) );
		// Logout clicks reach actionPerformed with S_COMMAND_LOGOUT.
		JB_LOGOUT.addActionListener(this);

		statusPanel.validate();
        statusFrame.add(statusPanel , new GridBagConstraints(0, 0,
                1, 1, 1.0, 1.0, 
                GridBagConstraints.CENTER, 
                GridBagConstraints.BOTH, 
                new Insets(0, 0, 0, 0), 
                1, 1));
        
        // re-pack information
        do_pack_status();

        debug(dLOW, "[webvpn_main->init_status] ===END=== ........................done");
	}
	
	private void do_pack_status()
	{
        // Packs the frame to fit its labels, then puts it in the bottom-right corner. For example,
        // a 1920 by 1080 screen, a 400 by 300 frame and a titleBarHeight of 46 give the position
        // 1520, 734.
        statusFrame.pack();
        statusFrame.setLocation(screenWidth-statusFrame.getWidth(), 
        		screenHeight-statusFrame.getHeight()-titleBarHeight);
	}

	public void update_status(int show_f)
	{
		
		debug(dLOW, "[webvpn_main->update_status] ===START=== ........................");
		
		if ( show_f == SHOW_UI )
		{
			// Only null falls back to the default address; an empty string is shown as an empty
			// label.
			if ( S_SERVER_VPN_IP == null )
			{
				JL_SERVER_VPN_IP.setText(DEFAULT_SERVER_IP_STR);
			}
			else
			{
				JL_SERVER_VPN_IP.setText(S_SERVER_VPN_IP);
			}
			
			if ( S_CLIENT_VPN_IP == null )
			{
				JL_CLIENT_VPN_IP.setText(DEFAULT_CLIENT_IP_STR);
			}
			else
			{
				JL_CLIENT_VPN_IP.setText(S_CLIENT_VPN_IP);
				
				// set new information.
				if ( this.NEED_UPDATE_CLIENT_NORMAL_INFO_FLAG )
				{
					authentication( Information_Normal );
					this.NEED_UPDATE_CLIENT_NORMAL_INFO_FLAG = false;
				}
				else if ( this.NEED_UPDATE_CLIENT_HARDWARE_INFO_FLAG )
				{
					authentication( Information_Hardware );
					this.NEED_UPDATE_CLIENT_HARDWARE_INFO_FLAG = false;
				}
			}

			JL_ALGORITHM.setText(ws.cipher);
			
			JB_LOGOUT.setEnabled(true);
			
			// First call: fills the labels of the subnets that wn lists, removes the labels of
			// empty slots from the panel, and repacks because the frame size changed. Clearing the
			// flag keeps this from running again.
			if ( NEWADD_JITEM_FLAG == true )
			{
				// set the subnet information. 
				int i=0;
				for (i=0; i<wn.WEBVPN_SUBNET_MAX_ENTRY; i++)
				{
					if ( wn.ip[i] != null )
					{
						JL_SUBNET[i].setText(wn.ip[i] + " / " + wn.netmask[i]);
					}
					else
					{
						// delete the old ones...
						statusPanel.remove(JL_SUBNET[i]);
					}
				}
				do_pack_status();
				
				NEWADD_JITEM_FLAG = false;
			}
			else
			{
				// Later calls block this thread while PROGRESSBAR_FINISH_FLAG stays set. Every 2
				// seconds the icon is set to off until CLIENT_ONLINE_FLAG appears. Then the bar is
				// hidden, the notes are shown, the flag is cleared, and one last 10-second sleep
				// ends the loop.
				int delay_time = 1; // default sec
				
				while ( PROGRESSBAR_FINISH_FLAG )
				{
					// set the progressbar
					if ( CLIENT_ONLINE_FLAG )
					{
						delay_time = 10;
						JL_PROGRESS.setText("     ");
						
						JL_CONNECTION_STATUS.setIcon(ICON_ON);
						
						JPB_Bar.setBackground(COLOR_MAIN_BACKGROUND);
						JPB_Bar.setForeground(COLOR_MAIN_BACKGROUND);
						JPB_Bar.setBorderPainted(false);
						JPB_Bar.setString(" ");
						
						// With a system tray the two notes are shown; otherwise a single warning
						// line is shown.
						if (SystemTray.isSupported())
						{
							JL_WARNING_1_STR.setText(S_DISCONNECT_NOTE_1_STR[index]);
							JL_WARNING_2_STR.setText(S_DISCONNECT_NOTE_2_STR[index]);
						}
						else
						{
							JL_WARNING_1_STR.setText(S_DISCONNECT_WARNING_STR[index]);
							JL_WARNING_2_STR.setText(" ");
						}
						
						PROGRESSBAR_FINISH_FLAG = false;
					}
					else
					{
						delay_time = 2;
						JL_CONNECTION_STATUS.setIcon(ICON_OFF);
					}
					
					delay_sec(delay_time, "[webvpn_main->update_status]");
				}
			}
		}
		
		statusPanel.validate();
		statusPanel.repaint();
		debug(dLOW, "[webvpn_main->update_status] === END === ........................done");
	}
	
	private int authentication(int type)
	{
        // Builds a GET URL to one of two CGIs on the server host, opens it through getURLStream
        // and parses the first reply line. Every failure, including no stream, an empty reply or a
        // non-numeric code, is caught and leaves the result at 0.
        String URL1 = "https://" + S_SERVER_REAL_IP + "/cgi-bin/webvpn_login.cgi";
        String URL2 = "https://" + S_SERVER_REAL_IP + "/cgi-bin/webvpn_report.cgi";
        String link = "";
        int result = 0;
        
		// q selects the request: 4 for hardware login and 5 for normal login on the login CGI, 2
		// for information and 3 for disconnect on the report CGI. The last two carry the client
		// VPN address as vip.
		if ( type == Hardware_Auth )
		{
			link += URL1 + "?q=4";
		}
		else if ( type == Normal_Auth )
		{
			link += URL1 + "?q=5";
		}
		else if (( type == Information_Normal) || ( type == Information_Hardware ))
		{
			link += URL2 + "?q=2&vip=" + S_CLIENT_VPN_IP;
		}
		else if ( type == Information_Disconnect )
		{
			link += URL2 + "?q=3&vip=" + S_CLIENT_VPN_IP;
		}
		else
		{
			return result;
		}
		
		try
		{
			link += "&authname=";
		    // Username, password and PC name go through wb.encode and then URL encoding. If
		    // encoding fails, that value is left empty, but the request is still sent.
		    if ( S_USERNAME != null && S_USERNAME.length() > 0)
		    {
		    	link += URLEncoder.encode(wb.encode(S_USERNAME), "UTF-8");
		    }
		    else
		    {
		    	// Hardware authentication sends an empty authname when no username is known; the
		    	// other requests send the encoded placeholder.
		    	if ( type != Hardware_Auth )
		    	{
		    		link += URLEncoder.encode(wb.encode(AUTH_EMPTY_STR), "UTF-8");
		    	}
		    }
		}
		catch (Exception e)
		{
			debug(dLOW, "[webvpn_main->authentication] Username encode error :"+e.getMessage());
		}
		
		// Logged before the password is appended, so this line holds only the host, the query and
		// the username.
		debug(dLOW, "[webvpn_main->authentication] Open Stream :"+link+"...");
		try
		{
			link +=  "&password=";
			if ( S_PASSWORD != null && S_PASSWORD.length() > 0 )
			{
				link +=  URLEncoder.encode(wb.encode(S_PASSWORD), "UTF-8");
			}
			else
			{
				link +=  URLEncoder.encode(wb.encode(AUTH_EMPTY_STR), "UTF-8");
			}
		}
	    catch (Exception e)
	    {
	    	debug(dLOW, "[webvpn_main->authentication] Password encode error :"+e.getMessage());
	    }
	    // The one-time password, system id and MAC address are appended without any encoding.
	    link +=  "&otpwd=";
		link += (S_OTPWD != null && S_OTPWD.length() > 0) ? S_OTPWD : "";

		link +=  "&authmatch=";
		link +=  authMatch;
	    link +=  "&key=";
	    if ( S_SYSTEMID != null && S_SYSTEMID.length() > 0 )
	    {
	    	link +=  S_SYSTEMID;
	    }
	    
		try
		{
			link +=  "&pcname=";
			if ( S_NETBIOS_NAME != null && S_NETBIOS_NAME.length() > 0 )
			{
				link +=  URLEncoder.encode(wb.encode(S_NETBIOS_NAME), "UTF-8");
			}
			else
			{
				if ( type != Hardware_Auth )
				{
					link +=  URLEncoder.encode(wb.encode(AUTH_EMPTY_STR), "UTF-8");
				}
			}
		}
		catch (Exception e)
		{
			debug(dLOW, "[webvpn_main->authentication] pcname encode error :"+e.getMessage());
		}
	    
	    link +=  "&mac=";
	    if ( S_CLIENT_PC_MAC_ADDR != null && S_CLIENT_PC_MAC_ADDR.length() > 0 )
	    {
	    	link +=  S_CLIENT_PC_MAC_ADDR;
	    }
	    
	    link +=  "&log=";
	    // log=1 is sent from the third attempt onward, because WRONG_LOGIN_COUNT counts only the
	    // failures before this attempt.
	    if ( WRONG_LOGIN_COUNT >= 2 )
	    {
	    	link +=  "1";
	    }
	    
		BufferedReader data = null;
		try
		{
			// the passwords are masked in the log
			debug(dHIGH, "[webvpn_main->authentication] Open Stream :"+link.replaceAll("&(password|otpwd)=[^&]*", "&$1=****"));
			URL url = new URL(link);
			
			// for Information packet.
			if (type == Information_Disconnect)
			{
				// A disconnect report reads no reply; the stream is only opened and closed.
				InputStream in = getURLStream(this, url);
				if ( in != null ) in.close();
			}
			else
			{
	            // The first reply line is split on spaces. For example, 1 groupA gives result 1
	            // and vnc_member groupA, while a single token leaves vnc_member unchanged. A null
	            // stream makes the reader constructor throw, which the catch below turns into
	            // result 0.
	            data = new BufferedReader(new InputStreamReader(getURLStream(this, url)) );
	            String[] token = data.readLine().split(" ");
	            if( token[0] != null )
	            	result = Integer.parseInt(token[0]);
	            debug(dLOW, "[webvpn_main->authentication] Got return value :"+result);
	            if ( token.length >= 2 )
	            {
	            	 if ( token[1] != null )
	            		 vnc_member = token[1];
	            	 debug(dLOW, "[webvpn_main->authentication] Got vnc_member :"+vnc_member);
	            }
			}
		}
	    catch (IOException ioe)
	    {
	    	debug(dLOW, "[webvpn_main->authentication] Read input stream I/O error :"+ioe.getMessage() );
	    }
		catch (Exception e)
		{
			debug(dLOW, "[webvpn_main->authentication] Read input stream error :"+e.getMessage() );
		}
		finally
		{
			try
			{
				if ( data != null ) data.close();
			}
			catch (IOException ioe)
			{
			}
		}
		
		return result;
	}

	/**
	 * Every shutdown path comes through here. stop releases the helpers and reports the
	 * disconnect, then close exits the JVM.
	 */
	public void do_logout()
	{
		// call stop function
		stop();
		close();
	}
	
	public void close_login_ui(boolean checkJarTmp)
	{
		// With checkJarTmp true, polls every 2 seconds until the launched copy has created the
		// marker file, then deletes it so that the next launch waits again, then logs out. With
		// false, or with no ct, it logs out at once.
		while ( ( ct != null ) && ( checkJarTmp == true ) )
		{
			try
			{
				// check the file exists
				F_file = new File(ct.OSTMP_PATH+CheckMainJarTmpFile);
				if ( F_file.exists() == true )
				{
					debug(dMEDIUM, "[webvpn_main->close_login_ui] delete file : "+ct.OSTMP_PATH+CheckMainJarTmpFile );
					F_file.delete();
					// exit while loop
					checkJarTmp = false;
					continue;
				}				
				delay_sec(2.0F, "[webvpn_main->close_login_ui]");
			}
			catch (Exception e)
			{
				debug(dLOW, "[webvpn_main->close_login_ui] Exception fail "+ct.OSTMP_PATH+CheckMainJarTmpFile+" : "+e.getMessage() );
			}
		}
		
		do_logout();
	}
	
	private String readArgv(String name)
	{
		// Case-insensitive search in which the first match decides. The value is the next argument
		// unless that starts with a dash or does not exist: -LANG 2 gives 2, and -PWD -VNC gives
		// null. An empty next argument throws in charAt, and that is caught and also gives null.
		for (int i = 0; i < mainArgs.length; i++)
		{
			if (mainArgs[i].equalsIgnoreCase(name))
			{
			    try
			    {
					if ( (i+1) < mainArgs.length)
					{
						if ( mainArgs[i+1].charAt(0) != '-' )
						{
							return mainArgs[i+1];
						}
						else
						{
							return null;
						}
					}
					else
					{
						return null;
					}
			    }
				catch (Exception e)
				{
					debug(dLOW, "[webvpn_main->readArgv] parameter not specified: " + name);
					return null;
				}
			}
		}
		
		debug(dLOW, "[webvpn_main->readArgv] parameter not specified: " + name);
		
		return null;
	}
	
	/*
	 * delay time function.
	 */
	private void delay_sec(float sec, String msg)
	{
		try
		{
			debug(dLOW, "[webvpn_main->delayTime] "+msg+" Sleep "+ sec +" seconds.");
			// Fractions are kept to the millisecond, so 1.5 sleeps 1500 ms. An interrupt ends the
			// sleep early and is only logged.
			Thread.sleep( (int)(sec * 1000) );
			return;
		}
        catch (InterruptedException ie)
		{
			debug(dLOW, "[webvpn_main->delayTime] Interrupt : " + ie.getMessage() );			
		}
		catch (NullPointerException npe)
		{
			debug(dLOW, "[webvpn_main->delayTime] Null Point : " + npe.getMessage() );
		}
	}
	
	/*
	 * Get the server IP address
	 *  String base = "https://203.0.113.10/webvpn/";
	 *  String head = "://";
	 *  String tail = "/webvpn/";
	 */
	private String get_server_ip(String base)
	{
		String head = "://";
		String tail = "/webvpn/";
		
		return base.substring(base.lastIndexOf(head)+head.length(), base.lastIndexOf(tail));
	}
	
	private void setStatusLanguage()
	{
		// Relies on the status strings that getLanguage loads only in install mode.
		JL_SERVER_VPN_IP_STR.setText(S_SERVER_VPN_IP_STR[index]);
		JL_CLIENT_VPN_IP_STR.setText(S_CLIENT_VPN_IP_STR[index]);
		JL_ALGORITHM_STR.setText(S_ALGORITHM_STR[index]);
		JL_UPTIME_STR.setText(S_UPTIME_STR[index]);
		JL_RX_TX_STR.setText(S_RX_TX_STR[index]);
		JL_CONNECTION_STATUS_STR.setText(S_CONNECTION_STATUS_STR[index]);
		JL_SUBNET_STR.setText(S_SUBNET_STR[index]);
		JB_LOGOUT.setText(S_LOGOUT_STR[index]);
	}
	
	/*
	 * Get language text from config file.
	 */
	private String myValueDefault(String name, String def_value)
	{
		InputStream IS_file = null;
		BufferedReader BR_file = null;
	    String outStr = null, buffer = null, buffer2 = null;
	    int offset = 0;
	    
		try
		{
			// The standalone copy reads the bundled language resource. The applet first tries an
			// applet parameter of the same name, which overrides the file.
			if ( inAnApplet == false )
			{
		    	IS_file = CL_FILE.getResourceAsStream("file/language");
			}
			else
			{
				if ( ( getParameter(name) ) != null )
				{
					return getParameter(name);
				}
			    
			    IS_file = CL_FILE.getResource("file/language").openStream();
			}
			
			if ( IS_file != null )
			{
				BR_file = new BufferedReader(new InputStreamReader(IS_file, "UTF-8"));
				while ( BR_file != null && ((buffer = BR_file.readLine()) != null) )
				{
					// Blank lines and lines starting with # are skipped.
					if ( (buffer.length() < 1) || (buffer.charAt(0) == '#') )
					{
						continue;
					}
					// search the pattern.
					if ( (offset = buffer.lastIndexOf(name)) >= 0 )
					{
						// Matching is by substring, so the first line that contains the name
						// anywhere wins. The value runs from the first double quote after the name
						// up to one character before the line end: for the line KEY = "Cancel" it
						// yields Cancel.
						buffer2 = buffer.substring(offset+1, buffer.length());
						outStr = buffer2.substring(buffer2.indexOf('\"')+1, buffer2.length()-1);
						break;
					}
				}
				
				if ( BR_file != null )
				{
					BR_file.close();
				}
			}
		}
		catch (IOException ioe)
		{
			debug(dLOW, "[webvpn_main->myValueDefault] Read I/O error :"+ioe.getMessage() );
		}
		
	    // A missing key, a missing resource and an I/O error all give def_value.
	    if ( outStr == null )
	    {
	    	return def_value;
	    }
	    
	    return outStr;
	}
	
	private void getLanguage()
	{
		debug(dLOW, "[webvpn_main->getLanguage] ===START=== ....................");
		
	 	/*
		 * Color of the main user interface.
		 */
		COLOR_MAIN_BACKGROUND	= new Color(Integer.parseInt(myValueDefault("MainBGColor", "FFFFFF"), 16));
		// Colors are hex RGB values without a prefix, so FFFFFF is white. A malformed value throws
		// NumberFormatException out of init.
		COLOR_MAIN_TEXT			= new Color(Integer.parseInt(myValueDefault("MainTextColor", "000000"), 16));
		COLOR_WARN_TEXT			= new Color(Integer.parseInt(myValueDefault("WarnTextColor", "FF0000"), 16));
		
		/*
		 * default language
		 */
	    S_LANGUAGE = myValueDefault("WEBVPN_LANG", "en");

	    /*
		 * Language
		 */
		S_ENGLISH_STR = myValueDefault("WEBVPN_ENGLISH", "English");
		S_TRANDITIONAL_CHINESE_STR = myValueDefault("WEBVPN_TRANDITIONAL_CHINESE", "Tranditional Chinese");
		S_SIMPLIFIED_CHINESE_STR = myValueDefault("WEBVPN_SIMPLIFIED_CHINESE", "Simplified Chinese");
		
		// Maps the configured language to an index: zh-tw to 1, zh-cn to 2 and anything else to 0,
		// matching the LANG suffixes.
		index = S_LANGUAGE.equalsIgnoreCase("zh-tw") ? 1 : S_LANGUAGE.equalsIgnoreCase("zh-cn") ? 2 : 0;
		
		// Each string gets a key per language, for example WEBVPN_OK with LANG[1] for index 1, and
		// falls back to the English default.
		for (int i=0; i<lang_num; i++)
		{
			S_AUTH_TITLE_STR[i] = myValueDefault("WEBVPN_AUTH_TITLE"+LANG[i], "SSL Web VPN Authentication");
			S_LANGUAGE_STR[i] = myValueDefault("WEBVPN_LANGUAGE"+LANG[i], "Language :");
			S_USERNAME_STR[i] = myValueDefault("WEBVPN_USERNAME"+LANG[i], "Username :");
			S_PASSWORD_STR[i] = myValueDefault("WEBVPN_PASSWORD"+LANG[i], "Password :");
			S_OTPWD_STR[i] = myValueDefault("WEBVPN_OTPWD"+LANG[i], "One-Time Password :");
			S_OK_STR[i] = myValueDefault("WEBVPN_OK"+LANG[i], "  OK  ");
			S_CANCEL_STR[i] = myValueDefault("WEBVPN_CANCEL"+LANG[i], "Cancel");
			S_HW_AUTH_SUCCESS_STR[i] = myValueDefault("WEBVPN_HW_AUTH_SUCCESS"+LANG[i], "Hardware authentication successful.");
			S_HW_AUTH_FAIL_STR[i] = myValueDefault("WEBVPN_HW_AUTH_FAIL"+LANG[i], "Hardware authentication Failed.");
			S_RUN_AS_ADMIN_STR[i] = myValueDefault("WEBVPN_RUN_AS_ADMIN"+LANG[i], "Write permission denied. Please run as administrator to launch the browser.");
			S_SERVER_NOT_ENABLE_STR[i] = myValueDefault("WEBVPN_SERVER_NOT_ENABLE"+LANG[i], "Warning ! VPN server not started.");
			S_LOGIN_FAIL_WARNING_STR[i] = myValueDefault("WEBVPN_LOGIN_FAIL_WARNING"+LANG[i], "Username not found or incorrect password !");
			S_JAVA_VER_WARNING_STR[i] = myValueDefault("WEBVPN_JAVA_VER_WARNING"+LANG[i], "Please enable Java in your browser or make sure the version you are running is Java SE 6 update 11 or later.");
			
			// Status, install and tray strings are loaded only in the standalone copy; in the
			// applet these arrays keep null entries.
			if ( DO_INSTALL_FLAG )
			{
				S_MAIN_TITLE_STR[i] = "SSL Web VPN";
				S_SERVER_VPN_IP_STR[i] = myValueDefault("WEBVPN_SERVER_VPN_IP"+LANG[i], "Server VPN IP :");
				S_CLIENT_VPN_IP_STR[i] = myValueDefault("WEBVPN_CLIENT_VPN_IP"+LANG[i], "Client VPN IP :");
				S_ALGORITHM_STR[i] = myValueDefault("WEBVPN_ALGORITHM"+LANG[i], "ENC Algorithm :");
				S_CONNECTION_STATUS_STR[i] = myValueDefault("WEBVPN_CONNECTION_STATUS"+LANG[i], "Connection status :");
				S_UPTIME_STR[i] = myValueDefault("WEBVPN_UPTIME"+LANG[i], "Connection Uptime :");
				S_RX_TX_STR[i] = myValueDefault("WEBVPN_RX_TX"+LANG[i], "Total Rx / Tx (Bytes) :");
				S_SUBNET_STR[i] = myValueDefault("WEBVPN_SUBNET"+LANG[i], "Internal Subnet of server IP :");
				S_SSL_APP_STR[i] = myValueDefault("WEBVPN_SSL_APP"+LANG[i], "SSL Application :");
				
				S_LOGOUT_STR[i] = myValueDefault("WEBVPN_LOGOUT"+LANG[i], "Logout");
				
				S_INSTALL_WARNING_1_STR[i] = myValueDefault("WEBVPN_INSTALL_WARNING_1"+LANG[i], "Please waiting while software is install.");
				S_INSTALL_WARNING_2_STR[i] = myValueDefault("WEBVPN_INSTALL_WARNING_2"+LANG[i], "Do not close this window and keep waiting.");
				S_DISCONNECT_WARNING_STR[i] = myValueDefault("WEBVPN_DISCONNECT_WARNING"+LANG[i], "Warning ! Do not close this window, or you will cut off this VPN connection.");
				S_DISCONNECT_NOTE_1_STR[i] = myValueDefault("WEBVPN_DISCONNECT_NOTE_1"+LANG[i], "Warning ! Do not close this window, or you will cut off this VPN connection.");
				S_DISCONNECT_NOTE_2_STR[i] = myValueDefault("WEBVPN_DISCONNECT_NOTE_2"+LANG[i], "Warning ! Do not close this window, or you will cut off this VPN connection.");

				S_UNABLE_TO_ESTABLISH_STR[i] = myValueDefault("WEBVPN_UNABLE_TO_ESTABLISH"+LANG[i], "Unable to establish the VPN connection.");
				S_MAXIMUM_CONNECTION_STR[i] = myValueDefault("WEBVPN_MAXIMUM_CONNECTION"+LANG[i], "The server has reached its maximum number of connections, please try again later.");
				S_CONNECTION_ERROR_STR[i] = myValueDefault("WEBVPN_CONNECTION_ERROR"+LANG[i], "VPN session is disconnected.");
				S_SERVER_HAS_TERMINATED_STR[i] = myValueDefault("WEBVPN_SERVER_HAS_TERMINATED"+LANG[i], "The server has terminated the connection.");
				S_CONNECTION_IN_USE_STR[i] = myValueDefault("WEBVPN_CONNECTION_IN_USE"+LANG[i], "The VPN connection is currently in use.");
				S_INSTALLATION_INCOMPLETE_STR[i] = myValueDefault("WEBVPN_INSTALLATION_INCOMPLETE"+LANG[i], "The VPN client installation is incomplete, please close all your browsers and retry again.");
				S_IDLE_TIME_EXCEEDED_STR[i] = myValueDefault("WEBVPN_IDLE_TIME_EXCEEDED"+LANG[i], "Your connection has been disrupted due to the allowable idle time being exceeded." );
				S_LOGOUT_CONFIRM_STR[i] = myValueDefault("WEBVPN_LOGOUT_CONFIRM"+LANG[i], "Logging out will disrupt the connection. Do you wish to logout?" );
				
				S_SYSTRAY_STATUS_STR[i] = myValueDefault("WEBVPN_SYSTRAY_STATUS"+LANG[i], "Main Status" );
				S_SYSTRAY_LANGUAGE_STR[i] = myValueDefault("WEBVPN_SYSTRAY_LANGUAGE"+LANG[i], "Language" );
				S_SYSTRAY_LOGOUT_STR[i] = myValueDefault("WEBVPN_SYSTRAY_LOGOUT"+LANG[i], "Logout" );
			}
		}
		
		/*
		 * Get the Icon file
		 */
		ICON_ON  	= new ImageIcon( CL_FILE.getResource("icons/graph_main_on.gif") );
		ICON_OFF  	= new ImageIcon( CL_FILE.getResource("icons/graph_main_off.gif") );
		
		debug(dLOW, "[webvpn_main->getLanguage] === END === ......................done");
	}
	
	private String getManifestValue(String makeStr)
	{
		InputStream fileIS  = null;
	    String outStr = "";
	    
	    try
	    {
			// Only the standalone copy reads the jar manifest; in the applet the result stays
			// empty. A missing attribute gives null.
			if ( inAnApplet == false )
			{
				fileIS = CL_FILE.getResourceAsStream("META-INF/MANIFEST.MF");
			}
			
			if ( fileIS != null )
			{
				Manifest manifest = new Manifest(fileIS);
				Attributes attr   = manifest.getMainAttributes();
				outStr = attr.getValue(makeStr);
			}
	    }
	    catch (IOException ioe)
	    {
	    	debug(dLOW, "[webvpn_main->getManifestValue] IOException fail : "+ioe.getMessage() );
		}
	    
	    return outStr;
	}
	
	public InputStream getURLStream(webvpn_main webvpn, URL url)
	{
		HttpURLConnection httpConn = null ;
		HttpsURLConnection httpsConn = null ;
		InputStream in = null;
				
		// Returns an open stream or null. The applet, and any plain HTTP URL, use the default
		// connection.
		if ( (inAnApplet) || (url.getProtocol().equalsIgnoreCase("http")) )
		{
			try
			{
				in = url.openConnection().getInputStream();
			}
			catch (IOException ioe)
			{
				debug(dLOW, "[webvpn_main->getURLStream] I/O error !"+ioe.getMessage() );
			} 
		}
		else if ( url.getProtocol().equalsIgnoreCase("https") )
		{
			try
			{
				// Standalone HTTPS gets its own hostname check on the connection. Only a 200 reply
				// yields a stream; any other code returns null.
				httpsConn = (HttpsURLConnection) url.openConnection();
			}
			catch (IOException ioe)
			{
				debug(dLOW, "[webvpn_main->getURLStream] openConnection I/O error !"+ioe.getMessage() );
			}
			
			httpsConn.setHostnameVerifier(new HostnameVerifier()
			{
				@Override
				public boolean verify(String hostname, SSLSession session)
				{
					// called only when the certificate does not name the host: that host is refused
					debug(dLOW, "[webvpn_main->getURLStream]"+hostname + " " + session + " is refused!");
					return false;
				}
			});

			try
			{
				httpsConn.connect();
				debug(dMEDIUM, "[webvpn_main->getURLStream] getResponseCode: "+ httpsConn.getResponseCode() + ", getContentLength(): " + httpsConn.getContentLength());
				
				if ( httpsConn.getResponseCode() == HttpsURLConnection.HTTP_OK )
				{
					in = httpsConn.getInputStream();
				}
			}
			catch (IOException ioe)
			{
				debug(dLOW, "[webvpn_main->getURLStream] connect I/O error !"+ioe.getMessage() );
			}
		}
		
		return in;
	}
	
	public void debug(int mode, String message)
	{
		// Writes only when the message's mode bit is set in dLEVEL. That requires dLEVEL to be
		// above 0, so the mode number is always put in front of the message.
		if ( (mode & dLEVEL) > 0 )
		{
			if ( inAnApplet )
			{				
				System.out.println((dLEVEL > 0? mode : "") + message);
			}
			else
			{
				// In the standalone copy, output is appended to the log on drive C as one
				// CRLF-ended line per call. The file is opened and closed each time, and I/O
				// errors are dropped.
				FileWriter fw = null;
				
				try
				{
					F_file = new File("c:\\debug.log");
					if ( F_file.exists() == false )
					{
						F_file.createNewFile();
					}
					
					if ( (fw = new FileWriter(F_file, true) ) != null )
					{
						if ( message.length() > 0 )
						{
							fw.write((dLEVEL > 0? mode : "") + message + "\r\n");
						}
						fw.flush();
						if ( fw != null )
						{
							fw.close();
						}
					}
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}

	public static String getLineInfo()
	{
		// Element 1 of a new stack trace is the caller's frame, so the text gives the place where
		// the call was made.
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		return "[Line: " + ste.getLineNumber() + "]";
	}
}
