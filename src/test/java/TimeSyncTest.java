/*
 * Sync starts five hours off: success (tokenMode 2) must bring the offset within 5 seconds and
 * store it as record 3. With the server gone, sync ends in tokenMode 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** '#' on the code screen syncs the time with the server. */
public class TimeSyncTest {
	@Test
	public void syncSavesOffsetAndFailureReturnsAfterKey() throws Exception {
		int port = Phone.freePort();
		Process server = Phone.server(port);
		Phone.start(port, Phone.records(5 * 3600000L, 0));

		Phone.press(Phone.POUND, () -> TextMetrics.tokenMode == 2);
		assertTrue(Math.abs(TextMetrics.timeOffset) < 5000);
		assertArrayEquals(BaseCanvas.longToBytes(TextMetrics.timeOffset), Phone.record(3));
		Phone.press(Phone.DOWN, () -> TextMetrics.tokenMode == 0);

		server.destroy();
		// Waiting for the process to end makes sure the next sync finds no server.
		server.waitFor();
		Phone.press(Phone.POUND, () -> TextMetrics.tokenMode == 3);
		Phone.press(Phone.DOWN, () -> TextMetrics.tokenMode == 0);
	}
}
