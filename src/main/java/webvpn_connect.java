/*
 * Runs the OpenVPN client as a child process and turns its log output into connection state for
 * the main window. The constructor assembles the whole command line from the settings, the server
 * address and the key files under the client's temp path. run, on this thread, starts the process
 * and reads its standard output line by line. Lines carrying the assigned address, netmask,
 * gateway or server route fill fields that are copied to webvpn_main when the success marker
 * arrives, which also starts a webvpn_log poller. Error markers stop the main window, show a
 * warning and close it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

public class webvpn_connect extends Thread
{
    //openvpn
    private final int DEFAULT_MAX_CONNECT_TIMES = 3;
    private final String DEFAULT_IDEL_TIME_STR = "259200";    //3 Days
    private final String DEFAULT_PORT_NUMBER_STR = "1194";    //Default Port
    private final String LOG_DHCP_IP_HEAD_STR = "DHCP IP/netmask of ";
    private final String LOG_DHCP_IP_TAIL_STR = " on interface";
    private final String LOG_DHCP_GW_HEAD_STR = "DHCP-serv :";
    private final String LOG_DHCP_GW_TAIL_STR = ", ";
    private final String LOG_CONNECT_SUCCESS_STR = "Initialization Sequence Completed";
    private final String LOG_DISCONNECT_CLIENT_STR = "Connection reset, restarting [0]";
    private final String LOG_CONNECT_ERROR_STR = "Connection reset, restarting [-1]";
    private final String LOG_NO_DEVICE_FOUND_STR = "There are no TAP-Win32 adapters on this system";
    private final String LOG_DEVICE_IN_USED_STR = "All TAP-Win32 adapters on this system are currently in use";
    private final String LOG_CANNOT_CONNECT_STR = "SIGUSR1[soft,tls-error] received, process restarting";
    private final String LOG_TIMED_OUT_STR = "Connection timed out (WSAETIMEDOUT)";
    private final String LOG_SERV_IP_HEAD_STR = " ADD ";
    private final String LOG_SERV_IP_TAIL_STR = " MASK ";
    private File file;
    
    private String S_CLIENT_VPN_IP = null;
    private String S_CLIENT_VPN_NM = null;
    private String S_CLIENT_VPN_GW = null;
    private String S_SERVER_VPN_IP = null;
    private String S_SERVER_VPN_NM = null;
    private String S_SERVER_REAL_IP = null;
    private String command = "";
    private String out = "";
    private webvpn_main webvpn = null;
    private webvpn_client ct = null;
    private int connection_count = 0;
    Process process;
	webvpn_log wl = null;
    
    public webvpn_connect(webvpn_main webvpn, webvpn_setting ws, webvpn_subnet wn, webvpn_client ct)
    {
    	this.webvpn = webvpn;
    	this.ct = ct;
    	
        webvpn.debug(1, "[webvpn_connect] String initial command ...");
        
		command = ct.quoteFilePath(ct.OPENVPN_PATH + "openvpn.exe")
				+ " --client --dev tun --nobind --persist-key --persist-tun --ping-timer-rem --resolv-retry infinite --verb 3";
		
		// Keepalive is added only when both delay and timeout are positive; otherwise the option
		// is omitted.
		if( ws.delay > 0 && ws.timeout > 0 )
			command += " --keepalive " + ws.delay + " " + ws.timeout;
		
		// Maps the setting names to OpenVPN cipher names; any other value adds no --cipher option.
		if( ws.cipher.equals("DES")     == true )  command += " --cipher DES-EDE-CBC";
		else if( ws.cipher.equals("3DES")    == true )  command += " --cipher DES-EDE3-CBC";
		else if( ws.cipher.equals("AES-128") == true )  command += " --cipher AES-128-CBC";
		else if( ws.cipher.equals("AES-192") == true )  command += " --cipher AES-192-CBC";
		else if( ws.cipher.equals("AES-256") == true )  command += " --cipher AES-256-CBC";
		
		if( ws.protocol.equals("TCP") == true )
			command += " --proto tcp-client";
		else
			command += " --proto udp";
		
		if( ws.optimization > 0 ) command += " --comp-lzo";
		
		//Parse server IP
        if( webvpn.S_SERVER_REAL_IP.indexOf(":") > 0 )
        	S_SERVER_REAL_IP = webvpn.S_SERVER_REAL_IP.substring(0,webvpn.S_SERVER_REAL_IP.lastIndexOf(":"));
        else
        	S_SERVER_REAL_IP = webvpn.S_SERVER_REAL_IP;
        
		command += " --remote " + S_SERVER_REAL_IP
				+ " " + ((ws.port > 0) ? ws.port : DEFAULT_PORT_NUMBER_STR);
		// All four key and certificate files are read from the client's temp directory; the
		// trailing 1 is the tls-auth key direction.
		command += " --tls-auth \"" + ct.OSTMP_PATH + "static.key" + "\" 1";
		command += " --ca \"" + ct.OSTMP_PATH + "ca.crt" + "\"";
		command += " --cert \"" + ct.OSTMP_PATH + "client.crt" + "\"";
		command += " --key \"" + ct.OSTMP_PATH + "client.key" + "\"";
        
		webvpn.debug(1, "[webvpn_connect] String initial command ...done");
    }
    
    public void run()
    {
        if( command.length() > 0 )
        {
        	webvpn.debug(1, "[webvpn_connect->run] Starting running openvpn ...");
        	BufferedReader in = null;
            try 
            {
            	webvpn.debug(4, "[webvpn_connect->run] command : "+command);

				//Start connect
				process = Runtime.getRuntime().exec(command);
				in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// Reads until the process closes its output. Each line is tested against the
				// markers in order and only the first matching branch runs. Because indexOf must
				// be greater than 0, a marker at the very start of a line is not matched.
				while ((out = in.readLine()) != null) 
				{
					webvpn.debug(2, "[webvpn_connect->run] log : \n"+out);
					
					if( out.indexOf(LOG_DHCP_IP_HEAD_STR) > 0 && out.indexOf(LOG_DHCP_IP_TAIL_STR) > 0 )
					{
						int head = out.indexOf(LOG_DHCP_IP_HEAD_STR);
						int tail = out.indexOf(LOG_DHCP_IP_TAIL_STR);
						String token[] = out.substring(head+LOG_DHCP_IP_HEAD_STR.length(), tail).split("/");
						
						S_CLIENT_VPN_IP = token[0];
						S_CLIENT_VPN_NM = token[1];
					}
					else if( out.indexOf(LOG_DHCP_GW_HEAD_STR) > 0 && out.indexOf(LOG_DHCP_GW_TAIL_STR) > 0 )
					{
						int head = out.indexOf(LOG_DHCP_GW_HEAD_STR);
						int tail = out.indexOf(LOG_DHCP_GW_TAIL_STR);
						// Takes the text after "DHCP-serv :" up to the first ", " in the line, so
						// a space after the colon stays in the value.
						S_CLIENT_VPN_GW = out.substring(head+LOG_DHCP_GW_HEAD_STR.length(), tail);
					}
					else if( out.indexOf(LOG_SERV_IP_HEAD_STR) > 0 && out.indexOf(LOG_SERV_IP_TAIL_STR) > 0 )
					{
						int head = out.indexOf(LOG_SERV_IP_HEAD_STR);
						int tail = out.indexOf(LOG_SERV_IP_TAIL_STR);
						// The text between " ADD " and " MASK " is taken as the server's VPN
						// address; a later matching line overwrites an earlier one.
						S_SERVER_VPN_IP = out.substring(head+LOG_SERV_IP_HEAD_STR.length(), tail);
					}
					else if( out.indexOf(LOG_CONNECT_SUCCESS_STR) > 0 )
					{
						// Values go to the main window only when the success marker arrives, and
						// only those seen so far. The log poller is created at most once per
						// connect thread, guarded by wl.
						if (S_CLIENT_VPN_IP != null)
						{
							webvpn.S_CLIENT_VPN_IP = S_CLIENT_VPN_IP;
							
							if( wl == null )
							{
								wl = new webvpn_log(webvpn, S_CLIENT_VPN_IP);
								wl.start();
							}
						}
						
						if (S_CLIENT_VPN_NM != null)
						{
							webvpn.S_CLIENT_VPN_NM = S_CLIENT_VPN_NM;
						}
						
						if (S_CLIENT_VPN_GW != null)
						{
							webvpn.S_CLIENT_VPN_GW = S_CLIENT_VPN_GW;
						}
						
						if (S_SERVER_VPN_IP != null)
						{
							webvpn.S_SERVER_VPN_IP = S_SERVER_VPN_IP;
						}
						
						// The [-1] branch below reads this flag to choose between the
						// connection-error and maximum-connection messages. After it, an
						// auth_success of 2 requests a normal-info update and any other value a
						// hardware-info update.
						webvpn.CLIENT_ONLINE_FLAG = true;
						
						//Update either the online status only or the hardware info as well
						if( webvpn.auth_success == 2 )
							webvpn.NEED_UPDATE_CLIENT_NORMAL_INFO_FLAG = true;
						else
							webvpn.NEED_UPDATE_CLIENT_HARDWARE_INFO_FLAG = true;
						
						webvpn.PROGRESSBAR_FINISH_FLAG = true;
						
						webvpn.update_status(2);
					}
					else if( out.indexOf(LOG_DISCONNECT_CLIENT_STR) > 0 )
					{
						webvpn.statusPanel.requestFocus();
						webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
						webvpn.stop();
						// showMessageDialog is modal, so this thread blocks until the user
						// dismisses it, and close runs only after that.
						JOptionPane.showMessageDialog(webvpn, 
													  webvpn.S_SERVER_HAS_TERMINATED_STR[webvpn.index],
													  webvpn.S_MAIN_TITLE_STR[webvpn.index],
													  JOptionPane.WARNING_MESSAGE);
						webvpn.close();
					}
					else if( out.indexOf(LOG_CONNECT_ERROR_STR) > 0 )
					{
						webvpn.statusPanel.requestFocus();
						webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
						webvpn.stop();
						JOptionPane.showMessageDialog(webvpn,
								                      (webvpn.CLIENT_ONLINE_FLAG == true) ? webvpn.S_CONNECTION_ERROR_STR[webvpn.index] : webvpn.S_MAXIMUM_CONNECTION_STR[webvpn.index],
													  webvpn.S_MAIN_TITLE_STR[webvpn.index],
													  JOptionPane.WARNING_MESSAGE);
						webvpn.close();
					}
					else if( out.indexOf(LOG_DEVICE_IN_USED_STR) > 0 )
					{
						// Only this branch releases the TAP device through the client before
						// stopping the main window.
						webvpn.statusPanel.requestFocus();
						//Release TAP indicator
						ct.down_tap_device(webvpn);
						webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
						webvpn.stop();
						JOptionPane.showMessageDialog(webvpn, 
						                              webvpn.S_CONNECTION_IN_USE_STR[webvpn.index],
													  webvpn.S_MAIN_TITLE_STR[webvpn.index],
													  JOptionPane.WARNING_MESSAGE);
						webvpn.close();
					}
					else if( out.indexOf(LOG_NO_DEVICE_FOUND_STR) > 0 )
					{
						webvpn.statusPanel.requestFocus();
						webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
						webvpn.stop();
						JOptionPane.showMessageDialog(webvpn, 
						                              webvpn.S_INSTALLATION_INCOMPLETE_STR[webvpn.index],
													  webvpn.S_MAIN_TITLE_STR[webvpn.index],
													  JOptionPane.WARNING_MESSAGE);
						webvpn.close();
					}
					else if( out.indexOf(LOG_CANNOT_CONNECT_STR) > 0 || out.indexOf(LOG_TIMED_OUT_STR) > 0 )
					{
						// TLS errors and timeouts share one counter that is never reset. The third
						// such line (DEFAULT_MAX_CONNECT_TIMES is 3) ends the attempt, and earlier
						// ones are only counted.
						connection_count++;
						if( connection_count >= DEFAULT_MAX_CONNECT_TIMES )
						{
							webvpn.statusPanel.requestFocus();
							webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
							webvpn.stop();
							JOptionPane.showMessageDialog(webvpn, 
							                              webvpn.S_UNABLE_TO_ESTABLISH_STR[webvpn.index],
														  webvpn.S_MAIN_TITLE_STR[webvpn.index],
														  JOptionPane.WARNING_MESSAGE);
							webvpn.close();
						}
					}
				}
				
				webvpn.debug(1, "[webvpn_connect->run] Starting running openvpn ...done");
            }
            catch( IOException ioe )
            {
            	// An I/O error is only logged, which ends the read loop and the thread.
            	webvpn.debug(2, "[webvpn_connect->run] I/O error"+ioe.getMessage());
            }
            finally
            {
            	// The reader is closed whether the loop ended normally or by exception; a failure
            	// to close is ignored.
            	try
            	{
            		if( in != null )
            			in.close();
            	}
            	catch( IOException ioe )
            	{
            	}
            }
        }
    }
}
