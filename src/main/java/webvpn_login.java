/*
 * Builds and drives a Swing login form with a language selector, username, password, an optional
 * one-time password row, a status message and OK/Cancel buttons. The constructor copies the
 * localized texts for three languages from webvpn_main and queries webvpn_login.cgi on the server
 * for a number; a positive value turns the one-time password row on. paint_login must run after
 * the constructor because it reads that number while adding rows, and it builds the layout only
 * once. setLanguage, reached from update_login and actionPerformed, refreshes labels and buttons
 * from webvpn.index and shows either the input rows or the success message, chosen by
 * webvpn.auth_success.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class webvpn_login extends JPanel implements ActionListener, ItemListener{
	static final long serialVersionUID = 2L;

   	//ui variable
	final   String S_COMMAND_OK       = "ok";
	private final String S_COMMAND_CANCEL = "cancel";
	
	/**
	 * Number of supported languages and the length of each S_*_STR array. webvpn.index picks an
	 * entry, so it must stay within 0 to 2, in the order English, Traditional Chinese, Simplified
	 * Chinese that paint_login adds to JC_LANGUAGE.
	 */
	private final int lang_num        = 3;
    /**
     * Holds the server address, colors, localized texts, the selected language index and the
     * auth_success flag that this panel reads.
     */
    private webvpn_main webvpn        = null;
	/**
	 * Stays null until paint_login runs. The null test there keeps the layout from being built
	 * twice, and setLanguage skips validate while it is null.
	 */
	private JPanel      authPanel     = null;
	JComboBox           JC_LANGUAGE   = new JComboBox();
	JTextField	        JF_USERNAME   = new JTextField();
	JPasswordField      JF_PASSWORD   = new JPasswordField();
	JPasswordField      JF_OTPWD      = new JPasswordField();
	JButton             JB_OK         = new JButton("");
	private JButton     JB_CANCEL     = new JButton("");
	
	private JLabel      JL_LANGUAGE   = new JLabel("" ,JLabel.RIGHT);
	private JLabel      JL_USERNAME   = new JLabel("" ,JLabel.RIGHT);
	private JLabel      JL_PASSWORD   = new JLabel("" ,JLabel.RIGHT);
	private JLabel      JL_OTPWD      = new JLabel("" ,JLabel.RIGHT);
	JLabel              JL_AUTH_MSG   = new JLabel("",JLabel.CENTER);
	
	//ui language variable : English , Traditional Chinese, Simplified Chinese
	private String[]    S_LANGUAGE_STR = new String[lang_num];
	private String[]    S_USERNAME_STR = new String[lang_num];
	private String[]    S_PASSWORD_STR = new String[lang_num];
	private String[]    S_OTPWD_STR    = new String[lang_num];
	private String[]    S_HW_AUTH_SUCCESS_STR = new String[lang_num];
	private String[]    S_HW_AUTH_FAIL_STR    = new String[lang_num];
	private String[]    S_OK_STR       = new String[lang_num];
	private String[]    S_CANCEL_STR   = new String[lang_num];
	
	private String 		S_ENGLISH_STR = new String();
	private String      S_TRANDITIONAL_CHINESE_STR = new String();
	private String      S_SIMPLIFIED_CHINESE_STR   = new String();
	
	private String      otpwdLink = new String();
	/**
	 * Set by the server query in the constructor. A value above 0 adds and manages the one-time
	 * password row; 0 stays when the query fails.
	 */
	int                 otpwdResult = 0;


    public webvpn_login(webvpn_main webvpn) {
        
		webvpn.debug(1,"[webvpn_login] Starting initial webvpn login ...");
	    this.webvpn = webvpn;
	    //get language
        if (S_LANGUAGE_STR[ 0 ] == null) {
			getLanguage();
		}
        
		JB_CANCEL.addActionListener(this);
		// Escape anywhere in the focused window sends the cancel command to actionPerformed, the
		// same path as clicking Cancel.
		JB_CANCEL.registerKeyboardAction(this, S_COMMAND_CANCEL,
                     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
                     JComponent.WHEN_IN_FOCUSED_WINDOW);
		/**Fetch the otpwdResult*/
		otpwdLink = "https://" + webvpn.S_SERVER_REAL_IP+ "/cgi-bin/webvpn_login.cgi?q="+"6";
        BufferedReader data = null;
        try {
            webvpn.debug( 2, "[webvpn_login] Open Stream :" + otpwdLink );
			
            URL url = new URL(otpwdLink);
            data = new BufferedReader(
                                      new InputStreamReader(
                                          webvpn.getURLStream(webvpn, url)));
			
            // Only the first space-separated word of the first reply line counts. A missing line,
            // or a word that is not an integer, lands in a catch below and leaves otpwdResult at
            // 0, so the form gets no one-time password row.
            String token[] = data.readLine().split(" ");
			if (token[0] != null)
                otpwdResult = Integer.parseInt(token[0]);

            webvpn.debug( 1,"[webvpn_login] Got return opt Result :" + otpwdResult);
        } catch( IOException ioe ) {
            webvpn.debug( 1,"[webvpn_login] Read input stream I/O error :" + ioe.getMessage());
		} catch (Exception e) {
			webvpn.debug(1,"[webvpn_login] Read input stream error :"+ e.getMessage());
		} finally {
			// Closing in finally releases the stream whether or not parsing succeeded; a failure
			// while closing is ignored.
			try {
				if (data != null)
					data.close();
			} catch( IOException ioe ) {
			}
		}
		webvpn.debug(1,"[webvpn_login] Starting initial webvpn login ...done");

    }
    
    public void actionPerformed(ActionEvent ae) {
	    // Only the cancel command is handled here. After a successful login it closes the login
	    // UI; before that it clears the typed values and restores the texts and the focus.
	    if (ae.getActionCommand().equals(S_COMMAND_CANCEL)) {
			if (webvpn.auth_success == 1)
                webvpn.close_login_ui(false);
			else {
			    /** delete remained or wrong input **/
			    JF_USERNAME.setText("");
			    JF_PASSWORD.setText("");
                // JF_OTPWD is on the panel only when otpwdResult is positive.
                if (otpwdResult > 0)
                    JF_OTPWD.setText("");
                JF_USERNAME.requestFocus();
				
				setLanguage();
			}
		}	
	
	} //public void actionPerformed(ActionEvent ae) 
	
	/**********************************************************************/
	/* ItemListener 
	 */
	public void itemStateChanged(ItemEvent e) {
		// A selection change fires two item events, one for the old item and one for the new. The
		// first moves webvpn.index and redraws; the second finds the index already equal and does
		// nothing.
		if (webvpn.index != JC_LANGUAGE.getSelectedIndex()) {
			webvpn.index = JC_LANGUAGE.getSelectedIndex();
		    update_login(webvpn);
		}
	}
	/*****************************************************************/
	
	
	/************************set Language method **********************/
	/******
	* setLanguage: set the language of login UI
	* 
	******/
	private void setLanguage() {
		webvpn.debug(1,"[webvpn_login->setLanguage]");
		
		// webvpn.index picks the language entry; for example, index 2 shows the third entry of
		// each array, the Simplified Chinese text.
		JL_LANGUAGE.setText( S_LANGUAGE_STR[webvpn.index] ); 
		JB_OK.setText( S_OK_STR[webvpn.index] );
		JB_CANCEL.setText( S_CANCEL_STR[webvpn.index] );
		
		// When auth_success is 1, the credential rows are hidden, the success message is shown and
		// OK gets the focus. Any other value shows the input labels again.
		if (webvpn.auth_success == 1) {
			JL_USERNAME.setVisible(false);
			JL_PASSWORD.setVisible(false);
			JF_USERNAME.setVisible(false);
			JF_PASSWORD.setVisible(false);
			
            if (otpwdResult > 0) {
                JL_OTPWD.setVisible(false);
                JF_OTPWD.setVisible(false);
            }
                
			JL_AUTH_MSG.setText( S_HW_AUTH_SUCCESS_STR[webvpn.index] );
			JL_AUTH_MSG.setForeground(webvpn.COLOR_MAIN_TEXT);
			JL_AUTH_MSG.setVisible(true);
			// validate re-lays out the grid after the visibility changes. Before paint_login there
			// is no panel to lay out.
			if (authPanel != null) {
				authPanel.validate();
		    }
	        JB_OK.requestFocus();
		}
		else {
		    JL_USERNAME.setText( S_USERNAME_STR[webvpn.index] ); 
		    JL_USERNAME.setVisible(true);
		    JL_PASSWORD.setText( S_PASSWORD_STR[webvpn.index] );
		    JL_PASSWORD.setVisible(true);

            if (otpwdResult > 0) {
                JL_OTPWD.setText( S_OTPWD_STR[webvpn.index] );
                JL_OTPWD.setVisible(true);
            }
            
			JF_USERNAME.requestFocus();
		}
	}//void setLanguage() {
	/*****************************************************************/
	

	
	/************************get Language method **********************/
	/*****
	* getLanguage: copy the language text of login UI from webvpn_main
	* 
	*****/
	private void getLanguage() {
		// Copies entry by entry, so this panel keeps its own arrays filled with webvpn_main's
		// texts for all three languages.
		for (int i = 0; i < lang_num; i++)	{	
	 	    S_LANGUAGE_STR[ i ]   =  webvpn.S_LANGUAGE_STR[ i ];
	 	    S_USERNAME_STR[ i ]   =  webvpn.S_USERNAME_STR[i];
	 	    S_PASSWORD_STR[ i ]   =  webvpn.S_PASSWORD_STR[ i ];
	 	    S_OTPWD_STR[i] = webvpn.S_OTPWD_STR[i];
  	        S_HW_AUTH_SUCCESS_STR[i] = webvpn.S_HW_AUTH_SUCCESS_STR[i];
  	        S_HW_AUTH_FAIL_STR[i] = webvpn.S_HW_AUTH_FAIL_STR[i];
	 	    S_OK_STR[ i ]   = webvpn.S_OK_STR[ i ];
 	        S_CANCEL_STR[ i ]   = webvpn.S_CANCEL_STR[ i ];
        }
		// These three names become the JC_LANGUAGE items in paint_login, at indexes 0, 1 and 2.
		S_ENGLISH_STR = webvpn.S_ENGLISH_STR;
		S_TRANDITIONAL_CHINESE_STR = webvpn.S_TRANDITIONAL_CHINESE_STR;
		S_SIMPLIFIED_CHINESE_STR   = webvpn.S_SIMPLIFIED_CHINESE_STR;
	}//private void getLanguage() 
	/*****************************************************************/

	/***********************paint login********************************
	*
	*******************************************************************/
	public void paint_login(webvpn_main webvpn) {
	    
		webvpn.debug(1,"[webvpn_login->paint_login] paint ...");

		// Builds the form only on the first call. Later calls just log, so components are never
		// added twice.
		if (authPanel == null) {
			webvpn.debug(1,"[webvpn_login->paint_login] authPanel = null");
			
			// The panel lays itself out; authPanel is an alias of this.
			authPanel = this;
			authPanel.setBackground(webvpn.COLOR_MAIN_BACKGROUND);
			authPanel.setLayout(new GridBagLayout());
			
			JL_LANGUAGE.setFont(new Font("Dialog",Font.PLAIN,14));
			JL_LANGUAGE.setForeground(webvpn.COLOR_MAIN_TEXT);
			JL_USERNAME.setFont(new Font("Dialog",Font.PLAIN,14));
			JL_USERNAME.setForeground(webvpn.COLOR_MAIN_TEXT);
			JL_PASSWORD.setFont(new Font("Dialog",Font.PLAIN,14));
			JL_PASSWORD.setForeground(webvpn.COLOR_MAIN_TEXT);
			JL_OTPWD.setFont(new Font("Dialog", Font.PLAIN,14));
			JL_OTPWD.setForeground(webvpn.COLOR_MAIN_TEXT);
			
			JC_LANGUAGE.addItem(S_ENGLISH_STR);
			JC_LANGUAGE.addItem(S_TRANDITIONAL_CHINESE_STR);
            JC_LANGUAGE.addItem(S_SIMPLIFIED_CHINESE_STR);
            // Selecting the stored index before the listener is added keeps this first selection
            // from calling update_login.
            JC_LANGUAGE.setSelectedIndex(webvpn.index);
            JC_LANGUAGE.addItemListener(this);
			JC_LANGUAGE.setFont(new Font("Dialog",Font.PLAIN,14));
			JC_LANGUAGE.setForeground(webvpn.COLOR_MAIN_TEXT);
			
			JF_USERNAME.setFont(new Font("Dialog",Font.PLAIN,14));
			JF_USERNAME.setPreferredSize(new Dimension(150,26));
			JF_PASSWORD.setPreferredSize(new Dimension(150,26));
            JF_OTPWD.setPreferredSize(new Dimension(150,26));
			
			JL_AUTH_MSG.setFont(new Font("Dialog",Font.PLAIN,14));
			JL_AUTH_MSG.setPreferredSize(new Dimension(500,30));
			
			JB_OK.setFont(new Font("Dialog",Font.BOLD,14));
			JB_OK.setForeground(webvpn.COLOR_MAIN_TEXT);
			JB_OK.setPreferredSize(new Dimension(100,30));
			// Action commands let actionPerformed tell the buttons apart by string instead of by
			// event source.
			JB_OK.setActionCommand(S_COMMAND_OK);
			
			JB_CANCEL.setFont(new Font("Dialog",Font.BOLD,14));
			JB_CANCEL.setForeground(webvpn.COLOR_MAIN_TEXT);
			JB_CANCEL.setPreferredSize(new Dimension(100,30));
			JB_CANCEL.setActionCommand(S_COMMAND_CANCEL);
			
			// line is the next free grid row: language 0, username 1, password 2, then the
			// one-time password row 3 when otpwdResult is positive, then the message and the
			// buttons. With otpwdResult 0 the message takes row 3 and the buttons row 4; when it
			// is positive they move to rows 4 and 5.
			int line = 0;
			//new GridBagConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets insets, int ipadx, int ipady) 
			authPanel.add(JL_LANGUAGE, new GridBagConstraints(0, line, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
			authPanel.add(JC_LANGUAGE, new GridBagConstraints(2, line, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			line++;
		    authPanel.add(JL_USERNAME, new GridBagConstraints(0, line, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		    authPanel.add(JF_USERNAME, new GridBagConstraints(2, line, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			line++;
		    authPanel.add(JL_PASSWORD, new GridBagConstraints(0, line, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		    authPanel.add(JF_PASSWORD, new GridBagConstraints(2, line, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		    line++;
            if (otpwdResult > 0) {
                authPanel.add(JL_OTPWD, new GridBagConstraints(0, line, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
                authPanel.add(JF_OTPWD, new GridBagConstraints(2, line, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                line++;
            }
		    // The message spans all four columns, so the 500-pixel label sits centered under both
		    // the labels and the inputs.
		    authPanel.add(JL_AUTH_MSG,new GridBagConstraints(0, line, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		    line++;
		    // OK sits in column 1 and Cancel in column 2, pushed right by left insets of 125 and
		    // 60 pixels.
		    authPanel.add(JB_OK,      new GridBagConstraints(1, line, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 125, 5, 0), 0, 0));
		    authPanel.add(JB_CANCEL,  new GridBagConstraints(2, line, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 60, 5, 0), 0, 0));

		}//if (authPanel == null)
		webvpn.debug(1,"[webvpn_login->paint_login] paint ...done");
		
	}//paint_login()
	
	
	
    public void update_login(webvpn_main webvpn) {
		webvpn.debug(1,"[webvpn_login->update_login] update...");
		
        setLanguage();
		// validate and repaint re-lay the grid because texts change length between languages.
		if (authPanel != null) {
		    authPanel.validate();
		    authPanel.repaint();	
		}
		webvpn.debug(1,"[webvpn_login->update_login] update ...done");
		
    }//update_login()	
	
	/*******************************************************************/
	
}
