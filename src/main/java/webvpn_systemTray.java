/*
 * Puts an icon in the desktop system tray. Its popup menu and a double click both bring the shared
 * status frame back into view, and its logout item asks for confirmation before calling do_logout
 * on the main object. All menu text, the dialog text and the tooltip come from per-language string
 * arrays chosen by the main object's index. When the platform has no tray, nothing is built and
 * only a debug line is logged.
 */
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

public class webvpn_systemTray {

	//Object
	private SystemTray	systemTray;
	private TrayIcon	trayIcon;
	
	private int index=0;

	// Constructor
	public webvpn_systemTray(final webvpn_main webvpn) {
		webvpn.debug(1,"[webvpn_systemTray] Starting initial systemTray ...");
		
		// The value is copied once here, and the listeners below read this copy, so a later change
		// of webvpn.index does not relabel the menu or the dialog.
		index=webvpn.index;
		
		if (SystemTray.isSupported()) {
				systemTray=SystemTray.getSystemTray();
			Image img=Toolkit.getDefaultToolkit().getImage(webvpn.CL_FILE.getResource("icons/tray.gif"));
			
			// popup menu
			PopupMenu popup= new PopupMenu();
								
			MenuItem statusItem = new MenuItem(webvpn.S_SYSTRAY_STATUS_STR[index]);
			MenuItem exitItem = new MenuItem(webvpn.S_SYSTRAY_LOGOUT_STR[index]);
	
			ActionListener ALstatus = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A minimized status frame is restored before it is shown.
					webvpn.statusFrame.setExtendedState(Frame.NORMAL);
					webvpn.statusFrame.setVisible(true);
				}
			};
			statusItem.addActionListener(ALstatus);
			
			ActionListener ALExit=new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int confirm = JOptionPane.showConfirmDialog(webvpn,webvpn.S_LOGOUT_CONFIRM_STR[index],webvpn.S_MAIN_TITLE_STR[index],JOptionPane.YES_NO_OPTION);
					// Only the Yes answer logs out; No, or closing the dialog, leaves the session
					// as it is.
					if (confirm == JOptionPane.YES_OPTION)  {
						webvpn.do_logout();
					}
				}
			};
			exitItem.addActionListener(ALExit);
			
			popup.add(statusItem);
			popup.add(exitItem);			
			
			trayIcon = new TrayIcon(img,webvpn.S_MAIN_TITLE_STR[index],popup);
			try {
				systemTray.add(trayIcon);       
			}catch (AWTException el) {
				// If adding the icon fails, the failure is only logged, and the mouse listener
				// below is still attached to the icon.
				webvpn.debug(1,"[webvpn_systemTray] systemTray could not be added.");
				el.printStackTrace();
			}
		
			// double click
			trayIcon.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					// A single click does nothing; only a click count of exactly two restores the
					// frame.
					if(e.getClickCount()==2) {
						webvpn.statusFrame.setExtendedState(Frame.NORMAL);
						webvpn.statusFrame.setVisible(true);
					}
				}
			});
		} else {
			webvpn.debug(1,"[webvpn_systemTray] systemTray is not supported.");
		}
		
		webvpn.debug(1,"[webvpn_systemTray] Starting initial systemTray ...done");
	}
}
