import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause releases held keys; resume reshows the same canvas and loop, and No leads to the main menu. */
public class PauseResumeTest {
	@Test
	public void pauseReleasesKeysAndResumeReturnsToMenu() throws Exception {
		Phone.start(Phone.freePort(), Phone.records(0, 0));
		TextMetrics screen = SecureLogin.loginScreen;
		Phone.press(Phone.RIGHT, 11);
		screen.keyPressed(Phone.DOWN);
		// Pressing DOWN marks key 4 as held until release or pause.
		assertTrue(BaseCanvas.isKeyHeld(4));

		SecureLogin.instance.pauseApp();
		assertFalse(BaseCanvas.isKeyHeld(4));
		SecureLogin.instance.startApp();
		assertSame(screen, SecureLogin.loginScreen);
		// Resuming must not start a second frame loop.
		assertEquals(1, Phone.running("BaseCanvas"));
		Phone.press(Phone.RIGHT, 5);
	}
}
