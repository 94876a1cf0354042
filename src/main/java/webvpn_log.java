/*
 * Polls the server's webvpn.log for the row of this client's virtual IP and shows its traffic
 * counters and uptime in the main window. run waits one second, then loops without end. Each pass
 * downloads the file from the code base, splits each row into up to ten fields and stops at the
 * row whose second field equals virtual_ip. The first non-empty uptime starts a single
 * webvpn_uptime thread, and the RX/TX label is set whenever a value was found. Polls come every 60
 * seconds once uptime is known and every 3 seconds before that.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;

public class webvpn_log extends Thread
{
	/**
	 * Field positions within a log row; WR_TOTAL is the field count and the size of ITEM.
	 */
	private final int WR_NO = 0;
	private final int WR_VIP = 1;
	private final int WR_AUTH_NAME = 2;
	private final int WR_NETBIOS_NAME = 3;
	private final int WR_RIP = 4;
	private final int WR_RPORT = 5;
	private final int WR_RX = 6;
	private final int WR_TX = 7;
	private final int WR_STIME = 8;
	private final int WR_UPTIME = 9;
	private final int WR_TOTAL = 10;
	
	private final String WEBVPN_LOG_FILE = "webvpn.log";
	private webvpn_uptime wu = null;
	private webvpn_main webvpn = null;
	String virtual_ip = null;
	
	public webvpn_log(webvpn_main webvpn, String virtual_ip)
	{
		webvpn.debug(1, "[webvpn_log] Starting initial webvpn log ...");
		
		this.webvpn = webvpn;
		this.virtual_ip = virtual_ip;
		
		webvpn.debug(1, "[webvpn_log] Starting initial webvpn log ...done");
	}
	
	/**
	 * Scales a byte count by powers of 1024 and formats one decimal, e.g. 1536.0 gives "1.5 K" and
	 * 512.0 gives "512.0 " with no unit letter.
	 */
	private String transferUnit(Double buf)
	{		
		Double unit_val = 1.0;
		String unit_str = "";
		
		if( buf < 1024 )
		{
			unit_str = "";
			unit_val = 1.0; /* b */
		}
		else if( buf < (1024*1024) )
		{
			unit_str = "K";
			unit_val = 1024.0;
		}
		else if( buf < (1024*1024*1024) )
		{
			unit_str = "M";
			unit_val = (double)(1024*1024);
		}
		else
		{
			unit_str = "G";
			unit_val = (double)(1024*1024*1024);
		}
		
		return new DecimalFormat("0.0").format(buf/unit_val) + ' ' + unit_str;
	}
	
	public void run()
	{
		try 
		{
			webvpn.debug(1,"[webvpn_log->run] Sleep 1 seconds.");
			Thread.sleep(1000);
		} 
		catch (InterruptedException ie ) { webvpn.debug(2, "[webvpn_log->run] Interrupt :"+ie.getMessage()); }
		catch (NullPointerException npe ) { webvpn.debug(2, "[webvpn_log->run] Null Point :"+npe.getMessage()); }
		
		webvpn.debug(1, "[webvpn_log->run] Starting download "+WEBVPN_LOG_FILE+" ...");
		// This loop has no exit: an interrupt during sleep is only logged and polling goes on.
		for(;;)
		{
			BufferedReader in = null;
			try {
				String link = webvpn.S_CODE_BASE + WEBVPN_LOG_FILE;
				URL url = new URL(link);
				
				in = new BufferedReader(new InputStreamReader(webvpn.getURLStream(webvpn, url)));
				// ITEM is allocated once per download, so fields from an earlier row stay when a
				// later row is shorter.
				String ITEM[] = new String[WR_TOTAL];
				String buffer = null;
				
				webvpn.debug(2, "[webvpn_log->run] Starting parsing " + WEBVPN_LOG_FILE + " ...");
				while((buffer = in.readLine()) != null)
				{
					int head = 0;
					int tail = 0;
					int s_quote = 0;
					int e_quote = 0;
					int item = 0;
					char[] data = buffer.toCharArray();
					boolean mark = false;
					boolean quote = false;

					/* Skip empty and comment lines */
					if (data.length == 0 || data[0] == '#')
					{
						continue;
					}

					// Splits the line on spaces, and the end of the line ends its last field. A double
					// quote not preceded by a backslash opens a quoted field that may contain spaces.
					for (int i = 0; i <= data.length; i++)
					{
						// A quote at index 0 does not open a quoted field, so it becomes part of
						// an ordinary one.
						if (i < data.length && data[i] != ' ')
						{
							//Support write string with quote in the log file 
							if ( i>=1 && data[i] == '"' && data[i-1] != '\\' && quote == false )
							{
								s_quote = i + 1;
								quote = true;
							}
							// Mark the current char
							else
							{
								if (mark == false && quote == false)
								{
									head = i;
									mark = true;
								}
							}
						}
						else
						{
							// tail should be the last char if it's quote string
							if ( i>=2 && data[i-1] == '"' && data[i-2] != '\\' && quote == true )
							{
								// A quote closes only as the last character before a space or the
								// line end, e.g. "my pc" followed by a space yields the field my
								// pc.
								e_quote = i -1;
							}
							// Try to separate each items
							else if( mark == true )
							{
								tail = i;
							}
						}

						if (head < tail && mark == true)
						{
							// RX and TX fields must parse as doubles; other text throws
							// NumberFormatException, which the RuntimeException handler catches,
							// ending this poll.
							if (item == WR_RX || item == WR_TX)
								ITEM[item++] = transferUnit(Double.parseDouble(buffer.substring(head, tail)));
							else
								ITEM[item++] = buffer.substring(head, tail);
							mark = false;
						}
						else if (s_quote < e_quote && quote == true)
						{
							String string="";
							// Backslashes are dropped by splitting on them and joining the pieces,
							// so \" inside quotes yields a plain quote.
							String slash[] = buffer.substring(s_quote, e_quote).split("\\\\");
							for( int j=0; j < slash.length; j++ )
							{
								string += slash[j];
							}
							ITEM[item++] = string;
							quote = false;
						}
					}

					// If ITEM[WR_VIP] is still null this throws and ends the poll. A matching row
					// stops reading, while each non-matching row clears the shown values, so they
					// end null when no row matches.
					if (ITEM[WR_VIP].equals(virtual_ip) == true)
					{
						webvpn.S_RX_TX = ITEM[WR_RX]+ " / " +ITEM[WR_TX];
						webvpn.S_UPTIME = ITEM[WR_UPTIME];
						break;
					}
					else
					{
						webvpn.S_RX_TX = null;
						webvpn.S_UPTIME = null;
					}
				}
				
				// wu ensures that only one uptime thread starts during this poller's lifetime.
				if( webvpn.S_UPTIME != null && webvpn.S_UPTIME.length() > 0 && wu == null)
				{
					wu = new webvpn_uptime(webvpn, webvpn.S_UPTIME);
					wu.start();
				}
				
				if( webvpn.S_RX_TX != null && webvpn.S_RX_TX.length() > 0 )
				{
					webvpn.JL_RX_TX.setText(webvpn.S_RX_TX);
				}
				
				webvpn.debug(2, "[webvpn_log->run] Starting parsing " + WEBVPN_LOG_FILE + " ...done");
			} catch (IOException ioe) {
				webvpn.debug(2, "[webvpn_log->run] I/O exception error " + ioe.getMessage());
			} catch (RuntimeException re) {
				// no log from the server, or a line it could not parse: polled again after the sleep
				webvpn.debug(2, "[webvpn_log->run] exception error " + re);
			} finally {
				try {
					if( in != null )
						in.close();
				} catch (IOException ioe) {
				}
			}
			
			try 
			{
				// Polls quickly until this client's row has been found, then once a minute.
				if( webvpn.S_UPTIME != null && webvpn.S_UPTIME.length() > 0 )
				{
					webvpn.debug(1, "[webvpn_log->run] Sleep 60 seconds.");
					Thread.sleep(60000);
				}
				else
				{
					webvpn.debug(1, "[webvpn_log->run] Sleep 3 seconds.");
					Thread.sleep(3000);
				}
			} 
			catch (InterruptedException ie ) { webvpn.debug(2, "[webvpn_log->run] Interrupt :"+ie.getMessage()); }
			catch (NullPointerException npe ) { webvpn.debug(2, "[webvpn_log->run] Null Point :"+npe.getMessage()); }
		}
	}
}
