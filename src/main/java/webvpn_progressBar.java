/*
 * Runs on its own thread to step a progress bar from 0 to 99 while the connection setup advances.
 * At steps 1, 25 and 30 it runs the information, certificate and tap device checks of webvpn.ct.
 * From step 60 onward it starts a webvpn_connect thread once and slows its pace. On each step it
 * reads two flags of webvpn_main: PROGRESSBAR_INTERRUPT_FLAG ends the loop, and
 * PROGRESSBAR_WAIT_FLAG holds the step and stops a running connection. Each change to a Swing
 * component goes through updateBar.
 */
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class webvpn_progressBar extends Thread{
    private webvpn_main webvpn = null;
	private JProgressBar progressBar = null;

    public webvpn_progressBar(webvpn_main webvpn) {
        webvpn.debug(1,"[webvpn_progressBar] Starting initial progressBar ...");
	    this.webvpn = webvpn;
		progressBar = webvpn.JPB_Bar;
		webvpn.debug(1,"[webvpn_progressBar] Starting initial progressBar ...done");
	}
	private void updateBar(Runnable runner) {
        try {
            // invokeAndWait blocks this thread until the Swing event thread has run the update, so
            // the bar never runs ahead of the work. It must not be called from the event thread
            // itself.
            SwingUtilities.invokeAndWait(runner);
        } catch (Exception e) {
            webvpn.debug(1, webvpn.getLineInfo() +"[webvpn_main->worker->updateBar]: " + e.getMessage());
        }
    }

	public void run() {
		webvpn.debug(1,"[webvpn_progressBar->run] ===START===");
		int x;

		// the bar, labels and panel are set on the Swing thread
		updateBar(new Runnable() {
			public void run() {
				progressBar.setValue(0);
				progressBar.setMinimum(0);
				progressBar.setMaximum(100);
				progressBar.setVisible(true);
				webvpn.JL_WARNING_1_STR.setForeground(webvpn.COLOR_MAIN_TEXT);
				webvpn.JL_WARNING_2_STR.setForeground(webvpn.COLOR_MAIN_TEXT);

				webvpn.JL_WARNING_1_STR.setText(webvpn.S_INSTALL_WARNING_1_STR[webvpn.index]);
				webvpn.JL_WARNING_2_STR.setText(webvpn.S_INSTALL_WARNING_2_STR[webvpn.index]);
				webvpn.statusPanel.validate();
				webvpn.statusPanel.repaint();
			}
		});
        
		for (x = 0; x < 100 && (!webvpn.PROGRESSBAR_INTERRUPT_FLAG); x++) {
			
			// Undoing the loop's x++ holds x at the same step while waiting. That step's check
			// then runs once the flag clears. The flag is read once, so both tests of a step agree.
			boolean waiting = webvpn.PROGRESSBAR_WAIT_FLAG;
			if (waiting)
				x--;
			// A local assigned only once can be captured by the Runnable below; x cannot.
			int step = x;

			try {
				if (!waiting) {
					Thread.sleep(50L);
					
					/******* information check ****************/
					if (x == 1) {
						webvpn.ct.information(webvpn);
					}
					/******* certificate check *******/
					else if ( x == 25) {
						webvpn.ct.certificate(webvpn);
					}
					/******* tap device check *****/
					else if ( x == 30 ) {
						webvpn.ct.tap_device(webvpn);
					}
					/******* channel connection *******/
					else if ( x >= 60 ) {
						if (webvpn.wc == null) {
                            webvpn.wc = new webvpn_connect(webvpn, 
                					                     webvpn.ws, 
							                             webvpn.wn, 
							                             webvpn.ct);
							webvpn.JL_PROGRESS.setText("Run connection command ...");
						    webvpn.wc.start();
					    }
					    Thread.sleep(150L);
					}
					
				}//if (!PROGRESSBAR_WAIT_FLAG) {
				else {
					// Clearing wc makes the x >= 60 branch start a fresh webvpn_connect once
					// waiting ends.
					if (webvpn.wc != null) {
						if (webvpn.wc.isAlive())
							webvpn.wc.process.destroy();
						webvpn.wc = null;
					}//if (webvpn.wc != null) {
				}
			}  catch (InterruptedException ie) {
				webvpn.debug(1,webvpn.getLineInfo() +"[webvpn_progressBar->run] InterruptedException fail : "+ ie.getMessage());
			}
            catch (Exception e) {
				    webvpn.debug(1,webvpn.getLineInfo() +"[webvpn_progressBar->run] Exception fail : "+ e.getMessage());
			}

			// While waiting at step 40, x was lowered to 39, so the bar shows 39 until the flag
			// clears. The last normal step leaves it at 99 of 100.
			updateBar(new Runnable() {
                public void run() {
                    progressBar.setValue(step);
                }
            });
		}
		webvpn.debug(1,"[webvpn_progressBar->run] ===END=== \r\n\r\n");
	}

}
