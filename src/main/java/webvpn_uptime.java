/**
 * Runs as a background thread that counts a session uptime upward from a starting number of
 * seconds. Once a second it writes the count into the main object's uptime label as days plus
 * zero-padded hours, minutes and seconds.
 */
public class webvpn_uptime extends Thread {

	private webvpn_main webvpn=null;

	// uptime in seconds
	String LOG_UPTIME=null;

	// Constructor
	public webvpn_uptime(webvpn_main webvpn,String uptime) {
		webvpn.debug(1,"[webvpn_uptime] Starting initial webvpn uptime ...");  
		
		// Set WebVPN-main-Frame
		this.webvpn = webvpn;

		webvpn.debug(4,"[webvpn_uptime] uptime : "+uptime);
		
		LOG_UPTIME=uptime;
		
		webvpn.debug(1,"[webvpn_uptime] Starting initial webvpn uptime ...done");  
	}

	public void run() {
		webvpn.debug(1,"[webvpn_uptime->run] Starting counting uptime ...");
		
		String SHOW_UPTIME=null;
		long sec_num=0;
		long day=0;
		long hour=0;
		long minute=0;
		long second=0;
		
		// With no starting value the count begins at zero. parseLong runs before the try, so a
		// non-numeric value ends run without either of the log lines that follow.
		if (LOG_UPTIME != null) {
			sec_num=Long.parseLong(LOG_UPTIME);
		}
		
		try {
			while (true){
				SHOW_UPTIME="";
				// For example, 90061 seconds gives day 1, hour 25%24=1, minute 61/60=1 and second
				// 1, which is shown as 1D 01:01:01; a count of 0 shows 0D 00:00:00.
				day=sec_num/3600/24;
				hour=(sec_num/3600)%24;
				minute=(sec_num%3600)/60;
				second=(sec_num%3600)%60;
				
				if (second>59) {
					second=0;
					minute++;
				}
				
				if (minute>59) {
					minute=0;
					hour++;
				}
	
				if (hour>23) {
					hour=0;
					day++;
				}
	
				if (day>0) {
					SHOW_UPTIME=SHOW_UPTIME+day+"D ";
				} else {
					SHOW_UPTIME=SHOW_UPTIME+"0D ";
				}
				
				if (hour>=10) {
					SHOW_UPTIME=SHOW_UPTIME+hour+":";
				} else {
					SHOW_UPTIME=SHOW_UPTIME+"0"+hour+":";
				}
				
				if (minute>=10) {
					SHOW_UPTIME=SHOW_UPTIME+minute+":";
				} else {
					SHOW_UPTIME=SHOW_UPTIME+"0"+minute+":";
				}
	
				if (second>=10) {
					SHOW_UPTIME=SHOW_UPTIME+second;
				} else {
					SHOW_UPTIME=SHOW_UPTIME+"0"+second;
				}
	
				webvpn.JL_UPTIME.setText(SHOW_UPTIME);
	
				// The loop ends only when sleep is interrupted or another exception is thrown; the
				// count then stops and the catch logs it.
				sleep(1000);
				sec_num++;
			}
		} catch (Exception e) {
			webvpn.debug(2,"[webvpn_uptime->run] Exception error "+e.getMessage());
		}
		webvpn.debug(1,"[webvpn_uptime->run] Starting counting uptime ...done");
	}
}
