/*
 * Prepares a Windows machine for an OpenVPN-based connection and manages its TAP virtual adapter,
 * driving cmd.exe, regedit and tapinstall.exe through Runtime.exec. The constructor probes which
 * temporary and system directories are writable and sets the paths (TMP_PATH, OSTMP_PATH,
 * OPENVPN_PATH) and flags that later methods build on, so it must finish first; its early returns
 * leave the later paths empty. information compares the installed version with the server's,
 * downloads and runs the setup executable when needed, then fetches the VNC viewer jar, while
 * certificate pulls the key material into the OS temp directory. system_id hashes selected
 * registry exports plus the MAC address into an MD5 machine id, and tap_device installs, repairs
 * or enables the TAP adapter, rewriting its registry entries through adjust_register and
 * create_import_reg. Progress and failure are reported back through fields of the webvpn_main
 * object each method receives.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;

/**
 * Keeps all per-run state in instance fields: resolved directories, download and admin flags, and
 * a process, reader and line buffer that most methods reuse as scratch space. Because that scratch
 * state is shared, two methods running at the same time on one instance would overwrite each
 * other's reader and process.
 */
public class webvpn_client extends Thread
{
	// *** constants ***
	private final int BUFFER_SIZE = 1024;

	// *** community constants ***
	private final int CID_FILE_MAX	= 5;	// CID=Computer ID

	// *** constants defined for local disk ***
	final String WebvpnCaCrtFile		= "ca.crt";
	/**
	 * Along with ca.crt above, these names are appended to webvpn.S_CODE_BASE by the constructor
	 * to form download URLs, and to OSTMP_PATH or OPENVPN_PATH to name where certificate,
	 * downloadMainJar and downloadJar save the copies.
	 */
	final String WebvpnClientCrtFile	= "client.crt";
	final String WebvpnStaticKeyFile	= "static.key";
	final String WebvpnClientKeyFile	= "client.key";
	/**
	 * The existence of OPENVPN_PATH plus this name is the test information uses after each
	 * extraction attempt to decide whether the setup executable installed the client.
	 */
	final String WebvpnOpenvpnExeFile	= "openvpn.exe";
	final String WebvpnMainJarFile		= "webvpn.jar";
	final String WebvpnVNCViewerJarFile	= "VncViewer.jar";

	// *** need file list for OpenVPN ***
	private final String	tapInstallFile		= "tapinstall.exe";
	/**
	 * Both tapInstallFile above and this .inf are expected in OPENVPN_PATH; install_tap_device
	 * hands the .inf and TAP_DRIVER_NAME to tapinstall.
	 */
	private final String	tapDriverFile		= "OemWin2k.inf";
	private final String	HW_INFO_FILE		= "hwinfo";
	/**
	 * Fetched from S_CODE_BASE by check_version; its first line is the server's version, split on
	 * dots and compared with WEBVPN_VERSION.
	 */
	private final String	WEBVPN_INFO_FILE	= "webvpn_info.txt";
	/**
	 * Kept in OPENVPN_PATH; the constructor reads its first line into WEBVPN_VERSION, and if the
	 * file is absent it sets NEED_DOWNLOAD_WEBVPN_EXE_FLAG.
	 */
	private final String	WEBVPN_VER_FILE		= "webvpn_ver.txt";
	/**
	 * Hardware id given to every tapinstall command here (install, remove, restart, enable,
	 * disable, status) so each acts on adapters carrying this id.
	 */
	private final String	TAP_DRIVER_NAME		= "tap0901";
	/**
	 * The constructor copies one of these two names into WEBVPN_EXE_FILE: the 64 name when
	 * %SystemRoot%\SysWOW64 exists, the 32 name otherwise.
	 */
	private final String	WEBVPN_EXE_FILE_32	= "webvpn_setup32.exe";
	private final String	WEBVPN_EXE_FILE_64	= "webvpn_setup64.exe";
	/**
	 * Written to TMP_PATH by adjust_register from the adapter class key, then parsed by the first
	 * create_import_reg call to collect the NetCfgInstanceId of each TAP adapter.
	 */
	private final String	TAP_CLASS_DATA_FILE	= "class.dat";
	/**
	 * Recreated by every create_import_reg call, starting with the REGEDIT4 header, and then
	 * imported silently by adjust_register with regedit /s.
	 */
	private final String	TAP_IMPORT_REG_FILE	= "import.reg";
	/**
	 * One export file per control set: entry i holds the key that TAP_NETWORK_DATA_KEY forms with
	 * the digit i+1, so these four names line up with ControlSet001 to ControlSet004.
	 */
	private final String	TAP_NETWORK_DATA_FILE[] = {
		"network1.dat",
		"network2.dat",
		"network3.dat",
		"network4.dat"};
	/**
	 * Prefix and suffix around a control-set digit; callers insert index+1 between them, so index
	 * 2 gives HKEY_LOCAL_MACHINE\SYSTEM\ControlSet003\Control\Network\{…} followed by the
	 * adapter's own subkey.
	 */
	private final String	TAP_NETWORK_DATA_KEY[] = {
		"HKEY_LOCAL_MACHINE\\SYSTEM\\ControlSet00",
		"\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}"
	};
	/**
	 * Every name must exist in OPENVPN_PATH; the constructor stops at the first missing one and
	 * sets NEED_DOWNLOAD_WEBVPN_EXE_FLAG.
	 */
	private final String	OpenvpnNeedFile[] = {
		"openvpn.exe",
		"tapinstall.exe",
		"openvpnserv.exe",
		"openssl.exe",
		"liblzo2-2.dll",
		"ssleay32.dll",
		"tap0901.sys",
		"libeay32.dll",
		"libpkcs11-helper-1.dll",
		"libssl32.dll"
	};

	// *** Object ***
	private final webvpn_md5	wm = new webvpn_md5();

	// *** constants defined with path info ***
	String TMP_PATH		= "";
	/**
	 * %TEMP% as echoed by cmd.exe plus a trailing backslash; certificates and webvpn.jar are saved
	 * here and information falls back to it for extraction. It stays empty when the constructor
	 * returns before Check 6.
	 */
	String OSTMP_PATH	= "";
	/**
	 * SYS_PATH followed by webvpn\; it is assigned inside the Check 4 loop, so it remains empty
	 * when the constructor returns at the %SystemRoot% write test.
	 */
	String OPENVPN_PATH	= "";

	// *** containers use by client ***
	private String	JAVATMP_PATH	= "";
	/**
	 * %SystemRoot%\SysWOW64\ when that directory exists, otherwise %SystemRoot%\system32\; empty
	 * when the echo command produced no usable line.
	 */
	private String	SYS_PATH		= "";
	/**
	 * Setup executable chosen in Check 2; information downloads it from S_CODE_BASE into TMP_PATH
	 * under this same name.
	 */
	private String	WEBVPN_EXE_FILE	= "";
	/**
	 * First entry of webvpn.S_MAIN_TITLE_STR; create_import_reg writes it as the Name value of
	 * each TAP adapter's Connection key.
	 */
	private String	S_MAIN_TITLE_STR= "";

	// *** common use ***
	private int writeResult	= 0;

	// *** common use ***
	private File file;
	/**
	 * Each exec stores its Process here and clears it after waitFor; inBufRead and inBufferStr
	 * below hold the reader and current line for command output or exported files, shared by
	 * parse_cid, create_import_reg and the status checks.
	 */
	private Process process	= null;
	private BufferedReader inBufRead	= null;
	private String inBufferStr			= "";
	private int tap_id_count			= 0;	// how many tap ids create_import_reg collected on its first call
	
	// *** containers ***
	private String WEBVPN_VERSION	= "0.0.0";
	private String SYS_ID			= "";
	
	// *** flags ***
	boolean SHOW_ADMIN_MESSAGE_FLAG			= false;
	/**
	 * Set when a file in OpenvpnNeedFile or the version file is missing, when check_version sees a
	 * newer server version, or by uninstall_tap_device with setFlag true; information then
	 * reinstalls from the setup executable.
	 */
	boolean NEED_DOWNLOAD_WEBVPN_EXE_FLAG	= false;
	/**
	 * Derived only from the existence of %SystemRoot%\SysWOW64 in Check 2.
	 */
	private	boolean isWindows64				= false;
	/**
	 * Starts true and is cleared when mkdir throws or the write test in the Java temp directory
	 * fails; it decides whether that directory may serve as TMP_PATH.
	 */
	private	boolean isJavaTmpWrite			= true;
	/**
	 * Set when both temp directories pass the write test but are different paths; TMP_PATH then
	 * stays the Java temp directory.
	 */
	private boolean isReTryTmpPath			= false;
	
