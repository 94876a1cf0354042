/*
 * Loads a list of remote hosts from the server's VNC configuration into parallel arrays, one slot
 * per host. It offers per-host actions: starting a VNC viewer, opening the host's HTTP or HTTPS
 * page in the browser, or sending the host's mac to the server as a WOL request. The constructor
 * fills the arrays before paint_vnc builds the panel of action buttons and one radio button per
 * permitted host. Selecting a radio button sets selArray through itemStateChanged and shows the
 * buttons that host enables; actionPerformed then acts on the host at selArray.
 */
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class webvpn_vnc implements ActionListener,ItemListener {

	//Default
	int	WEBVPN_VNC_MAX_ENTRY	= 20;
	/**
	 * Counts the config lines read; each line takes the next slot of every array below, even a
	 * line that yields no fields.
	 */
	int WEBVPN_VNC_NOW_ENTRY	= 0;
	/**
	 * Slot i of each of these parallel arrays holds one field of the host on config line i; a null
	 * slot means that field was never read.
	 */
	String[] name			= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] ipv			= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] ip				= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] enable_vnc		= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] port			= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] pwd			= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] enable_http	= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] port_http		= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] enable_https	= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] port_https		= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] enable_WOL		= new String[WEBVPN_VNC_MAX_ENTRY];
	String[] mac			= new String[WEBVPN_VNC_MAX_ENTRY];
	
	//Pointer
	private webvpn_main		webvpn=null;
	private webvpn_client	ct;

	//GUI
	private JPanel		sslAppPanel=null;
	/**
	 * These buttons are indexed 0 to 3 in the same order as S_COMMAND_VNC, S_TIPSTEXT_VNC and the
	 * icons in paint_vnc, and itemStateChanged shows or hides them by these fixed positions.
	 */
	private JButton[]	JB_VNC=new JButton[4];
	/**
	 * actionPerformed tests appHTTP with indexOf, so the test also matches appHTTPS; the HTTPS
	 * case is then told apart by an exact compare.
	 */
	String[] S_COMMAND_VNC={
			new String("appVNC"),
			new String("appHTTP"),
			new String("appHTTPS"),
			new String("appWOL")
			};
	private String[] S_TIPSTEXT_VNC={
			new String("VNC"),
			new String("HTTP"),
			new String("HTTPS"),
			new String("Wake-On-LAN")
			};
	private JRadioButton[] JRB_VNC=new JRadioButton[WEBVPN_VNC_MAX_ENTRY];
	private ButtonGroup BG_JRB_VNC=new ButtonGroup();
	/**
	 * Holds the array index of the host picked last, or -1 when no radio button maps to a host.
	 */
	private int selArray=-1;

	//Action
	private String RunJarCmd=null;
	/**
	 * Cleared when the config stream cannot be opened or when the URL or the read fails; otherwise
	 * it stays true.
	 */
	boolean NEED_DOWNLOAD_VNC_JAR_FLAG=true;

   // Constructor
	public webvpn_vnc(webvpn_main webvpn) {
		this.webvpn=webvpn;
		ct=webvpn.ct;
		webvpn.debug(1,"[webvpn_vnc] Starting initial webvpn vnc ...");
		BufferedReader in = null;
		
	   try {
			URL url=new URL(webvpn.WebvpnVNCConf);
			InputStream IS_in = null;
			String buf = null;
			StringTokenizer st = null;
			int sum = 0;
				
			try {
				// Open VNC config
				if ((IS_in=webvpn.getURLStream(webvpn,url))!=null) {
					in = new BufferedReader(new InputStreamReader(IS_in,"UTF-8"));
				}
			} catch(IOException ioe) {
			} finally {
				// A null stream, whether getURLStream returned null or an IOException was
				// swallowed, leaves in null, so the read loop below is skipped and no host is
				// loaded.
				if (IS_in==null) {
					NEED_DOWNLOAD_VNC_JAR_FLAG=false;
				}
			}

				while (in != null && (buf=in.readLine()) != null) {
				// Splitting on the double quote makes every other token a quoted value; for a line
				// such as key "pc1" "4", the tokens are key plus a space, pc1, a single space, and
				// 4.
				st = new StringTokenizer(buf, "\"");
				
				for(int i = 0; st.hasMoreTokens(); i++) {
					String token =st.nextToken();
					
					// Token 0, the text before the first quote, is skipped, and so is each
					// single-space token between quoted values. Every other token fills the first
					// still-null field of the current slot, in the order name, ipv, ip,
					// enable_vnc, port, pwd, then the HTTP, HTTPS and WOL fields, and mac. Once
					// mac is set, any further tokens on the line are dropped.
					if (i!=0 && !token.equals(" ")) {
						if (name[WEBVPN_VNC_NOW_ENTRY]==null) {
							name[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (ipv[WEBVPN_VNC_NOW_ENTRY]==null) {
							ipv[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (ip[WEBVPN_VNC_NOW_ENTRY]==null) {
							ip[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (enable_vnc[WEBVPN_VNC_NOW_ENTRY]==null) {
							enable_vnc[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (port[WEBVPN_VNC_NOW_ENTRY]==null) {
							port[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (pwd[WEBVPN_VNC_NOW_ENTRY]==null) {
							pwd[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (enable_http[WEBVPN_VNC_NOW_ENTRY]==null) {
							enable_http[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (port_http[WEBVPN_VNC_NOW_ENTRY]==null) {
							port_http[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (enable_https[WEBVPN_VNC_NOW_ENTRY]==null) {
							enable_https[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (port_https[WEBVPN_VNC_NOW_ENTRY]==null) {
							port_https[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (enable_WOL[WEBVPN_VNC_NOW_ENTRY]==null) {
							enable_WOL[WEBVPN_VNC_NOW_ENTRY]=token;
						} else if (mac[WEBVPN_VNC_NOW_ENTRY]==null) {
							mac[WEBVPN_VNC_NOW_ENTRY]=token;
						}
					}						
				}
				
				// The counter moves on once per line, so a blank line still uses up a slot and
				// leaves all its fields null.
				WEBVPN_VNC_NOW_ENTRY++;
			}
	
		} catch (MalformedURLException mue) {
			NEED_DOWNLOAD_VNC_JAR_FLAG=false;
			webvpn.debug(2,"[webvpn_vnc] URL error !"+mue.getMessage());
		} catch (IOException ioe) {
			NEED_DOWNLOAD_VNC_JAR_FLAG=false;
			webvpn.debug(2,"[webvpn_vnc] Cannot read file error !"+ioe.getMessage());
		} finally {
			try {
				if (in!=null) {
					in.close();
				}
			} catch (IOException ioe) {
			}
		}
		
		webvpn.debug(1,"[webvpn_vnc] Starting initial webvpn vnc ...done");
   }

	// VNC, HTTP(S) and WOL buttons
	public void actionPerformed(ActionEvent e) {
		webvpn.debug(2,"[webvpn_vnc->actionPerformed] action ...");

		if (e.getActionCommand().equals(S_COMMAND_VNC[0])) {
			// Run java vnc viewer and connect to vnc server.
			// java.home's javaw.exe, as the login page builds it
			String javaw=webvpn.JavawFilePath.equals("javaw.exe")?webvpn.JavawFilePath:webvpn.JavawFilePath+"\\bin\\javaw.exe";
			RunJarCmd=javaw;
			RunJarCmd=RunJarCmd+" -jar "+ct.OPENVPN_PATH+"VncViewer.jar";
			RunJarCmd=RunJarCmd+" HOST "+ip[selArray]+" PORT "+port[selArray]+" PASSWORD "+pwd[selArray];
			
			try {				
				// The string form is used only for this log line, with the password masked; the
				// process itself is started from the array below.
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] VNC:"+RunJarCmd.replace(" PASSWORD "+pwd[selArray]," PASSWORD ******"));
				// Passing an array keeps the java and jar paths, host, port and password as single
				// arguments, spaces and all.
				// Six slots after the three of the jar command hold the three key/value pairs.
				String[] cmdArray=new String[3+6];
				int n=0;
				cmdArray[n++]=javaw;
				cmdArray[n++]="-jar";
				cmdArray[n++]=ct.OPENVPN_PATH+"VncViewer.jar";
				cmdArray[n++]="HOST";
				// String.valueOf turns a null field into the text null instead of failing.
				cmdArray[n++]=String.valueOf(ip[selArray]);
				cmdArray[n++]="PORT";
				cmdArray[n++]=String.valueOf(port[selArray]);
				cmdArray[n++]="PASSWORD";
				cmdArray[n++]=String.valueOf(pwd[selArray]);
				Runtime.getRuntime().exec(cmdArray);
			} catch(Exception ec) {
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] Exception error"+ec.getMessage());
			}
		}
		
		// http connect
		else if (e.getActionCommand().indexOf(S_COMMAND_VNC[1])>=0) {
			try {
				if(Desktop.isDesktopSupported()) {
					Desktop	desk = null;

					if((desk = Desktop.getDesktop()) != null)
					{
						// The HTTPS button joins https, the host's ip, a colon and port_https; the
						// HTTP button uses http and port_http instead.
						desk.browse(new URL((e.getActionCommand().equals(S_COMMAND_VNC[2])?"https":"http")+"://"+ip[selArray]+":"+(e.getActionCommand().equals(S_COMMAND_VNC[2])?port_https[selArray]:port_http[selArray])).toURI());
					}
				}

			} catch(MalformedURLException mue) {
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] Exception error"+mue.getMessage());
			} catch(URISyntaxException use) {
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] Exception error"+use.getMessage());
			} catch(IOException ioe) {
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] Exception error"+ioe.getMessage());
			}
		}
		
		else if (e.getActionCommand().equals(S_COMMAND_VNC[3])) {
		   // The request goes to the server at S_SERVER_REAL_IP with the host's mac as the WOLmac
		   // parameter; its reply stream is opened and closed without being read.
		   try {
				// WOL URL to access
			  URL url=new URL("https://"+webvpn.S_SERVER_REAL_IP+"/cgi-bin/webvpn_sslapp.cgi?q=5&WOLmac="+mac[selArray]);
			  
			  // Send WOL request to server
			  BufferedReader in = new BufferedReader(new InputStreamReader(webvpn.getURLStream(webvpn,url)));

			   if (in!=null) {
				   in.close();
			  }
	
			   webvpn.debug(2,"[webvpn_vnc->actionPerformed] URL !"+url.toString());
			} catch(MalformedURLException mue) {
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] URL error !"+mue.getMessage());
			} catch (IOException ioe) {
				webvpn.debug(2,"[webvpn_vnc->actionPerformed] Cannot read file error !"+ioe.getMessage());
			}
		}
		
		webvpn.debug(2,"[webvpn_vnc->actionPerformed] action...done");
	}
	
	// ITEM Change
	public void itemStateChanged(ItemEvent e) {
		webvpn.debug(2,"[webvpn_vnc->itemStateChanged] click ...");

		// While the client is offline no host can be picked: the group selection is cleared, and
		// selArray and the buttons keep their previous state.
		if (!webvpn.CLIENT_ONLINE_FLAG) {
			BG_JRB_VNC.clearSelection();
			webvpn.debug(2,"[webvpn_vnc->itemStateChanged] click ...return");
			return;
		}

		selArray=-1;
		
		for (int x=0; x< JRB_VNC.length; x++) {
			if (JRB_VNC[x]==null) continue;

			if (JRB_VNC[x].isSelected()) {
				for (int i=0 ; i<WEBVPN_VNC_MAX_ENTRY; i++) {
					webvpn.debug(2,"[webvpn_vnc->itemStateChanged] i="+i);
					if (name[i]==null) continue;

					// Radio buttons are stored compactly, while hosts keep their config index, so
					// the tooltip maps each button back to its host. paint_vnc builds the tooltip
					// as the name followed by [ ip ], so a tooltip starting with pc1[ selects the
					// first slot whose name is pc1.
					if (JRB_VNC[x].getToolTipText().indexOf(name[i]+"[")==0) {
						webvpn.debug(2,"[webvpn_vnc->itemStateChanged] Tip="+JRB_VNC[x].getToolTipText()+"indexOf="+name[i]+"[");
						selArray=i;
						break;
					}
				}

				webvpn.debug(2,"[webvpn_vnc->itemStateChanged] selArray="+selArray);

				// When no host matches, the buttons keep whatever visibility the previous
				// selection gave them.
				if (selArray>=0) {
					// A button shows only for the exact value "1"; a field absent from the config
					// is null and hides it.
					if ("1".equals(enable_vnc[selArray])) {
						JB_VNC[0].setVisible(true);
					} else {
						JB_VNC[0].setVisible(false);
					}

					if ("1".equals(enable_http[selArray])) {
						JB_VNC[1].setVisible(true);
					} else {
						JB_VNC[1].setVisible(false);
					}

					if ("1".equals(enable_https[selArray])) {
						JB_VNC[2].setVisible(true);
					} else {
						JB_VNC[2].setVisible(false);
					}

					if ("1".equals(enable_WOL[selArray])) {
						JB_VNC[3].setVisible(true);
					} else {
						JB_VNC[3].setVisible(false);
					}
				}

			} else {
				JRB_VNC[x].setSelected(false);
			}
		}
		
		webvpn.debug(2,"[webvpn_vnc->itemStateChanged] click...done");
	}
	
	public JPanel paint_vnc() {
		webvpn.debug(1,"[webvpn_vnc->paint_vnc] paint_vnc ...");

		JLabel JL_VNC_STR=new JLabel(" ",SwingConstants.LEFT);
		JLabel[] JL_ROW_STR=new JLabel[]{
				new JLabel("",SwingConstants.LEFT),
				new JLabel("",SwingConstants.LEFT),
				new JLabel("",SwingConstants.LEFT),
				new JLabel("",SwingConstants.LEFT)
				};

		// VNC icons
		ImageIcon[] ICON_VNC= new ImageIcon[]{
			new ImageIcon(webvpn.CL_FILE.getResource("icons/vnc.gif")),
			new ImageIcon(webvpn.CL_FILE.getResource("icons/http.gif")),
			new ImageIcon(webvpn.CL_FILE.getResource("icons/https.gif")),
			new ImageIcon(webvpn.CL_FILE.getResource("icons/WOL.gif"))
		};
		
		int line = 0;
			
		// The panel is built only on the first call; later calls return the same panel unchanged.
		if (sslAppPanel==null) {
			sslAppPanel = new JPanel();
			sslAppPanel.setBackground(webvpn.COLOR_MAIN_BACKGROUND);
			sslAppPanel.setLayout(new GridBagLayout());
						
			// row
			line=0;
			// An invisible spacer row of four labels, each 150 pixels wide and drawn in the
			// background colour, gives the grid its four columns.
			for (int x=0;x<JL_ROW_STR.length;x++) {
				JL_ROW_STR[x].setFont(new Font("Dialog", Font.PLAIN, 8));
				JL_ROW_STR[x].setForeground(webvpn.COLOR_MAIN_BACKGROUND);
				JL_ROW_STR[x].setPreferredSize(new Dimension(150, 1));
				sslAppPanel.add(JL_ROW_STR[x],new GridBagConstraints(x, line, 1, 1, 1.0, 0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 0), 0, 0));
			}
			line++;

			// VNC title
			JL_VNC_STR.setFont(new Font("Dialog", Font.PLAIN, 12));
			JL_VNC_STR.setForeground(webvpn.COLOR_MAIN_TEXT);
			JL_VNC_STR.setText(webvpn.S_SSL_APP_STR[webvpn.index]);
			sslAppPanel.add(JL_VNC_STR,new GridBagConstraints(0, line, 4, 1, 0.5, 0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0, 0, 0, 0), 0, 0));
			
			// x runs from 2 to 5, so x/2 puts VNC and HTTP in column 1 and HTTPS and WOL in column
			// 2. An even x sits at the west of its cell with a 10-pixel left inset, and an odd x
			// at the east with an 18-pixel right inset. The buttons share the title's row and stay
			// hidden until a host is selected.
			for (int i=0, x=2; i<JB_VNC.length; i++,x++) {
				// add button and action
				JB_VNC[i]= new JButton();
				JB_VNC[i].setIcon(ICON_VNC[i]);
				JB_VNC[i].setToolTipText(S_TIPSTEXT_VNC[i]);
				JB_VNC[i].setPreferredSize(new Dimension(45, 25));
				JB_VNC[i].setActionCommand(S_COMMAND_VNC[i]);
				JB_VNC[i].setVisible(false);
				JB_VNC[i].addActionListener(this);
						
				// Put ICON
				sslAppPanel.add(JB_VNC[i],new GridBagConstraints(x/2, line, 1, 1, 0.0, 0.0,(x%2==0?GridBagConstraints.WEST:GridBagConstraints.EAST),GridBagConstraints.NONE,new Insets(0, (x%2==0?10:0), 0, (x%2==0?0:18)), 0, 0));
			}
			line++;
						
			// one radio button per permitted entry, four per row
			int x=0, y=0;

			for (int i=0 ; i<WEBVPN_VNC_MAX_ENTRY; i++) {
				if (name[i]==null || webvpn.vnc_member==null) continue;
				// vnc_member is read one character per config slot: host i gets a button only when
				// character i is 1, and a shorter string leaves out every host past its end.
				if (webvpn.vnc_member.length()>i && webvpn.vnc_member.charAt(i)=='1') {
					JRB_VNC[x]= new JRadioButton("");
					JRB_VNC[x].setBackground(webvpn.COLOR_MAIN_BACKGROUND);
					JRB_VNC[x].setFont(new Font("Dialog", Font.PLAIN, 12));
					JRB_VNC[x].setForeground(webvpn.COLOR_MAIN_TEXT);
					// Names longer than 14 characters are cut to their first 13 plus ..., so a
					// 20-character name shows as 16 characters.
					JRB_VNC[x].setText((name[i].length()>14)?name[i].substring(0, 13)+"...":name[i]);
					JRB_VNC[x].setToolTipText(name[i]+"[ "+ip[i]+" ]");
													
					sslAppPanel.add(JRB_VNC[x], new GridBagConstraints(y,line,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
					JRB_VNC[x].addItemListener(this);
					
					BG_JRB_VNC.add(JRB_VNC[x]);
					x++;
					
					// y counts columns 0 to 3; after the fourth button in a row, the next button
					// starts a new row.
					if ((++y)%4==0) {
						line++;
						y=0;
					}
				}
			}
		}
			
		webvpn.debug(1,"[webvpn_vnc->paint_vnc] paint_vnc ...done");

		return sslAppPanel;
	}
}
