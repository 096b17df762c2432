/*
 * Start with two records where four are expected must delete the store and show the first-run
 * language menu (screen 2). Every language table must parse to 37 strings, whether it is read
 * normally or from a stream that gives at most three bytes a read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start: a store of the wrong shape is deleted and the first-run language menu follows. */
public class StartTest {
	@Test
	public void startShowsLanguageMenuAndLoadsEveryTable() throws Exception {
		Phone.start(Phone.freePort(), "US-1234-5678-9012".getBytes(), new byte[1]);
		assertEquals(2, BaseCanvas.currentScreen);
		// listRecordStores returns null when no store exists, so null counts as zero stores.
		assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);

		String[] names = { "english", "french", "spanish", "german", "russian" };
		for (int i = 0; i < names.length; i++) {
			StringTable table = SecureLogin.loginScreen.loadStringTable("/text_" + names[i] + ".bin");
			assertEquals(37, table.strings.length);
			assertNotNull(table.getString(36));
		}
	}

	@Test
	public void tableReadsWholeStringsFromAStreamThatGivesFewerBytes() throws Exception {
		StringTable table = new StringTable(new DataInputStream(
				new FilterInputStream(StartTest.class.getResourceAsStream("/text_russian.bin")) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Each bulk read is capped at 3 bytes, so StringTable must keep reading
						// until each string is complete.
						return super.read(b, off, Math.min(len, 3));
					}
				}));
		StringTable whole = new StringTable(new DataInputStream(StartTest.class.getResourceAsStream("/text_russian.bin")));
		assertEquals(37, whole.strings.length);
		assertArrayEquals(whole.strings, table.strings);
	}
}
