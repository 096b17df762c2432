/*
 * Right on the code screen opens the confirmation (screen 11), and Right there answers No, back to
 * screen 6; Left answers Yes and ends the frame-loop thread.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit confirmation: No returns, Yes stops the frame loop. */
public class ExitTest {
	@Test
	public void noReturnsAndYesStopsTheLoop() throws Exception {
		Phone.start(Phone.freePort(), Phone.records(0, 0));
		Phone.press(Phone.RIGHT, 11);
		Phone.press(Phone.RIGHT, 6);
		Phone.press(Phone.RIGHT, 11);
		assertEquals(1, Phone.running("BaseCanvas"));
		Phone.press(Phone.LEFT, () -> SecureLogin.loginScreen.stopped);
		Phone.waitFor(() -> Phone.running("BaseCanvas") == 0);
	}
}
