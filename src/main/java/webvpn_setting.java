/*
 * Loads connection settings from one line read at webvpn.WebvpnSettingConf into the fields below.
 * The fields keep their defaults when the URL cannot be read or the line has fewer than 15 fields.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class webvpn_setting {
	boolean enable = false;
	int ipv_mode = 0;
	String ipaddr = "0.0.0.0";
	String netmask = "255.255.255.255";
	String cipher = "DES";
	String protocol = "TCP";
	int port = 1194;
	int assign_dns = 0;
	String dns1 = "0.0.0.0";
	String dns2 = "0.0.0.0";
	int assign_wins = 0;
	String wins1 = "0.0.0.0";
	String wins2 = "0.0.0.0";
	int delay = 5;
	int timeout = 60;
	String root_ca = "default_ca";
	String cert_1 = "default_server";
	String cert_2 = "default_client";
	int optimization = 0;
    	
	public webvpn_setting(webvpn_main webvpn) {
        webvpn.debug(1,"[webvpn_setting] Starting initial webvpn setting ...");
		BufferedReader in = null;

		try {

            URL url = new URL(webvpn.WebvpnSettingConf);
            in = new BufferedReader(
            new InputStreamReader(webvpn.getURLStream(webvpn, url)));
			// Fields are separated by single spaces; two spaces in a row give an empty field and
			// shift every later one.
			String token[] = in.readLine().split(" ");
            // The first 15 fields are required and the next four are optional, in order. A line of
            // 17 fields sets root_ca and cert_1, while cert_2 and optimization keep their
            // defaults.
            if (token.length >= 15) {
				// A non-numeric value in a numeric field stops the parsing; it is logged below, and
				// fields parsed before it stay changed.
				enable = (Integer.parseInt(token[0]) != 0) ? true : false;
				ipv_mode = Integer.parseInt(token[1]);
				ipaddr = token[2];
				netmask = token[3];
				cipher = token[4];
				protocol = token[5];
				port = Integer.parseInt(token[6]);

				assign_dns = Integer.parseInt(token[7]);
				dns1 = token[8];
				dns2 = token[9];
				assign_wins = Integer.parseInt(token[10]);
				wins1 = token[11];
				wins2 = token[12];
				delay = Integer.parseInt(token[13]);
				timeout = Integer.parseInt(token[14]);

				if(token.length > 15){
					root_ca = token[15];
				}
				if(token.length > 16){
					cert_1 = token[16];
				}
				if(token.length > 17){
					cert_2 = token[17];
				}
				if(token.length > 18){
					optimization = Integer.parseInt(token[18]);
				}

			}//if
		} 
		catch (MalformedURLException mue) {
			webvpn.debug(2, "[webvpn_setting] URL error !" + mue.getMessage());
		} 
		catch(IOException ioe) {
			webvpn.debug(2, "[webvpn_setting] Cannot read file error !"+ioe.getMessage());
		}
		catch(RuntimeException re) {
			// an empty or missing line, or a field that is not a number
			webvpn.debug(2, "[webvpn_setting] Read setting error !"+re);
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch(IOException ioe) {
			}
		}
		webvpn.debug(1, "[webvpn_setting] Starting initial webvpn setting ...done");

	}
}
