/*
 * MIDlet entry point: the first start creates the TextMetrics login screen, runs it on its own
 * thread and shows it. A later start calls showNotify instead, pause calls hideNotify, and destroy
 * sets the screen's stopped flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ============================================================
// SecureLogin – J2ME security‑key MIDlet
// ============================================================
public class SecureLogin extends MIDlet {

	/** Current MIDlet instance */
	static SecureLogin instance;
	
	/** Login screen instance */
	static TextMetrics loginScreen;

	/**
	 * Assigned only on the first startApp, and later calls reuse it.
	 */
	Display display;
	
	/** Default constructor */
	public SecureLogin() {
		instance = this;
	}
	
    /* ---------- MIDlet lifecycle ---------- */
    public void startApp() {
    	if (loginScreen == null) {
    		loginScreen = new TextMetrics();
	        display = Display.getDisplay(this);
	        new Thread(loginScreen).start();
    	} else loginScreen.showNotify();
        
        display.setCurrent(loginScreen);
    }

    public void pauseApp()   { loginScreen.hideNotify(); }
    public void destroyApp(boolean unconditional){ loginScreen.stopped = true; }
}
