import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class webvpn_subnet {

	int WEBVPN_SUBNET_MAX_ENTRY = 10;
	String[] ip = new String[WEBVPN_SUBNET_MAX_ENTRY];
	String[] netmask = new String[WEBVPN_SUBNET_MAX_ENTRY];
    
	private String mask_to_int(String netmask_str) {

		int i, j;
		int num, pat;
		int sum;
		String nm[] = netmask_str.split("\\.");


		sum = 0;
		for(i=0; i<nm.length; i++){
			num = Integer.parseInt(nm[i], 10);
			pat = 0xff00;
			if(num == 255)
				sum += 8;
			for(j=0; j<8; j++){
				if(num == (pat&0xff))
					sum += j;
				pat >>= 1;
			}
		}

		return Integer.toString(sum);
	}	

	public webvpn_subnet(webvpn_main webvpn) {
        webvpn.debug(1,"[webvpn_subnet] Starting initial webvpn subnet ...");
		BufferedReader in = null;

		try {
            URL url = new URL(webvpn.WebvpnSubnetConf);
            in = new BufferedReader(
                                new InputStreamReader(
					        webvpn.getURLStream(webvpn, url)));
			// StringTokenizer splits on any run of whitespace, so repeated spaces do not shift the
			// pairs.
			StringTokenizer st = new StringTokenizer(in.readLine());
			
			int i = 0;
			String ipnm;
			int sum,j,k;

			sum = 0;
			while (st.hasMoreTokens()) {
				ipnm=st.nextToken();
				sum = 0;
				if (ipnm.equals("0.0.0.0")) {
					break;    
				}
				// Even tokens fill ip[i/2] and odd ones fill netmask[i/2], so pair n is tokens 2n
				// and 2n+1. An eleventh pair overflows the arrays; it is logged below.
				if (i%2 == 0) {
					ip[i/2] = ipnm;
				} 
				else if (i%2 > 0){
					int num, pat;
					String nm[] = ipnm.split("\\.");
					for(j=0; j<nm.length; j++){
						num = Integer.parseInt(nm[j], 10);
						pat = 0xff00;
						if(num == 255)
							sum += 8;
						for(k=0; k<8; k++){
							if(num == (pat&0xff))
								sum += k;
							pat >>= 1;
						}
					}
					netmask[i/2] = Integer.toString(sum);
				}
				i++;
			}//while
        } 
		catch (MalformedURLException mue) {
			webvpn.debug(2,"[webvpn_subnet] URL error !" + mue.getMessage());
		} 
		catch(IOException ioe) {
			webvpn.debug(2,"[webvpn_subnet] Cannot read file error !" + ioe.getMessage());
		}
		catch(RuntimeException re) {
			// an empty file, a netmask that is not a number, or more than ten pairs
			webvpn.debug(2,"[webvpn_subnet] Read subnet error !" + re);
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch(IOException ioe) {
			}
		}
        webvpn.debug(1,"[webvpn_subnet] Starting initial webvpn subnet ...done");
	}
}
