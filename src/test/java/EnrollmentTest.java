/*
 * Enrolls against a local server process from the first-run language menu (screen 2), checks the
 * four stored records, then checks the code screen's code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enrollment against the server stand-in from the first-run language menu. */
public class EnrollmentTest {
	@Test
	public void enrollmentShowsSerialThenCode() throws Exception {
		int port = Phone.freePort();
		Phone.server(port);
		Phone.start(port);
		assertEquals(2, BaseCanvas.currentScreen);
		Phone.press(Phone.SELECT, 7);

		assertTrue(TextMetrics.serial.matches("[EUS]{2}[0-9-]{15}"));
		assertEquals(TextMetrics.serial, new String(Phone.record(1)));
		String hex = new String(Phone.record(2));
		assertEquals(TextMetrics.secretKey, hex);
		assertEquals(0, Phone.record(4)[0]);

		Phone.press(Phone.LEFT, 6);
		byte[] secret = new byte[20];
		for (int i = 0; i < 20; i++) {
			// Each two hex characters of the stored secret make one byte, for example "31" gives
			// 0x31, so the 40-character record yields 20 bytes.
			secret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Phone.assertCode(secret);
	}
}
