import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Restart: with a stored record, start goes straight to the code screen. */
public class RestartTest {
	@Test
	public void storedRecordGivesCodeScreenInStoredLanguage() throws Exception {
		// One hour in milliseconds.
		long offset = 3600000L;
		Phone.start(Phone.freePort(), Phone.records(offset, 1));
		assertEquals(6, BaseCanvas.currentScreen);
		assertEquals("US-1234-5678-9012", TextMetrics.serial);
		assertEquals(offset, TextMetrics.timeOffset);
		// Language 1 gives the French title.
		assertEquals("Authentificateur", SecureLogin.loginScreen.message);

		Phone.assertCode("12345678901234567890".getBytes());
	}
}
