/*
 * Starts the login applet with applet(), polls the component tree for its form and fills that form
 * on the event thread. Assertions read labels, dialog messages and the trapped exit status, and
 * check the files and the debug log the started client leaves. One-time passwords are switched on
 * or off through fresh()'s last argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The login page: the applet in the browser stand-in against the web server stand-in. */
public class webvpn_loginTest extends webvpn_testbed
{
	/**
	 * Polls every 100 ms for up to 30 s for a showing webvpn_login below the applet and returns
	 * the first one found.
	 */
	static webvpn_login form(webvpn_main wm) throws Exception
	{
		for (int i = 0; i < 300; i++, Thread.sleep(100))
		{
			if (!all(wm, webvpn_login.class).isEmpty() && all(wm, webvpn_login.class).get(0).isShowing()) return all(wm, webvpn_login.class).get(0);
		}
		throw new AssertionError("no login form");
	}

	static void login(webvpn_login wl, String user, String password, String otp) throws Exception
	{
		// All three fields are set in one event-thread task that completes first; click() then
		// queues the OK click behind it.
		SwingUtilities.invokeAndWait(() -> {
			wl.JF_USERNAME.setText(user);
			wl.JF_PASSWORD.setText(password);
			wl.JF_OTPWD.setText(otp);
		});
		click(wl.JB_OK);
	}

	@Test
	public void formSwitchesLanguagesAndCancelClears() throws Exception
	{
		fresh();
		webvpn_login wl = form(applet());
		shows(wl, "Language :", "Username :", "Password :", "  OK  ", "Cancel");
		// fresh() writes "0" as the one-time password switch, so that row stays hidden.
		assertFalse(texts(wl).contains("One-Time Password :"));
		// Index 1 gives traditional Chinese labels, index 2 simplified Chinese and index 0 English
		// again.
		SwingUtilities.invokeAndWait(() -> wl.JC_LANGUAGE.setSelectedIndex(1));
		assertTrue(texts(wl).containsAll(java.util.List.of("語言 :", "使用者名稱 :", "密碼 :", "確定", "取消")));
		SwingUtilities.invokeAndWait(() -> wl.JC_LANGUAGE.setSelectedIndex(2));
		assertTrue(texts(wl).containsAll(java.util.List.of("语言 :", "用户名 :", "密码 :", "确定", "取消")));
		SwingUtilities.invokeAndWait(() -> wl.JC_LANGUAGE.setSelectedIndex(0));
		assertTrue(texts(wl).containsAll(java.util.List.of("Language :", "Username :", "Password :", "  OK  ", "Cancel")));

		// Filling and cancelling in one event-thread task means the fields are read only after
		// Cancel has run.
		SwingUtilities.invokeAndWait(() -> {
			wl.JF_USERNAME.setText("alice");
			wl.JF_PASSWORD.setText("secret1");
			button(wl, "Cancel").doClick();
		});
		assertEquals("", wl.JF_USERNAME.getText());
		// An empty char array shows the password was cleared, not just hidden.
		assertEquals(0, wl.JF_PASSWORD.getPassword().length);
	}

	@Test
	public void serverNotEnabledWarnsAndCloses() throws Exception
	{
		fresh("0", "255.255.255.0", 0, "0");
		applet();
		assertEquals("Warning ! VPN server not started.", answer(JOptionPane.OK_OPTION));
		exited();
	}

	@Test
	public void registeredPcLogsInWithOkAlone() throws Exception
	{
		fresh();
		webvpn_main wm = new webvpn_main();
		wm.inAnApplet = false;
		// The keys file maps this PC's system id to VNC member 101, so the server's q=4 lookup
		// answers "1 101" and the form skips the username.
		write(new File(SERVER, "keys"), new webvpn_client(wm).system_id(wm) + " 101\n");
		webvpn_login wl = form(applet());
		shows(wl, "Hardware authentication successful.");
		assertFalse(wl.JF_USERNAME.isShowing());
		click(wl.JB_OK);
		// the page closes once the client it started made webvpn.jar.tmp
		exited();
		// The client's jar ends in TEMP under its final name, with no .tmp left over.
		assertTrue(new File(OSTMP_PATH + "webvpn.jar").exists());
		assertFalse(new File(OSTMP_PATH + "webvpn.jar.tmp").exists());
	}

	@Test
	public void wrongLoginsWarnAndTheThirdCloses() throws Exception
	{
		// "1" switches one-time passwords on, with 123456 and 654321 as the valid ones.
		fresh("1", "255.255.255.0", 0, "1");
		// 654321 is used once
		assertEquals("1 101\n", get("/cgi-bin/webvpn_login.cgi?q=5&authname=YWxpY2U%3D&password=c2VjcmV0MQ%3D%3D&otpwd=654321"));
		webvpn_login wl = form(applet());
		shows(wl, "One-Time Password :");
		login(wl, "alice", "secret1", "654321");
		assertEquals("Username not found or incorrect password !", answer(JOptionPane.OK_OPTION));
		login(wl, "alice", "wrong", "123456");
		assertEquals("Username not found or incorrect password !", answer(JOptionPane.OK_OPTION));
		// Two failures leave the applet running.
		assertEquals(null, exitStatus);
		// An empty username makes the third failure, which closes the page.
		login(wl, "", "secret1", "123456");
		assertEquals("Username not found or incorrect password !", answer(JOptionPane.OK_OPTION));
		exited();
	}

	@Test
	public void debugLoginThenUserLoginStartsTheClient() throws Exception
	{
		fresh("1", "255.255.255.0", 0, "1");
		webvpn_main wm = applet();
		webvpn_login wl = form(wm);
		// The debug account raises dLEVEL to 3 and leaves the form open for a user login.
		login(wl, "@debug_user", "<DEBUG_PASSWORD>", "");
		for (int i = 0; i < 50 && wm.dLEVEL == 0; i++) Thread.sleep(100);
		assertEquals(3, wm.dLEVEL);
		login(wl, "alice", "secret1", "123456");
		exited();
		// the client was started with the debug level and writes c:\debug.log
		for (int i = 0; i < 100 && !read("c:\\debug.log").contains("dLEVEL: 3 auth:2 vnc_member:101"); i++) Thread.sleep(100);
		assertTrue(read("c:\\debug.log").contains("dLEVEL: 3 auth:2 vnc_member:101"));
		// its password came on its standard input, on no command line
		assertTrue(ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("secret1")));
	}
}