	// constructor
	public webvpn_client(webvpn_main webvpn)
	{
		// The checks run in a fixed order and each relies on fields set by earlier ones: Check 1
		// tests the Java temp directory, Check 2 finds the system directory and setup flavour,
		// Check 3 demands write access there, Checks 4 and 5 decide whether the client must be
		// downloaded, and Check 6 with the final test settles TMP_PATH. Both early returns set
		// SHOW_ADMIN_MESSAGE_FLAG and leave later fields at their defaults.
		webvpn.debug(1,"[webvpn_client] Starting initial webvpn client ...");

		// Each URL is the code base concatenated with a bare file name, so S_CODE_BASE has to end
		// with a path separator for these to resolve.
		webvpn.WebvpnCaCrt			= webvpn.S_CODE_BASE+WebvpnCaCrtFile;
		webvpn.WebvpnClientCrt		= webvpn.S_CODE_BASE+WebvpnClientCrtFile;
		webvpn.WebvpnStaticKey		= webvpn.S_CODE_BASE+WebvpnStaticKeyFile;
		webvpn.WebvpnClientKey		= webvpn.S_CODE_BASE+WebvpnClientKeyFile;
		webvpn.WebvpnMainJar		= webvpn.S_CODE_BASE+WebvpnMainJarFile;
		webvpn.WebvpnVNCJar			= webvpn.S_CODE_BASE+WebvpnVNCViewerJarFile;
		S_MAIN_TITLE_STR			= webvpn.S_MAIN_TITLE_STR[0];

		// In an applet the deployment temp directory is used with a backslash appended; otherwise
		// java.io.tmpdir is taken exactly as returned.
		if( webvpn.inAnApplet ){
			JAVATMP_PATH = System.getProperty("deployment.user.tmp","")+"\\";
		}else{
			JAVATMP_PATH = System.getProperty("java.io.tmpdir","");
		}
		webvpn.debug(1,"[webvpn_client] JAVATMP_PATH : "+JAVATMP_PATH);
		
		// mkdir
		try{
			webvpn.debug(2,"[webvpn_client] (Check 1) Starting mkdir ...");
			webvpn.debug(4,""+JAVATMP_PATH+"\"");
			// The directory is created if absent; an already existing directory makes cmd print an
			// error but throws nothing, so only an exception from exec or waitFor marks the
			// directory as unusable here.
			process = Runtime.getRuntime().exec("cmd.exe /C mkdir \""+JAVATMP_PATH+"\"");
			if( process != null ){ process.waitFor(); process=null; }
			webvpn.debug(2,"[webvpn_client] (Check 1) Starting mkdir ...done");
		}catch(Exception e){
			isJavaTmpWrite = false;
			webvpn.debug(1,webvpn.getLineInfo()+""+e.getMessage());
		}
		
		// fileWriteOK returns 1 only after appending a line and reading a line back, so any other
		// value means TMP_PATH must not point at this directory.
		writeResult = fileWriteOK(webvpn,JAVATMP_PATH+"webvpn_write.tmp","[webvpn_client] (Check 1)");
		if( writeResult != 1 ){
			isJavaTmpWrite = false;
		}
		if( isJavaTmpWrite ) TMP_PATH = JAVATMP_PATH;
		
		// check %SystemRoot%
		// get SYS_PATH
		try{
			webvpn.debug(2,"[webvpn_client] (Check 2) Starting get %SystemRoot% ...");
			webvpn.debug(4,"[webvpn_client] (Check 2) command : cmd.exe /C echo %SystemRoot%");
			// The first output line of echo %SystemRoot% is taken as the Windows directory; if the
			// process prints nothing, readLine returns null, the length call throws, and the outer
			// catch leaves SYS_PATH and WEBVPN_EXE_FILE empty.
			process = Runtime.getRuntime().exec("cmd.exe /C echo %SystemRoot%");
			try{
				inBufRead = new BufferedReader(new InputStreamReader(process.getInputStream()));
				if( (inBufferStr=inBufRead.readLine()).length() > 0 ){
					// Whether SysWOW64 exists decides both the setup executable and SYS_PATH, so
					// on such systems the client files are looked for under SysWOW64\webvpn.
					file = new File(inBufferStr+"\\SysWOW64");
					isWindows64 = file.exists();
					if( isWindows64 ){
						WEBVPN_EXE_FILE = WEBVPN_EXE_FILE_64;
						SYS_PATH = inBufferStr+"\\SysWOW64\\";
					}else{
						WEBVPN_EXE_FILE = WEBVPN_EXE_FILE_32;
						SYS_PATH = inBufferStr+"\\system32\\";
					}
					webvpn.debug(1,"[webvpn_client] (Check 2) Get SYS_PATH : "+SYS_PATH);
				}else{
					webvpn.debug(1,"[webvpn_client] (Check 2) Get buffer is fail.");
				}
				inBufRead.close();inBufRead=null;
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client] (Check 2) IOException fail : "+ioe.getMessage());
			}
			if( process != null ){ process.waitFor(); process=null; }
			webvpn.debug(2,"[webvpn_client] (Check 2) Starting get %SystemRoot% ...done");
		}catch(Exception e){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client] (Check 2) Get %SystemRoot% fail : "+e.getMessage());
		}
		// Writing into the system directory needs administrator rights; failing this returns
		// before OPENVPN_PATH, WEBVPN_VERSION and OSTMP_PATH are set. With an empty SYS_PATH the
		// test file resolves against the working directory.
		writeResult = fileWriteOK(webvpn,SYS_PATH+"webvpn_write.tmp","[webvpn_client] (Check 3) %SystemRoot%");
		if( writeResult != 1 ){
			SHOW_ADMIN_MESSAGE_FLAG = true;
			return;	// return while -- %SystemRoot% is not write able.
		}
		
		// check OpenvpnNeedFile
		webvpn.debug(2,"[webvpn_client] (Check 4) Starting check OpenvpnNeedFile...");
		// OPENVPN_PATH is rebuilt on every pass with the same value; the break on the first
		// missing file means later names are not checked once a download is already required.
		for(int i=0;i<OpenvpnNeedFile.length;i++){
			OPENVPN_PATH = SYS_PATH+"webvpn\\";
			file = new File(OPENVPN_PATH+OpenvpnNeedFile[i]);
			if( ! file.exists() ){
				NEED_DOWNLOAD_WEBVPN_EXE_FLAG = true;
				webvpn.debug(1,"[webvpn_client] (Check 4) The file "+file.getAbsolutePath()+" does not exist !");
				break;
			}
		}
		webvpn.debug(2,"[webvpn_client] (Check 4) Starting check OpenvpnNeedFile...done");
		
		// check WEBVPN_VER
		webvpn.debug(2,"[webvpn_client] (Check 5) Starting check WEBVPN_VER...");
		// OPENVPN_PATH is set by the loop above, so the version file is looked for next to the
		// client files; only its first line is read.
		file = new File(OPENVPN_PATH+WEBVPN_VER_FILE);
		if( file.exists() ){
			webvpn.debug(1,"[webvpn_client] (Check 5) The file "+file.getAbsolutePath()+" exists");
			try{
				inBufRead = new BufferedReader(new FileReader(file.getAbsolutePath()));
				WEBVPN_VERSION = inBufRead.readLine();
				inBufRead.close();inBufRead=null;
				webvpn.debug(2,"[webvpn_client] (Check 5) File read success : "+file.getAbsolutePath());
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client] (Check 5) IOException fail : "+file.getAbsolutePath()+" : "+ioe.getMessage());
			}
		}else{
			NEED_DOWNLOAD_WEBVPN_EXE_FLAG = true;
			webvpn.debug(1,"[webvpn_client] (Check 5) The file "+file.getAbsolutePath()+" does not exist !");
		}
		webvpn.debug(2,"[webvpn_client] (Check 5) Starting check WEBVPN_VER...done");
		
		// get OSTMP_PATH
		try{
			webvpn.debug(2,"[webvpn_client] (Check 6) Starting get %Temp% ...");
			webvpn.debug(4,"[webvpn_client] (Check 6) command : cmd.exe /C echo %TEMP%");
			// Same pattern as Check 2: the first line of echo %TEMP% plus a backslash becomes
			// OSTMP_PATH, and any failure leaves it empty, so the write test below then targets
			// the working directory.
			process = Runtime.getRuntime().exec("cmd.exe /C echo %TEMP%");
			try{
				inBufRead = new BufferedReader(new InputStreamReader(process.getInputStream()));
				if( (inBufferStr=inBufRead.readLine()).length() > 0 ){
					OSTMP_PATH = inBufferStr+"\\";
					webvpn.debug(1,"[webvpn_client] (Check 6) Get OSTMP_PATH : "+OSTMP_PATH);
				}else{
					webvpn.debug(1,"[webvpn_client] (Check 6) Get buffer is fail.");
				}
				inBufRead.close();inBufRead=null;
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client] (Check 6) IOException fail : "+ioe.getMessage());
			}
			if( process != null ){ process.waitFor(); process=null; }
			webvpn.debug(2,"[webvpn_client] (Check 6) Starting get %Temp% ...done");
		}catch(Exception e){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client] (Check 6) Exception fail : "+e.getMessage());
		}
		
		// Final choice of TMP_PATH. If %TEMP% fails the write test, the Java directory is kept
		// when it passed, else the admin flag is set and construction stops. If %TEMP% passes, a
		// passing Java directory with a different path is kept and isReTryTmpPath set; otherwise
		// %TEMP% is used. Example: Java tmp C:\A\ and %TEMP% C:\B\ both writable give TMP_PATH
		// C:\A\.
		writeResult = fileWriteOK(webvpn,OSTMP_PATH+"webvpn_write.tmp","");
		if( writeResult != 1 ){	// %Temp% is not normal, force change.
			if( !isJavaTmpWrite ){
				SHOW_ADMIN_MESSAGE_FLAG = true;
				return;	// return while -- %Temp% is not write able.
			}
		}else{
			if( isJavaTmpWrite && !JAVATMP_PATH.equals(OSTMP_PATH) ){
				isReTryTmpPath = true;
			}else{
				TMP_PATH = OSTMP_PATH;
			}
		}
		
		webvpn.debug(1,"[webvpn_client] TMP_PATH= "+TMP_PATH);
		webvpn.debug(1,""+(isReTryTmpPath?"true":"false"));
		webvpn.debug(1,"[webvpn_client] Starting initial webvpn client ...done");
	}
	
	/**
	 * Puts double quotes on both sides of a path that contains a space after its first character
	 * so the command line keeps it as one argument; C:\Program Files\x comes back quoted, C:\Temp\
	 * is returned unchanged.
	 */
	public String quoteFilePath(String filePath){
		return quote(filePath)+filePath+quote(filePath);
	}
	
	/**
	 * Host name of the local machine from InetAddress; on any exception the error is logged and an
	 * empty string is returned.
	 */
	public String pc_name(webvpn_main webvpn)
	{
		String pcname = "";
		try{
			InetAddress addr = InetAddress.getLocalHost();
			pcname = addr.getHostName();
			webvpn.debug(1,""+pcname);
		}catch(Exception e){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->pc_name] Exception fail : "+e.getMessage());
		}
		return pcname;
	}

	/**
	 * Looks up the interface bound to the local host's address and joins its hardware address
	 * bytes as hex pairs from webvpn_md5.byteToHexString with colons, so six bytes give five
	 * colons. When no interface or no hardware address is found the resulting exception is logged
	 * and the empty string is returned; system_id still appends it.
	 */
	public String mac_addr(webvpn_main webvpn)
	{
		String mac = "";
		try{
			InetAddress address = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress());
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			byte[] macAddress = ni.getHardwareAddress();

			for(int i=0;i<macAddress.length;i++){
				if( i > 0 ) mac += ":";
				mac += wm.byteToHexString(macAddress[i]);
			}
			webvpn.debug(1,"[webvpn_client->mac_addr] "+mac);
		}catch(Exception e){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->mac_addr] Exception fail : "+e.getMessage());
		}
		return mac;
	}
	
	/**
	 * Tests write access: creates the file if needed, appends a test line, reads the first line
	 * back and returns 1 when it is longer than five characters, otherwise 0. Any IOException
	 * returns 0 at once and leaves the file behind; on the normal path the file is deleted
	 * whatever the result. Because the line is appended, a file that already existed is judged by
	 * its own first line. dMessage only prefixes the log lines.
	 */
	private int fileWriteOK(webvpn_main webvpn,String pathFile,String dMessage)
	{
		int result = 0;
		BufferedReader in = null;
		FileWriter fw = null;
		File file = null;
		
		webvpn.debug(2,dMessage+" fileWriteOK ?...");
		try{
			file = new File(pathFile);
			if( !file.exists() ){
				file.createNewFile();
			}
			try{
				fw = new FileWriter(file,true);	// true : append
				fw.write("webvpn write test\r\n");
				fw.flush();
				fw.close();
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+dMessage+" IOException fail : "+ioe.getMessage());
				return result;
			}
			if( !file.exists() ){
				webvpn.debug(1,dMessage+" The file '"+file.getAbsolutePath()+"' does not exist !");
				return result;
			}
			try{
				in = new BufferedReader(new FileReader(file));
				String buf = in.readLine();
				if( buf.length() > 5 ){
					result = 1;
					webvpn.debug(2,dMessage+" File wrote success : "+file.getAbsolutePath());
				}
				in.close();
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+dMessage+" IOException fail : "+ioe.getMessage());
				return result;
			}
			if( file.delete() ){
				webvpn.debug(2,dMessage+" File delete success : "+file.getAbsolutePath());
			}
		}catch( IOException ioe ){
			webvpn.debug(1,webvpn.getLineInfo()+dMessage+" IOException fail : "+ioe.getMessage());
			return result;
		}
		webvpn.debug(2,dMessage+" fileWriteOK ?...done");
		return result;
	}

	/**
	 * Returns a single double quote when the string has a space past index 0, otherwise an empty
	 * string; quoteFilePath places the result on both sides.
	 */
	private String quote( String string )
	{
		if( string.indexOf(" ") > 0 ){
			return new String("\"");
		}
		return new String("");
	}

	/**
	 * Turns two hex digits into one character for a small fixed set: high digit '2' gives '-', '3'
	 * gives the low digit itself, '4' with '1' to '6' gives 'A' to 'F', '7' gives '{' for low 'b'
	 * and '}' for anything else. Example: ('4','3') returns 'C'; any pair outside these cases
	 * returns a space.
	 */
	private static char hex_to_ascii(char x, char y)
	{
		char return_char = ' ';

		switch (x) {
		case '2':
			return_char = '-';
			break;
		case '3':
			return_char = y; // '0'-'9'
			break;
		case '4':
			switch (y) {
			case '1':
				return_char = 'A';
				break;
			case '2':
				return_char = 'B';
				break;
			case '3':
				return_char = 'C';
				break;
			case '4':
				return_char = 'D';
				break;
			case '5':
				return_char = 'E';
				break;
			case '6':
				return_char = 'F';
				break;
			}
			break;
		case '7':
			if (y == 'b') {
				return_char = '{';
			} else {
				return_char = '}';
			}
			break;
		}
		return return_char;
	}
	
	/**
	 * Reads one regedit export and extracts the identifying values for item 1 to 5, in the order
	 * system_id exports them. The search patterns put a NUL after each visible character, matching
	 * regedit's UTF-16 little-endian export when read one byte per character. Afterwards only
	 * characters above space other than backslash are kept, dropping those NULs, blanks and
	 * separators, and a semicolon is appended; an empty result or any exception returns an empty
	 * string.
	 */
	private String parse_cid(webvpn_main webvpn,int item,String filename)
	{
		String id = "";
		String str = "";

		try {
			inBufRead = new BufferedReader(new FileReader(filename));
			switch( item ){
			// ** ACPI Information **
			case 1 :
				{
					// From the first line containing this pattern to the end of file, every line
					// is collected; a line that contains the pattern contributes only the text
					// after it.
					String _Hex_str = "\"\0000\0000\0000\0000\0000\0000\0000\0000\0\"\0=\0h\0e\0x\0:\0";
					boolean matched = false;
					while ((inBufferStr = inBufRead.readLine()) != null) {
						if( ! matched ){
							if( inBufferStr.indexOf(_Hex_str) > 0 ){
								matched = true;
							}else{
								continue;
							}
						}
						str += (inBufferStr.indexOf(_Hex_str)>0?inBufferStr.substring(_Hex_str.length()+1, inBufferStr.length()):inBufferStr);
					}
				}
				break;
			// ** CPU information **
			case 2 :
				{
					// Each Identifier value gets a trailing semicolon, each ProcessorNameString
					// value is appended bare; a value is the text after its pattern up to the last
					// double quote on the line.
					String _Identifier_str = "\"\0I\0d\0e\0n\0t\0i\0f\0i\0e\0r\0\"\0=\0\"\0";
					String _ProcessorNamesSring_str = "\"\0P\0r\0o\0c\0e\0s\0s\0o\0r\0N\0a\0m\0e\0S\0t\0r\0i\0n\0g\0\"\0=\0\"\0";
					while ((inBufferStr = inBufRead.readLine()) != null) {
						if( inBufferStr.indexOf(_Identifier_str) > 0 ) {
							str += inBufferStr.substring(_Identifier_str.length()+1, inBufferStr.lastIndexOf("\""))+";";
						} else if( inBufferStr.indexOf(_ProcessorNamesSring_str) > 0) {
							str += inBufferStr.substring(_ProcessorNamesSring_str.length()+1, inBufferStr.lastIndexOf("\""));
						}
					}
				}
				break;
			// ** Hard Drive information #1 **
			case 3 :
				{
					// An Identifier line replaces whatever was gathered, so only the latest one
					// before a stop survives; a DiskPeripheral Type line ends the search, and an
					// Enum\IDE\Disk line hands the rest of the file to the inner loop, which
					// appends every FriendlyName value it meets.
					String _Identifier_str = "\"\0I\0d\0e\0n\0t\0i\0f\0i\0e\0r\0\"\0=\0\"\0";
					String _Type_DiskPeripheral_str = "\"\0T\0y\0p\0e\0\"\0=\0\"\0D\0i\0s\0k\0P\0e\0r\0i\0p\0h\0e\0r\0a\0l\0\"\0";
					String _Enum_IDE_Disk_str = "E\0n\0u\0m\0\\\0I\0D\0E\0\\\0D\0i\0s\0k\0";
					String _FriendlyName_str = "\"\0F\0r\0i\0e\0n\0d\0l\0y\0N\0a\0m\0e\0\"\0=\0\"\0";
					while ((inBufferStr = inBufRead.readLine()) != null) {
						if (inBufferStr.indexOf(_Identifier_str) > 0) {
							if( str.length() > 0 ) str = "";
							str += inBufferStr.substring(_Identifier_str.length()+1, inBufferStr.lastIndexOf("\""));
						} else if (inBufferStr.indexOf(_Type_DiskPeripheral_str) > 0) {
							break;
						} else if (inBufferStr.indexOf(_Enum_IDE_Disk_str) > 0) {
							while ((inBufferStr = inBufRead.readLine()) != null) {
								if (inBufferStr.indexOf(_FriendlyName_str) > 0) {
									str += inBufferStr.substring(_FriendlyName_str.length()+1, inBufferStr.lastIndexOf("\""));
								}
							}
						}
					}
				}
				break;
			// ** Hard Drive information #2 **
			case 4 :
				{
					// Once a line with the \DiskPeripheral\ key path is seen, the next Identifier
					// value is taken and the search ends.
					String _Identifier_str = "\"\0I\0d\0e\0n\0t\0i\0f\0i\0e\0r\0\"\0=\0\"\0";
					String _DiskPeripheral_str = "\\\0D\0i\0s\0k\0P\0e\0r\0i\0p\0h\0e\0r\0a\0l\0\\\0";
					boolean matched = false;
					int stop_count = 0;
					while ((inBufferStr = inBufRead.readLine()) != null) {
						if (inBufferStr.indexOf(_DiskPeripheral_str) > 0) {
							matched = true;
						}else if( matched ){
							if (inBufferStr.indexOf(_Identifier_str) > 0) {
								str += inBufferStr.substring(_Identifier_str.length()+1, inBufferStr.lastIndexOf("\""));
								break;
							} else {
								// Lines of length 0 or 1 raise stop_count; after two of them, the
								// next longer line that holds no Identifier ends the search, so
								// the scan gives up a short way past the key path instead of
								// reading to the end.
								if( inBufferStr.length() > 1 ){
									if( stop_count == 2 ) break;
									continue;
								}
								stop_count += 1;
							}
						}
					}
				}
				break;
			// ** Network Info **
			case 5 :
				{
					// Values are gathered per adapter key and judged when that key's Linkage
					// subkey header arrives: the NetCfgInstanceId is kept only if the block held a
					// BusType value, a NetCfgInstanceId and no NewDeviceInstall dword ending in
					// two zero digits. Kept ids are joined with semicolons, and all three flags
					// reset for the next block.
					String _Ignore_str = "\\\0L\0i\0n\0k\0a\0g\0e\0]\0";
					String _BusType_str = "\"\0B\0u\0s\0T\0y\0p\0e\0\"\0=\0";
					String _NetCfgInstanceId_str = "\"\0N\0e\0t\0C\0f\0g\0I\0n\0s\0t\0a\0n\0c\0e\0I\0d\0\"\0=\0\"\0";
					String _NewDeviceInstall_str = "\"\0N\0e\0w\0D\0e\0v\0i\0c\0e\0I\0n\0s\0t\0a\0l\0l\0\"\0=\0";
					String _dword_str = "d\0w\0o\0r\0d\0:\0";
					String str_tmp = "";
					boolean bl_BusType = false;
					boolean bl_NetCfgInstanceId = false;
					boolean bl_NewDeviceInstall = true;
					while ((inBufferStr = inBufRead.readLine()) != null) {
						if (inBufferStr.indexOf(_BusType_str) > 0) {
							bl_BusType = true;
						}
						if (inBufferStr.indexOf(_NetCfgInstanceId_str) > 0) {
							bl_NetCfgInstanceId = true;
							str_tmp = inBufferStr.substring(_NetCfgInstanceId_str.length()+1, inBufferStr.lastIndexOf("\""));
						}
						// In the byte-wise text each digit is followed by a NUL, so positions
						// length-2 and length-4 are the last two digits; dword:00000000 matches
						// and excludes the adapter.
						if( inBufferStr.indexOf(_NewDeviceInstall_str) > 0
							&& inBufferStr.indexOf(_dword_str) > 0
							&& (inBufferStr.charAt(inBufferStr.length()-2)=='0')
							&& (inBufferStr.charAt(inBufferStr.length()-4)=='0')
						){
							bl_NewDeviceInstall = false;
						}
						if (inBufferStr.indexOf(_Ignore_str) > 0) {
							if( bl_BusType && bl_NetCfgInstanceId && bl_NewDeviceInstall ){
								if( str.length() > 0 ) str += ";";
								str += str_tmp;
							}
							// clear
							bl_BusType = false;
							bl_NetCfgInstanceId = false;
							bl_NewDeviceInstall = true;
						}
					}
				}
				break;
			default:
				break;
			}
			// Normalisation example: letters I, n, t, e, l each followed by a NUL and then a
			// trailing space reduce to Intel;, since NUL and space are not above ' '.
			inBufferStr = "";
			inBufRead.close(); inBufRead = null;
			if( str.length() > 0 ){
				for( int x=0; x<str.length(); x++ ){
					if ((str.charAt(x)>' ') && (str.charAt(x)!='\\')) {
						id += str.charAt(x);
					}
				}
				id += ";";
			}
		}catch( Exception e ){
			webvpn.debug(1,webvpn.getLineInfo()+""+item+" fail : "+e.getMessage());
			// Closes the shared reader when parsing stopped part way; id is filled only after a
			// complete parse, so an empty string is returned.
			try{ if( inBufRead != null ){ inBufRead.close(); inBufRead = null; } }catch( IOException ioe ){}
		}
		return id;
	}
	
	/**
	 * Builds the machine id: exports five registry keys to TMP_PATH as 1.reg to 5.reg, passes each
	 * to parse_cid with its item number, appends the MAC address and a semicolon, and returns the
	 * MD5 from webvpn_md5.md5. An exception in the export loop skips the remaining items but the
	 * MAC and hash still run; if hashing throws, the empty string is returned.
	 */
	public String system_id(webvpn_main webvpn)
	{
		String sys_id		= "";
		String sys_id_md5	= "";
		int item			= 0;
		int retry			= 0;
		
		webvpn.debug(1,"[webvpn_client->system_id]===START===");
		
		try{
			String cidMsg		= "";
			String fileName		= "";
			String regeditStr	= "";
			for(item = 1; item <= CID_FILE_MAX; item++) {
				switch( item ){
				case 1:	// ** ACPI Information **
					cidMsg = "";
					regeditStr = " \"HKEY_LOCAL_MACHINE\\HARDWARE\\ACPI\\FADT\\\"";
					break;
				case 2:	// ** CPU information **
					cidMsg = "CPU";
					regeditStr = " \"HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0\\\"";
					break;
				case 3:	// ** Hard Drive information **
					// Item 3 tries the SCSI device map on the first pass and the IDE enumeration
					// when retry is 1; with retry 2 or 3 neither branch runs, so cidMsg and
					// regeditStr keep the IDE values from the previous pass.
					if( retry == 0 ){
						cidMsg = "Hard Disk SCSI";
						regeditStr = " \"HKEY_LOCAL_MACHINE\\HARDWARE\\DEVICEMAP\\Scsi\\\"";
					}else if( retry == 1 ){
						cidMsg = "Hard Disk IDE";
						regeditStr = " \"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Enum\\IDE\\\"";
					}
					break;
				case 4:
					cidMsg = "Hard Disk Adapter";
					regeditStr = " \"HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\MultifunctionAdapter\\\"";
					break;
				case 5:	// ** Network Info **
					cidMsg = "Network";
					regeditStr = " \"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4D36E972-E325-11CE-BFC1-08002BE10318}\\\"";
					break;
				default:
					break;
				}
				
				webvpn.debug(2,""+item+" : Starting get "+cidMsg+" info ...");
				fileName = TMP_PATH+""+item+".reg";
				webvpn.debug(4,"[webvpn_client->system_id] command : regedit /e "+quoteFilePath(fileName)+regeditStr);
				// regedit /e writes the key into fileName; the file's existence afterwards is the
				// success test, and a nonzero exit code is not looked at.
				process = Runtime.getRuntime().exec("regedit /e "+quoteFilePath(fileName)+regeditStr);
				if( process != null ){ process.waitFor(); process = null; }
				file = new File(fileName);
				if( file.exists() ){
					sys_id	+= parse_cid(webvpn,item,file.getAbsolutePath());
					retry	= 0;
				}else{
					webvpn.debug(1,"[webvpn_client->system_id] This file not exists.");
					if( retry > 2 ){
						retry = 0;
						continue;
					}
					// A missing export for item 3 steps item back so the loop repeats 3 with a
					// higher retry. Trace: SCSI missing (retry 1), IDE missing (2), IDE missing
					// (3), then retry above 2 resets to 0 and continues to item 4, so IDE is tried
					// three times. For other items a missing file just moves on.
					if( item == 3 ){
						item--;retry++;
					}
				}
				webvpn.debug(2,""+item+" : Starting get "+cidMsg+" info ...done");
			}
		}catch( Exception e ){
			webvpn.debug(1,webvpn.getLineInfo()+""+item+" info fail : "+e.getMessage());
		}
		
		try{
			// The MAC is appended even when registry parsing failed, so the hash always covers at
			// least the MAC text and its semicolon.
			sys_id += mac_addr(webvpn)+";";
			webvpn.debug(4,"[webvpn_client->system_id] system id : "+sys_id);
			sys_id_md5 = wm.md5(sys_id,"");
			webvpn.debug(1,"[webvpn_client->system_id] get system id md5 : "+sys_id_md5);
		}catch( Exception e ){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->system_id] Exception fail : "+e.getMessage());
		}
		
		// delete reg file while deBugLevel=0
		if( webvpn.dLEVEL == 0 ) {
			for(int i = 1; i <= CID_FILE_MAX; i++) {
				String filename = TMP_PATH+""+i+".reg";
				webvpn.debug(2,"[webvpn_client->system_id] Delete file : "+filename);
				file = new File(filename);
				if( file.exists() ){
					if( ! file.delete() ) {
						webvpn.debug(2,"[webvpn_client->system_id] delete fail : "+file.getAbsolutePath());					
					}
				}
			}
		}

		webvpn.debug(1,"[webvpn_client->system_id]===END===");		

		return sys_id_md5;
	}

	/**
	 * Runs only while no download is already pending. Reads the first line of the server's info
	 * file and compares it with WEBVPN_VERSION; a newer server version sets
	 * NEED_DOWNLOAD_WEBVPN_EXE_FLAG and removes the installed TAP driver so information reinstalls
	 * both.
	 */
	private void check_version(webvpn_main webvpn)
	{
		String[] StrORG;
		String[] StrNEW;
		String VerORG;
		String VerNEW;
		
		webvpn.debug(1,"[webvpn_client->check_version]===START===");
		
		if( ! NEED_DOWNLOAD_WEBVPN_EXE_FLAG ){
			try {
				URL url = new URL(webvpn.S_CODE_BASE+WEBVPN_INFO_FILE);
				inBufRead = new BufferedReader(new InputStreamReader(webvpn.getURLStream(webvpn,url)));
				StrORG	= inBufRead.readLine().split("\\.");
				StrNEW	= WEBVPN_VERSION.split("\\.");
				// VerORG and VerNEW join the parts without dots and feed just the log line below;
				// the decision uses the numeric comparison.
				VerORG	= "";
				VerNEW	= "";
				for(int i=0;i<StrORG.length;i++){ VerORG += StrORG[i]; }
				if( VerORG.length()	<= 0 ) VerORG = "0";
				for(int i=0;i<StrNEW.length;i++){ VerNEW += StrNEW[i]; }
				if( VerNEW.length()	<= 0 ) VerNEW = "0";
				inBufRead.close(); inBufRead=null;
				webvpn.debug(1,"[webvpn_client->check_version] VerORG: "+VerORG+""+VerNEW);
				// compared part by part as numbers: 2.0 is newer than 1.10, and a missing part is 0
				int cmp = 0;
				// Example: server 1.10.0 against local 1.9 compares 1 with 1, then 10 with 9, so
				// cmp becomes positive and the loop stops; server 1.9 against local 1.9.0 stays 0
				// and nothing is downloaded.
				for(int i=0;cmp==0 && i<Math.max(StrORG.length,StrNEW.length);i++){
					cmp = Integer.compare((i<StrORG.length && StrORG[i].length()>0)?Integer.parseInt(StrORG[i]):0, (i<StrNEW.length && StrNEW[i].length()>0)?Integer.parseInt(StrNEW[i]):0);
				}
				if( cmp > 0 ){
					NEED_DOWNLOAD_WEBVPN_EXE_FLAG = true;
					webvpn.debug(1,"[webvpn_client->check_version] uninstall_tap_device");
					uninstall_tap_device(webvpn,true);
				}
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->check_version] IOException fail : "+ioe.getMessage());
			}catch( RuntimeException re ){
				// an empty version file, or a version that is not digits and dots
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->check_version] Exception fail : "+re);
			}finally{
				try{ if( inBufRead != null ){ inBufRead.close(); inBufRead=null; } }catch( IOException ioe ){}
			}
		}

		webvpn.debug(1,"[webvpn_client->check_version]===END===");		
	}

	/**
	 * Refreshes the client installation when a download is pending, then calls downloadJar. Each
	 * fatal step sets webvpn.PROGRESSBAR_INTERRUPT_FLAG and returns without reaching downloadJar,
	 * while an IOException opening the download is logged and falls through to downloadJar.
	 */
	public void information(webvpn_main webvpn)
	{
		webvpn.debug(1," ");
		webvpn.debug(1,"[webvpn_client->information]===START===");
		
		// check version of webvpn
		check_version(webvpn);
		// WEBVPN_EXE_FILE exec.
		if( NEED_DOWNLOAD_WEBVPN_EXE_FLAG ){
			// The existing OPENVPN_PATH tree is removed with rmdir /S /Q before the new setup
			// runs; a failure here is logged and the install continues.
			file = new File(OPENVPN_PATH);
			if( file.exists() ){
				webvpn.debug(1,"[webvpn_client->information]The dir "+file.getAbsolutePath()+" exists.");
				try{
					webvpn.debug(2,"[webvpn_client->information] Starting delete...");
					process = Runtime.getRuntime().exec("cmd.exe /C rmdir /S/Q "+quoteFilePath(OPENVPN_PATH));
					if( process != null ){ process.waitFor(); process = null; }
					webvpn.debug(2,"[webvpn_client->information] Starting delete...done");
				}catch( Exception e ){
					webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information] Exception fail : "+e.getMessage());					
				}
			}
			// DownloadExe
			try {
				URL url	= new URL(webvpn.S_CODE_BASE+WEBVPN_EXE_FILE);
				BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
				byte [] buffer = new byte[BUFFER_SIZE];
				// The setup executable is copied in BUFFER_SIZE chunks into TMP_PATH under its own
				// name; a read or write failure closes both streams, interrupts the progress and
				// returns.
				OutputStream out = new FileOutputStream(TMP_PATH+WEBVPN_EXE_FILE);
				int count = 0;
				webvpn.debug(2,"[webvpn_client->information](1/6) Starting download ...");
				webvpn.JL_PROGRESS.setText("Download file ...");
				try{
					do{
						count = in.read(buffer,0,buffer.length);
						if( count != -1 ){
							out.write(buffer,0,count);
						}
					}while( count != -1 );
					in.close(); out.close();
				}catch( Exception e ){
					webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](1/6) exception fail : "+e.getMessage());
					webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
					out.close(); in.close();
					return;	// return while -- no webvpn exe file
				}

				file = new File(TMP_PATH+WEBVPN_EXE_FILE);
				if( !file.exists() ){
					webvpn.debug(2,"[webvpn_client->information](1/6) The file"+file.getAbsolutePath()+" does not exist !");
					webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
					return;	// return while -- no webvpn exe file
				}
				webvpn.debug(2,"[webvpn_client->information](1/6) Starting download ...done");

				webvpn.JL_PROGRESS.setText("Install file ...");
				try{
					webvpn.debug(2,"[webvpn_client->information](2/6) execute uncompress in TMP_PATH ...");
					webvpn.debug(2,"[webvpn_client->information](2/6) command : cmd.exe /C cd "+quoteFilePath(TMP_PATH)+" & "+WEBVPN_EXE_FILE);
					// The executable first runs with TMP_PATH as working directory through cd and
					// &; if openvpn.exe has not appeared in OPENVPN_PATH it is started again by
					// its full path.
					process = Runtime.getRuntime().exec("cmd.exe /C cd "+quoteFilePath(TMP_PATH)+" & "+WEBVPN_EXE_FILE);
					if( process != null ){ process.waitFor(); process = null; }
					file = new File(OPENVPN_PATH+WebvpnOpenvpnExeFile);
					if( !file.exists() ){
						webvpn.debug(2,"[webvpn_client->information](2/6) command : cmd.exe /C " + quoteFilePath(TMP_PATH)+WEBVPN_EXE_FILE);
						process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(TMP_PATH)+WEBVPN_EXE_FILE);
						if( process != null ){ process.waitFor(); process = null; }
					}
					webvpn.debug(2,"[webvpn_client->information](2/6) execute uncompress in TMP_PATH ...done");
				}catch( Exception e ){
					webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](2/6) execute uncompress fail in TMP_PATH : "+e.getMessage());					
				}

				file = new File(OPENVPN_PATH+WebvpnOpenvpnExeFile);
				if( file.exists() ){
					webvpn.debug(2,"[webvpn_client->information](3/6) The file "+file.getAbsolutePath()+" exists.");
				}else{
					webvpn.debug(1,"[webvpn_client->information](3/6) The file "+file.getAbsolutePath()+" does not exist !");
					// When extraction from TMP_PATH produced nothing and TMP_PATH already is
					// %TEMP%, there is no other place to try; otherwise the executable is copied
					// to %TEMP%, run there, and that copy deleted.
					if( TMP_PATH.equals(OSTMP_PATH) ){
						webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
						return;	// return while -- openvpn.exe file does not exist.
					}else{
						// copy the exe file to %TEMP%
						try{
							webvpn.debug(2,"[webvpn_client->information](3/6) Starting copy ...");
							webvpn.debug(2,"[webvpn_client->information](3/6) command cmd.exe /C copy /Y "+quoteFilePath(TMP_PATH)+WEBVPN_EXE_FILE+" "+quoteFilePath(OSTMP_PATH));
							process = Runtime.getRuntime().exec("cmd.exe /C copy /Y "+quoteFilePath(TMP_PATH)+WEBVPN_EXE_FILE+" "+quoteFilePath(OSTMP_PATH));
							if( process != null ){ process.waitFor(); process = null; }
							webvpn.debug(2,"[webvpn_client->information](3/6) Starting copy ...done");
						}catch( Exception e ){
							webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](3/6) copy file fail : "+e.getMessage());					
						}
						// execute extract from %TEMP% exe.file
						try{
							webvpn.debug(2,"[webvpn_client->information](3/6) execute uncompress in %TEMP% ...");
							webvpn.debug(2,"[webvpn_client->information](3/6) command : cmd.exe /C cd "+quoteFilePath(OSTMP_PATH)+" & "+WEBVPN_EXE_FILE);
							process = Runtime.getRuntime().exec("cmd.exe /C cd "+quoteFilePath(OSTMP_PATH)+" & "+WEBVPN_EXE_FILE);
							if( process != null ) process.waitFor();
							file = new File(OPENVPN_PATH+WebvpnOpenvpnExeFile);
							if( !file.exists() ){
								webvpn.debug(2,"[webvpn_client->information](3/6) command : cmd.exe /C "+quoteFilePath(TMP_PATH)+WEBVPN_EXE_FILE);
								process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(TMP_PATH)+WEBVPN_EXE_FILE);
								if( process != null ){ process.waitFor(); process = null; }
							}
							webvpn.debug(2,"[webvpn_client->information](3/6) execute uncompress in %TEMP% ...done");
						}catch( Exception e ){
							webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](3/6) execute uncompress fail in %TEMP% : "+e.getMessage());					
						}
						// delete from %TEMP%
						try{
							file = new File(OSTMP_PATH+WEBVPN_EXE_FILE);
							if( file.exists() ){
								webvpn.debug(2,"[webvpn_client->information](3/6) Starting delete : "+file.getAbsolutePath());
								file.delete();
							}else{
								webvpn.debug(1,"[webvpn_client->information](3/6) Delete fail : "+file.getAbsolutePath()+" does not exist !");					
							}
						}catch( Exception e ){
							webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](3/6) Open file fail "+OSTMP_PATH+WEBVPN_EXE_FILE+" : "+e.getMessage());
						}
					}
				}

				// delete from TMP_PATH
				file = new File(TMP_PATH+WEBVPN_EXE_FILE);
				if( file.exists() ){
					webvpn.debug(2,"[webvpn_client->information](4/6) Starting delete "+TMP_PATH+WEBVPN_EXE_FILE);
					file.delete();
				}else{
					webvpn.debug(1,"[webvpn_client->information](4/6) Delete fail : "+TMP_PATH+WEBVPN_EXE_FILE+" does not exist !");					
				}

				// delete from TMP_PATH (Java Temp dir)
				try{
					webvpn.debug(2,"[webvpn_client->information](5/6) Starting delete...cmd.exe /C rmdir /S/Q "+quoteFilePath(TMP_PATH+""));
					process = Runtime.getRuntime().exec("cmd.exe /C rmdir /S/Q "+quoteFilePath(TMP_PATH+""));
					if( process != null ){ process.waitFor(); process = null; }
				}catch( Exception e ){
					webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](5/6) Delete fail : "+e.getMessage());					
				}
				// delete from OSTMP_PATH (Windows Temp dir)
				try{
					webvpn.debug(2,"[webvpn_client->information](5/6) Starting delete...cmd.exe /C rmdir /S/Q "+quoteFilePath(OSTMP_PATH+""));
					process = Runtime.getRuntime().exec("cmd.exe /C rmdir /S/Q "+quoteFilePath(OSTMP_PATH+""));
					if( process != null ){ process.waitFor(); process = null; }
				}catch( Exception e ){
					webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information](5/6) Delete fail : "+e.getMessage());					
				}

				// verify WebvpnOpenvpnExeFile again.
				file = new File(OPENVPN_PATH+WebvpnOpenvpnExeFile);
				if( !file.exists() ){
					webvpn.debug(1,"[webvpn_client->information](6/6) The file "+file.getAbsolutePath()+" does not exist !");
					webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
					return;	// return while -- openvpn.exe file does not exist.
				}

			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->information] IOException fail : "+ioe.getMessage());					
			}
		}
		downloadJar(webvpn);
		webvpn.debug(1,"[webvpn_client->information]===END===");		
	}
	
	/**
	 * Downloads four files from the URLs the constructor built into OSTMP_PATH, in order CA
	 * certificate, client certificate, static key, client key, each with the same chunked copy.
	 * The first failure logs, sets PROGRESSBAR_INTERRUPT_FLAG and returns, so later files are not
	 * fetched and earlier ones stay on disk until certificate_uninstall.
	 */
	public void certificate(webvpn_main webvpn)
	{
		webvpn.debug(1,"[webvpn_client->certificate]===START===");
		webvpn.JL_PROGRESS.setText("Install certificate ...");
		try {
			URL url = new URL(webvpn.WebvpnCaCrt);
			BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
			byte [] buffer = new byte[BUFFER_SIZE];
			OutputStream out = new FileOutputStream(OSTMP_PATH+WebvpnCaCrtFile);
			int count = 0;
			webvpn.debug(2,"[webvpn_client->certificate](1/4) Starting download ...");
			try{
				do{
					count = in.read(buffer,0,buffer.length);
					if( count != -1 ) out.write(buffer,0,count);
				}while( count != -1 );
				in.close(); out.close();
			}catch( IOException ioe ){
				webvpn.debug(1,"[webvpn_client->certificate](1/4) IOException fail : "+ioe.getMessage());
				webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
				out.close(); in.close();
				return;
			}
			webvpn.debug(4,"[webvpn_client->certificate](1/4) from : "+webvpn.WebvpnCaCrt+""+OSTMP_PATH+WebvpnCaCrtFile);
			webvpn.debug(2,"[webvpn_client->certificate](1/4) Starting download ...done");
		}catch( IOException ioe ){
			webvpn.debug(1,"[webvpn_client->certificate](1/4) IOException fail : "+ioe.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
			return;
		}

		try {
			URL url = new URL(webvpn.WebvpnClientCrt);
			BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
			byte [] buffer = new byte[BUFFER_SIZE];
			OutputStream out = new FileOutputStream(OSTMP_PATH+WebvpnClientCrtFile);
			int count = 0;
			webvpn.debug(2,"[webvpn_client->certificate](2/4) Starting download ...");
			try{
				do{
					count = in.read(buffer,0,buffer.length);
					if( count != -1 ) out.write(buffer,0,count);
				}while( count != -1 );
				in.close(); out.close();
			}catch( IOException ioe ){
				webvpn.debug(1,"[webvpn_client->certificate](2/4) IOException fail : "+ioe.getMessage());
				webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
				out.close(); in.close();
				return;
			}
			webvpn.debug(4,"[webvpn_client->certificate](2/4) from : "+webvpn.WebvpnClientCrt+""+OSTMP_PATH+WebvpnClientCrtFile);
			webvpn.debug(2,"[webvpn_client->certificate](2/4) Starting download ...done");
		}catch( IOException ioe ){
			webvpn.debug(1,"[webvpn_client->certificate](2/4) IOException fail : "+ioe.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
			return;
		}

		try {
			URL url = new URL(webvpn.WebvpnStaticKey);
			BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
			byte [] buffer = new byte[BUFFER_SIZE];
			OutputStream out = new FileOutputStream(OSTMP_PATH+WebvpnStaticKeyFile);
			int count = 0;
			webvpn.debug(2,"[webvpn_client->certificate](3/4) Starting download ...");
			try{
				do{
					count = in.read(buffer,0,buffer.length);
					if( count != -1 ) out.write(buffer,0,count);
				}while( count != -1 );
				in.close(); out.close();
			}catch( IOException ioe ){
				webvpn.debug(1,"[webvpn_client->certificate](3/4) IOException fail : "+ioe.getMessage());
				webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
				out.close(); in.close();
				return;
			}
			webvpn.debug(4,"[webvpn_client->certificate](3/4) from : "+webvpn.WebvpnStaticKey+""+OSTMP_PATH+WebvpnStaticKeyFile);
			webvpn.debug(2,"[webvpn_client->certificate](3/4) Starting download ...done");
		}catch( IOException ioe ){
			webvpn.debug(1,"[webvpn_client->certificate](3/4) IOException fail : "+ioe.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
			return;
		}

		try {
			URL url = new URL(webvpn.WebvpnClientKey);
			BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
			byte [] buffer = new byte[BUFFER_SIZE];
			OutputStream out = new FileOutputStream(OSTMP_PATH+WebvpnClientKeyFile);
			int count = 0;
			webvpn.debug(2,"[webvpn_client->certificate](4/4) Starting download ...");
			try{
				do{
					count = in.read(buffer,0,buffer.length);
					if( count != -1 ) out.write(buffer,0,count);
				}while( count != -1 );
				in.close(); out.close();
			}catch( IOException ioe ){
				webvpn.debug(1,"[webvpn_client->certificate](4/4) IOException fail : "+ioe.getMessage());
				webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
				out.close(); in.close();
				return;
			}
			webvpn.debug(4,"[webvpn_client->certificate](4/4) from : "+webvpn.WebvpnClientKey+""+OSTMP_PATH+WebvpnClientKeyFile);
			webvpn.debug(2,"[webvpn_client->certificate](4/4) Starting download ...done");
		}catch( IOException ioe ){
			webvpn.debug(1,"[webvpn_client->certificate](4/4) IOException fail : "+ioe.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
			return;
		}
		webvpn.debug(1,"[webvpn_client->certificate]===END===");		
	}

	/**
	 * Deletes the four files certificate saves in OSTMP_PATH; files already absent are skipped and
	 * a failed delete is only logged.
	 */
	public void certificate_uninstall(webvpn_main webvpn)
	{
		webvpn.debug(1,"[webvpn_client->certificate_uninstall]===START===");		

		file = new File(OSTMP_PATH+WebvpnCaCrtFile);
		if( file.exists() ){
			webvpn.debug(2,"[webvpn_client->certificate_uninstall] The file : "+file.getAbsolutePath()+" is exists.");
			if( ! file.delete() ){
				webvpn.debug(2,"[webvpn_client->certificate_uninstall] Delete fail : "+file.getAbsolutePath());					
			}
		}
		file = new File(OSTMP_PATH+WebvpnClientCrtFile);
		if( file.exists() ){
			webvpn.debug(2,"[webvpn_client->certificate_uninstall] The file : "+file.getAbsolutePath()+" is exists.");
			if( ! file.delete() ){
				webvpn.debug(2,"[webvpn_client->certificate_uninstall] Delete fail : "+file.getAbsolutePath());					
			}
		}
		file = new File(OSTMP_PATH+WebvpnStaticKeyFile);
		if( file.exists() ){
			webvpn.debug(2,"[webvpn_client->certificate_uninstall] The file : "+file.getAbsolutePath()+" is exists.");
			if( ! file.delete() ){
				webvpn.debug(2,"[webvpn_client->certificate_uninstall] Delete fail : "+file.getAbsolutePath());					
			}
		}
		file = new File(OSTMP_PATH+WebvpnClientKeyFile);
		if( file.exists() ){
			webvpn.debug(2,"[webvpn_client->certificate_uninstall] The file : "+file.getAbsolutePath()+" is exists.");
			if( ! file.delete() ){
				webvpn.debug(2,"[webvpn_client->certificate_uninstall] Delete fail : "+file.getAbsolutePath());					
			}
		}
		webvpn.debug(1,"[webvpn_client->certificate_uninstall]===END===");		
	}

	/**
	 * Copies webvpn.jar from the code base into OSTMP_PATH and returns that local path, or null
	 * when opening or reading failed; unlike the other downloads it leaves
	 * PROGRESSBAR_INTERRUPT_FLAG unchanged and lets the caller act on null.
	 */
	public String downloadMainJar(webvpn_main webvpn)
	{
		int result = 0;
		webvpn.debug(1,"[webvpn_client->downloadMainJar]===START===");		
		try {
			URL url = new URL(webvpn.WebvpnMainJar);
			BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
			byte [] buffer = new byte[BUFFER_SIZE];
			OutputStream out = new FileOutputStream(OSTMP_PATH+WebvpnMainJarFile);
			int count = 0;
			webvpn.debug(2,"[webvpn_client->DownloadMainJar](1/1) Starting download ...");
			try{
				do{
					count = in.read(buffer,0,buffer.length);
					if( count != -1 ) out.write(buffer,0,count);
				}while( count != -1 );
				in.close(); out.close();
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->DownloadMainJar](1/1) IOException fail : "+ioe.getMessage());
				result = -1;
				out.close(); in.close();
			}
			webvpn.debug(4,"[webvpn_client->DownloadMainJar](1/1) from : "+webvpn.WebvpnMainJar+""+OSTMP_PATH+WebvpnMainJarFile);
			webvpn.debug(2,"[webvpn_client->DownloadMainJar](1/1) Starting download ...done");
		}catch( IOException ioe ){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->DownloadMainJar](1/1) IOException fail : "+ioe.getMessage());
			result = -1;
		}
		webvpn.debug(1,"[webvpn_client->downloadMainJar]=== END ===");
		return ( result<0 ? null : OSTMP_PATH+WebvpnMainJarFile );
	}

	/**
	 * Fetches VncViewer.jar into OPENVPN_PATH only when webvpn.wv.NEED_DOWNLOAD_VNC_JAR_FLAG is
	 * set; the directory must already exist, as it does after a successful install, otherwise the
	 * progress is interrupted and nothing is downloaded.
	 */
	public void downloadJar(webvpn_main webvpn)
	{
		webvpn.debug(1,"[webvpn_client->DownloadJar]===START===");		
		// DownloadJar

		if( webvpn.wv.NEED_DOWNLOAD_VNC_JAR_FLAG ){
			file = new File(OPENVPN_PATH);
			if( !file.exists() ){
				webvpn.debug(2,"[webvpn_client->DownloadJar](1/1) path not exists.");
				webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
				return;	// return while -- VncViewer.jar not DownloadJar
			}

			try {
				URL url = new URL(webvpn.WebvpnVNCJar);
				BufferedInputStream in = new BufferedInputStream(webvpn.getURLStream(webvpn,url));
				byte [] buffer = new byte[BUFFER_SIZE];
				OutputStream out = new FileOutputStream(OPENVPN_PATH+WebvpnVNCViewerJarFile);
				int count = 0;
				webvpn.debug(2,"[webvpn_client->DownloadJar](1/1) Starting download ...");
				try{
					do{
						count = in.read(buffer,0,buffer.length);
						if( count != -1 ) out.write(buffer,0,count);
					}while( count != -1 );
					in.close(); out.close();
				}catch( IOException ioe ){
					webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->DownloadJar](1/1) IOException fail : "+ioe.getMessage());
					webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
					out.close(); in.close();
					return;	// return while -- VncViewer.jar not DownloadJar
				}
				webvpn.debug(4,"[webvpn_client->DownloadJar](1/1) from : "+webvpn.WebvpnVNCJar+""+OPENVPN_PATH+WebvpnVNCViewerJarFile);
				webvpn.debug(2,"[webvpn_client->DownloadJar](1/1) Starting download ...done");
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->DownloadJar](1/1) IOException fail : "+ioe.getMessage());
				webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
				return;	// return while -- VncViewer.jar not DownloadJar
			}
		}
		webvpn.debug(1,"[webvpn_client->DownloadJar]===END===");		
	}

	/**
	 * Runs tapinstall install with the .inf and hardware id, quoting paths that contain spaces;
	 * only an exception from exec or waitFor counts as failure and sets the interrupt flag.
	 */
	private void install_tap_device(webvpn_main webvpn)
	{
		try{
			webvpn.debug(2,"[webvpn_client->install_tap_device] Install TAP driver ...");
			webvpn.debug(4,"[webvpn_client->tap_device] command : "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" install "+quoteFilePath(OPENVPN_PATH+tapDriverFile)+" "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec(quoteFilePath(OPENVPN_PATH+tapInstallFile)+" install "+quoteFilePath(OPENVPN_PATH+tapDriverFile)+" "+TAP_DRIVER_NAME);
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->install_tap_device] Install TAP driver ...done");
		}catch( Exception e ){
			webvpn.debug(1,"[webvpn_client->install_tap_device] Exception fail : "+e.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
		}
	}

	/**
	 * Removes the devices with TAP_DRIVER_NAME; check_version passes true so the client is also
	 * marked for download, while have_tap_device passes false to clear duplicates without
	 * reinstalling the files.
	 */
	private void uninstall_tap_device(webvpn_main webvpn,boolean setFlag)
	{
		try{
			webvpn.debug(2,"[webvpn_client->uninstall_tap_device] Uninstall TAP driver ...");
			webvpn.debug(4,quoteFilePath(OPENVPN_PATH+tapInstallFile)+" remove "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec(quoteFilePath(OPENVPN_PATH+tapInstallFile)+" remove "+TAP_DRIVER_NAME);
			if( process != null ){ process.waitFor(); process = null; }
			if( setFlag ) NEED_DOWNLOAD_WEBVPN_EXE_FLAG = true;
			webvpn.debug(2,"[webvpn_client->uninstall_tap_device] Uninstall TAP driver ...done");				
		}catch( Exception e ){
			webvpn.debug(1,"[webvpn_client->uninstall_tap_device] Exception fail : "+e.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
		}
	}

	/**
	 * Restarts the TAP devices through cmd.exe; tap_device calls this before and after
	 * adjust_register rewrites their registry entries.
	 */
	private void restart_tap_device(webvpn_main webvpn)
	{
		try{
			webvpn.debug(2,"[webvpn_client->restart_tap_device] Restarting TAP device ...");
			webvpn.debug(4,"[webvpn_client->restart_tap_device] command: cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" restart "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" restart "+TAP_DRIVER_NAME);
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->restart_tap_device] Restarting TAP device ...done");				
		}catch( Exception e ){
			webvpn.debug(1,"[webvpn_client->restart_tap_device] Exception fail : "+e.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
		}
	}

	/**
	 * Enables the TAP devices; tap_device calls it when the adapter exists but is_up did not find
	 * it running.
	 */
	private void up_tap_device(webvpn_main webvpn)
	{
		try{
			webvpn.debug(2,"[webvpn_client->up_tap_device] Starting up TAP device ...");
			webvpn.debug(4,"[webvpn_client->up_tap_device] command cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" enable "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" enable "+TAP_DRIVER_NAME);
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->up_tap_device] Starting up TAP device ...done");				
		}catch( Exception e ){
			webvpn.debug(1,"[webvpn_client->up_tap_device] Exception fail : "+e.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
		}
	}

	/**
	 * Unlike the other TAP commands, a failure here is only logged and PROGRESSBAR_INTERRUPT_FLAG
	 * stays untouched.
	 */
	public void down_tap_device(webvpn_main webvpn)
	{
		// quick termination
		try{
			webvpn.debug(2,"[webvpn_client->down_tap_device] Starting down TAP device ...");
			webvpn.debug(4,"[webvpn_client->down_tap_device] command: cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" disable "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" disable "+TAP_DRIVER_NAME);
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->down_tap_device] Starting down TAP device ...done");				
		}catch( Exception e ){
			webvpn.debug(1,"[webvpn_client->down_tap_device] Exception : "+e.getMessage());
		}
	}
	
	/**
	 * Returns true when a status output line contains running after its first character; the
	 * output is read before waitFor, and an exception from exec or waitFor interrupts the progress
	 * and returns false.
	 */
	private boolean is_up(webvpn_main webvpn)
	{
		boolean status = false;
		try{
			webvpn.debug(2,"[webvpn_client->is_up] Starting check TAP device up status ...");
			webvpn.debug(4,"[webvpn_client->is_up] command : cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" status "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" status "+TAP_DRIVER_NAME);
			try{ 
				inBufRead = new BufferedReader(new InputStreamReader(process.getInputStream()));
				webvpn.debug(2,"[webvpn_client->is_up] Parsing ...");
				while ((inBufferStr = inBufRead.readLine()) != null) {
					if (inBufferStr.indexOf("running") > 0) {
						status = true;
						break;
					}
				}
				inBufRead.close(); inBufRead=null;
				webvpn.debug(2,"[webvpn_client->is_up] Parsing ...done");
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->is_up] IOException fail : "+ioe.getMessage());
			}
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->is_up] Starting check TAP device up status ...done");		
		}catch( Exception e ){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->is_up] Exception fail : "+e.getMessage());
			webvpn.PROGRESSBAR_INTERRUPT_FLAG = true;
			return status;
		}
		webvpn.debug(1,"[webvpn_client->is_up] status : "+status);
		return status;
	}

	/**
	 * Repairs registry entries first, then reads tapinstall's status output up to the first line
	 * containing matching device. A count of 1 means the adapter is present; a line not starting
	 * with a digit means none; a count above 1 removes all such devices, runs adjust_register
	 * again and reports false so tap_device installs one fresh. If no such line appears, true is
	 * returned.
	 */
	private boolean have_tap_device(webvpn_main webvpn)
	{
		boolean status = true;
		int end	= 0;
		adjust_register(webvpn);
		try{
			webvpn.debug(2,"[webvpn_client->have_tap_device] Starting check TAP device status ...");
			webvpn.debug(4,"[webvpn_client->have_tap_device] command : cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" status "+TAP_DRIVER_NAME);
			process = Runtime.getRuntime().exec("cmd.exe /C "+quoteFilePath(OPENVPN_PATH+tapInstallFile)+" status "+TAP_DRIVER_NAME);			
			try{
				inBufRead = new BufferedReader(new InputStreamReader(process.getInputStream()));
				webvpn.debug(2,"[webvpn_client->have_tap_device] Parsing ...");
				while ((inBufferStr = inBufRead.readLine()) != null) {
					if((end = inBufferStr.indexOf(" matching device")) > 0){
						if( ! Character.isDigit(inBufferStr.charAt(0)) ){
							webvpn.debug(2,"[webvpn_client->have_tap_device] tap num no matching");
							status = false;
						}else{
							// For a line such as 2 matching device(s) found., end is 1, the
							// substring 2 parses to 2, and the duplicate branch runs.
							int num = Integer.valueOf(inBufferStr.substring(0,end),10);
							webvpn.debug(2,"[webvpn_client->have_tap_device] tap num : "+num);
							if( num > 1 ) {
								uninstall_tap_device(webvpn,false);
								adjust_register(webvpn);
								status = false;
							}
						}
						break;
					}
				}
				inBufRead.close(); inBufRead=null;
				webvpn.debug(2,"[webvpn_client->have_tap_device] parsing ...done");
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->have_tap_device] IOException fail : "+ioe.getMessage());
			}
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->have_tap_device] Starting check TAP device status ...done");
		}catch( Exception e ){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->have_tap_device] Exception fail : "+e.getMessage());
		}
		webvpn.debug(1,"[webvpn_client->have_tap_device] status : "+status);
		return status;
	}

	/**
	 * Writes import.reg for one control set: for each TAP adapter found there, a Connection key
	 * carrying the title as Name; for each other adapter key whose PnpInstanceID names a ROOT\NET
	 * device, a delete entry. Returns true when any TAP id appeared in that network export.
	 * tap_id_num is shared by the four calls from adjust_register and needs a slot for every TAP
	 * adapter; tap_id_count carries the count between calls.
	 */
	private boolean create_import_reg(webvpn_main webvpn,int index,String[] tap_id_num)
	{
		String filename_in_1		= "";
		String filename_in_2		= "";
		String filename_out			= "";
		String file_buf_cmp			= "";
		String file_buf				= "";
		String file_tmp				= "";
		String tap_path				= "";
		String netcfg_id			= "";
		String REGEDIT_TITLE_str	= "REGEDIT4";
		// Like parse_cid, these patterns carry a NUL after each visible character because the
		// exports are read one byte per character; values cut from such lines are turned readable
		// by taking every second character.
		String Connection_str		= "\\\0C\0o\0n\0n\0e\0c\0t\0i\0o\0n\0]\0";
		String ROOT_NET_str			= "R\0O\0O\0T\0\\\0\\\0N\0E\0T\0";
		String PnpInstanceID_str	= "\"\0P\0n\0p\0I\0n\0s\0t\0a\0n\0c\0e\0I\0D\0\"\0=\0";
		String DriverDesc_str		= "\"\0D\0r\0i\0v\0e\0r\0D\0e\0s\0c\0\"\0=\0";
		String TAP_Win32_str		= "T\0A\0P\0-\0W\0i\0n\0003\0002\0";
		String HKEY_LOCAL_MACHINE_str		= "[\0H\0K\0E\0Y\0_\0L\0O\0C\0A\0L\0_\0M\0A\0C\0H\0I\0N\0E\0\\\0";
		String CommStudio_Virtual_Adapter_str		= "";
		String Linkage_str			= "";
		String RootDevice_str		= "";
		String UpperBind_str		= "";
		String NetCfgInstanceId_str	= "\"\0N\0e\0t\0C\0f\0g\0I\0n\0s\0t\0a\0n\0c\0e\0I\0d\0\"\0=\0\"\0";
		int start					= 0;
		int end						= 0;
		int now_use_flag			= -1;
		int i						= 0;
		int j						= 0;
		int count					= 0;
		int DriverDesc_flag			= 0;
		int NetCfgInstanceId_flag	= 0;
		boolean return_flag			= false;
		PrintWriter out				= null;
		
		webvpn.debug(1,"[webvpn_client->create_import_reg]===START===");		
		// collect the tap ids only on the first call
		if( tap_id_num[0] == null ) {	// initial
			try {
				inBufRead = new BufferedReader(new FileReader(TMP_PATH+TAP_CLASS_DATA_FILE));
				while((file_buf=inBufRead.readLine())!=null) {
					if( file_buf.indexOf(HKEY_LOCAL_MACHINE_str) > 0 ) {
						DriverDesc_flag = 0;
						NetCfgInstanceId_flag = 0;
						start = file_buf.lastIndexOf('\\');
						end = file_buf.indexOf(']');
						if(start < 0 || end < 0) continue;
						file_tmp = file_buf.substring(start+2,end);
						tap_id_num[count]="";
						netcfg_id="";
					}else if( file_buf.indexOf(NetCfgInstanceId_str) > 0 ) {
						NetCfgInstanceId_flag=1;
						start = file_buf.indexOf('{');
						end = file_buf.indexOf('}');
						if(start < 0 || end < 0) continue;
						// start+2 skips the brace and the NUL after it; the id is stored in its
						// byte-wise form so it compares directly with ids cut the same way from
						// the network exports, while netcfg_id holds every second character for
						// the log.
						tap_id_num[count] = file_buf.substring(start+2,end);
						netcfg_id="";
						for(i=0;i<tap_id_num[count].length();i+=2) {
							netcfg_id += tap_id_num[count].charAt(i);
						}
					}else if( (file_buf.indexOf(DriverDesc_str) > 0) && (file_buf.indexOf(TAP_Win32_str) > 0) ) {
						DriverDesc_flag=1;
					}
					if( DriverDesc_flag == 1 && NetCfgInstanceId_flag == 1 ) {
						DriverDesc_flag = 0;
						NetCfgInstanceId_flag = 0;
						webvpn.debug(2,"[webvpn_client->create_import_reg] netcfg_id="+netcfg_id);
						// tap_path is assembled for the debug line below and is not written
						// anywhere.
						tap_path = "[HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4D36E972-E325-11CE-BFC1-08002bE10318}\\";
						for(i=0;i<file_tmp.length();i+=2) {
							tap_path += file_tmp.charAt(i);
						}
						tap_path +="\\Linkage]";
						webvpn.debug(2,"[webvpn_client->create_import_reg] This is tap device, tap_path="+tap_path);
						count++;
					}
				}
				inBufRead.close(); inBufRead=null;
			}catch( FileNotFoundException fnfe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->create_import_reg] NotFound "+TMP_PATH+TAP_CLASS_DATA_FILE+" : "+fnfe.getMessage());
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->create_import_reg] Cannot read file "+TMP_PATH+TAP_CLASS_DATA_FILE+" : "+ioe.getMessage());
			}
			// Later calls skip the parse, because slot 0 is no longer null once a key header was
			// seen, and take the count from here.
			tap_id_count = count;
		}
		count = tap_id_count;
		end = 0;
		start = 0;
		
		try{
			// Opened with append false so each control set starts a fresh file; if it cannot be
			// opened, the network export is not read and false is returned.
			out = new PrintWriter(new BufferedWriter(new FileWriter(TMP_PATH+TAP_IMPORT_REG_FILE,false)));
			out.println(REGEDIT_TITLE_str);	out.println("");
		}catch( IOException ioe ){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->create_import_reg] Cannot write file "+TMP_PATH+TAP_IMPORT_REG_FILE+" : "+ioe.getMessage());
		}
		if( out != null ){
			try {
				inBufRead = new BufferedReader(new FileReader(TMP_PATH+TAP_NETWORK_DATA_FILE[index]));
				// now_use_flag 0 means the inner scan below stopped on a line it did not consume,
				// either the next key header or the PnpInstanceID line, so the loop reprocesses
				// file_buf instead of reading a new line.
				while(now_use_flag == 0 || (file_buf=inBufRead.readLine())!=null){
					now_use_flag = -1;
					start = file_buf.lastIndexOf('{');
					end = file_buf.lastIndexOf('}');
					// Only lines with both braces past index 0 are examined; the text between the
					// last brace pair, skipping the NUL after the opening brace, is the adapter id
					// compared with the collected TAP ids.
					if(start > 0 && end > 0) {
						now_use_flag = 0;
						file_buf_cmp = file_buf.substring(start+2,end);
						for(i=0;i<count;i++) {
							if(tap_id_num[i].equals(file_buf_cmp)) {
								now_use_flag = 1;
								return_flag = true;
							}
						}
						if(now_use_flag == 1) {// tap in use: rename its connection
							if(file_buf.indexOf(Connection_str) > 0) {
								webvpn.debug(1,"[webvpn_client->create_import_reg] modify tap name");
								// Example: index 0 and adapter id {ABC} write
								// [HKEY_LOCAL_MACHINE\SYSTEM\ControlSet001\Control\Network\{…}\{ABC}\Connection],
								// then the Name and ShowIcon values and a blank line.
								out.print("["+TAP_NETWORK_DATA_KEY[0]+(index+1)+TAP_NETWORK_DATA_KEY[1]+"\\{");
								for(i=0;i<file_buf_cmp.length();i+=2) {
									out.print(file_buf_cmp.charAt(i));
								}
								out.println("}\\Connection]");
								out.println("\"Name\"=\""+S_MAIN_TITLE_STR+"\"");
								out.println("\"ShowIcon\"=dword:00000000");
								out.println("");
							}
							continue;
						}else if(now_use_flag == 0) {// tap removed by user
							// Scans this key's values: a new header ends the scan for
							// reprocessing, while a PnpInstanceID naming ROOT\NET writes a [-…]
							// entry, which regedit treats as deleting that key.
							while((file_buf=inBufRead.readLine())!=null) {
								if(file_buf.indexOf(HKEY_LOCAL_MACHINE_str) > 0) {
									break;
								}else if( file_buf.indexOf(PnpInstanceID_str) > 0
									&&    file_buf.indexOf(ROOT_NET_str) > 0
								) {
									webvpn.debug(1,"[webvpn_client->create_import_reg] clean tap info for removed tap");
									out.print("[-"+TAP_NETWORK_DATA_KEY[0]+(index+1)+TAP_NETWORK_DATA_KEY[1]+"\\{");
									for(i=0;i<file_buf_cmp.length();i+=2) {
										out.print(file_buf_cmp.charAt(i));
									}
									out.println("}]");
									out.println("");
									break;
								}
							}
							// End of file inside the scan ends the outer loop, because a null
							// file_buf cannot be reprocessed.
							if(file_buf == null) break;
						}
					}
				}
				inBufRead.close(); inBufRead=null;
			}catch( FileNotFoundException fnfe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->create_import_reg] NotFound "+TMP_PATH+TAP_NETWORK_DATA_FILE[index]+" : "+fnfe.getMessage());
			}catch( IOException ioe ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->create_import_reg] Cannot read file "+TMP_PATH+TAP_NETWORK_DATA_FILE[index]+" : "+ioe.getMessage());
			}
			if( out != null ){
				out.close(); out=null;
			}
		}
		webvpn.debug(1,"[webvpn_client->create_import_reg]===END===");		
		return return_flag;
	}

	/**
	 * Exports the adapter class key to class.dat, then for each of the four control sets exports
	 * its network key, builds import.reg through create_import_reg and imports it silently.
	 * Returns true when any control set held a TAP id. The 20-slot id array starts all null, which
	 * tells create_import_reg to parse class.dat on its first call and reuse the ids afterwards.
	 */
	private boolean adjust_register(webvpn_main webvpn)
	{
		int i = 0;
		boolean result = false;
		String[] tap_id_num = new String[20];	// tap_id_num[]:tap network id(used to avoid master device doubled)
		for(i=0;i<20;i++) tap_id_num[i] = null;

		webvpn.debug(1,"[webvpn_client->adjust_register]===START===");		

		try{
			webvpn.debug(2,"[webvpn_client->adjust_register] Starting create "+TMP_PATH+TAP_CLASS_DATA_FILE+" ...");
			webvpn.debug(4,"[webvpn_client->adjust_register] command : regedit /e "+quoteFilePath(TMP_PATH+TAP_CLASS_DATA_FILE)+" "+"\"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4D36E972-E325-11CE-BFC1-08002bE10318}\"");
			process = Runtime.getRuntime().exec("regedit /e "+quoteFilePath(TMP_PATH+TAP_CLASS_DATA_FILE)+" "+"\"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4D36E972-E325-11CE-BFC1-08002bE10318}\"");
			if( process != null ){ process.waitFor(); process = null; }
			webvpn.debug(2,"[webvpn_client->adjust_register] Starting create "+TMP_PATH+TAP_CLASS_DATA_FILE+" ...done");
		}catch( Exception e ){
			webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->adjust_register] Exception fail "+TMP_PATH+TAP_CLASS_DATA_FILE+" : "+e.getMessage());
		}
		
		for( i=0;i<TAP_NETWORK_DATA_FILE.length;i++ ) {
			// export data file from register
			try{
				webvpn.debug(2,"[webvpn_client->adjust_register] Starting create "+TMP_PATH+TAP_NETWORK_DATA_FILE[i]+" ...");
				webvpn.debug(4,"[webvpn_client->adjust_register] command : regedit /e "+quoteFilePath(TMP_PATH+TAP_NETWORK_DATA_FILE[i])+" "+"\""+TAP_NETWORK_DATA_KEY[0]+(i+1)+TAP_NETWORK_DATA_KEY[1]+"\"");
				process = Runtime.getRuntime().exec("regedit /e "+quoteFilePath(TMP_PATH+TAP_NETWORK_DATA_FILE[i])+" "+"\""+TAP_NETWORK_DATA_KEY[0]+(i+1)+TAP_NETWORK_DATA_KEY[1]+"\"");
				if( process != null ){ process.waitFor(); process = null; }
				webvpn.debug(2,"[webvpn_client->adjust_register] Starting create "+TMP_PATH+TAP_NETWORK_DATA_FILE[i]+" ...done");
			}catch( Exception e ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->adjust_register] Exception fail "+TMP_PATH+TAP_NETWORK_DATA_FILE[i]+" : "+e.getMessage());
			}
			// analysis data file, if has tap device master indeed, erase mistake information
			try{
				file = new File(TMP_PATH+TAP_NETWORK_DATA_FILE[i]);
				if(file.exists()) {
					try{
						// The OR keeps the result true once any control set reported a TAP id; the
						// import runs even when this call found none, then carrying only the
						// header and any delete entries.
						result |= create_import_reg(webvpn,i,tap_id_num);
						webvpn.debug(2,"[webvpn_client->adjust_register] import "+TMP_PATH+TAP_IMPORT_REG_FILE+" ...");
						webvpn.debug(4,"[webvpn_client->adjust_register] command : regedit /s "+quoteFilePath(TMP_PATH+TAP_IMPORT_REG_FILE));
						process = Runtime.getRuntime().exec("regedit /s "+quoteFilePath(TMP_PATH+TAP_IMPORT_REG_FILE));
						if( process != null ){ process.waitFor(); process = null; }
						webvpn.debug(2,"[webvpn_client->adjust_register] import "+TMP_PATH+TAP_IMPORT_REG_FILE+" ...done");
					}catch( Exception e ){
						webvpn.debug(1,"[webvpn_client->adjust_register] Cannot import "+TMP_PATH+TAP_IMPORT_REG_FILE+" : "+e.getMessage());
					}
				}else{
					webvpn.debug(1,"[webvpn_client->adjust_register] The file \""+TMP_PATH+TAP_NETWORK_DATA_FILE[i]+"\" does not exist !");
				}
			}catch( Exception e ){
				webvpn.debug(1,webvpn.getLineInfo()+"[webvpn_client->adjust_register] Exception fail  "+TMP_PATH+TAP_NETWORK_DATA_FILE[i]+" : "+e.getMessage());
			}
		}

		// delete reg file while deBugLevel=0
		if( webvpn.dLEVEL == 0 ) {
			file = new File(TMP_PATH+TAP_CLASS_DATA_FILE);
			if(file.exists()) {
				webvpn.debug(2,"[webvpn_client->adjust_register] Delete : "+TMP_PATH+TAP_CLASS_DATA_FILE);
				file.delete();
			}else{
				webvpn.debug(1,"[webvpn_client->adjust_register] Delete : "+TMP_PATH+TAP_CLASS_DATA_FILE+" does not exist !");
			}
			for(i=0;i<TAP_NETWORK_DATA_FILE.length;i++) {
				file = new File(TMP_PATH+TAP_NETWORK_DATA_FILE[i]);
				if(file.exists()) {
					webvpn.debug(2,"[webvpn_client->adjust_register] Delete : "+TMP_PATH+TAP_NETWORK_DATA_FILE[i]);
					file.delete();
				}else{
					webvpn.debug(1,"[webvpn_client->adjust_register] Delete : "+TMP_PATH+TAP_NETWORK_DATA_FILE[i]+" does not exist !");					
				}
			}
			file = new File(TMP_PATH+TAP_IMPORT_REG_FILE);
			if(file.exists()) {
				webvpn.debug(2,"[webvpn_client->adjust_register] Delete : "+TMP_PATH+TAP_IMPORT_REG_FILE);
				file.delete();
			}else{
				webvpn.debug(1,"[webvpn_client->adjust_register] Delete : "+TMP_PATH+TAP_IMPORT_REG_FILE+" does not exist !");
			}
		}
		webvpn.debug(1,"[webvpn_client->adjust_register]result = "+result);
		webvpn.debug(1,"[webvpn_client->adjust_register]===END===");		
		return result;
	}

	/**
	 * When have_tap_device reports no adapter or duplicates, installs the driver, restarts it,
	 * rewrites the registry so the new adapter's connection carries the title name, and restarts
	 * again; otherwise enables the adapter when its status is not running.
	 */
	public void tap_device(webvpn_main webvpn)
	{
		webvpn.JL_PROGRESS.setText("Check device ...");
		webvpn.debug(1,"[webvpn_client->tap_device]===START===");
		if( ! have_tap_device(webvpn) ){
			webvpn.JL_PROGRESS.setText("Install device ...");
			install_tap_device(webvpn);
			restart_tap_device(webvpn);
			adjust_register(webvpn);
			restart_tap_device(webvpn);
		}else{
			if( ! is_up(webvpn) ){
				webvpn.JL_PROGRESS.setText("Enable device ...");
				up_tap_device(webvpn);
			}
		}
		webvpn.debug(1,"[webvpn_client->tap_device]===END===");		
	}
}
