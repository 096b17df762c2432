/*
 * One MIDlet instance, started with stored records, is shared by every test, so each test must end
 * back on the code screen (6) before the next one runs. The tests drive menus with key presses and
 * pointer events, then read panel and screen fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, its screens and text panels; each test starts and ends on the code screen. */
public class MenuTest {
	static TextMetrics screen;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(Phone.freePort(), Phone.records(0, 0));
		screen = SecureLogin.loginScreen;
	}

	/** The panel's lines joined, less the hyphens that wrapping added. */
	static String panelText(TextPanel panel) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < panel.lineCount; i++) {
			String line = (String) panel.lines.elementAt(i);
			// A line ending in '-' had its hyphen added by wrapping, so the hyphen is dropped to
			// rebuild the text that was set.
			text.append(line.endsWith("-") ? line.substring(0, line.length() - 1) : line);
		}
		return text.toString();
	}

	@Test
	public void serialHelpAndVersionOpenAndBackReturns() throws Exception {
		Phone.menu(1, 7);
		assertEquals("US-1234-5678-9012", TextMetrics.serial);
		Phone.press(Phone.RIGHT, 5);
		Phone.menu(3, 8);
		assertTrue(panelText(screen.widgets[3]).contains(TextMetrics.setupUrl));
		Phone.press(Phone.RIGHT, 5);
		Phone.menu(4, 9);
		assertTrue(panelText(screen.widgets[4]).startsWith("Version 1.0.0"));
		Phone.press(Phone.RIGHT, 5);
		Phone.press(Phone.RIGHT, 6);
	}

	@Test
	public void languageChangeReloadsTableAndIsSaved() throws Exception {
		// Row 2 opens the language menu (screen 10); row 3 there is German, which the header
		// "Menü" and the language byte in record 4 confirm.
		Phone.menu(2, 10);
		Phone.cursorTo(3);
		Phone.press(Phone.SELECT, 5);
		assertEquals("Menü", screen.message);
		assertEquals(3, Phone.record(4)[0]);

		Phone.menu(2, 10);
		Phone.cursorTo(0);
		Phone.press(Phone.SELECT, 5);
		assertEquals("Menu", screen.message);
		assertEquals(0, Phone.record(4)[0]);
		Phone.press(Phone.RIGHT, 6);
	}

	@Test
	public void longPanelScrollsWithKeysAndThumb() throws Exception {
		Phone.menu(1, 7);
		TextPanel panel = screen.widgets[2];
		assertTrue(panel.scrollable);
		Phone.press(Phone.DOWN, () -> panel.scrollOffset == TextPanel.scrollStep);
		Phone.press(Phone.UP, () -> panel.scrollOffset == 0);

		// x is 2 pixels inside the scroll bar at the panel's right edge; y is 2 pixels into the
		// thumb, below a 3-pixel top inset.
		int x = panel.x + panel.width - panel.scrollBarWidth + 2, y = panel.y + 3 + panel.thumbPos + 2;
		screen.pointerPressed(x, y);
		screen.pointerDragged(x, y + 10);
		screen.pointerReleased(x, y + 10);
		Phone.waitFor(() -> panel.thumbPos == 10);
		// Dragging the thumb scrolls proportionally: offset = 10 * contentHeight / trackLength, so
		// a content height of 300 on a 100-pixel track gives 30.
		assertEquals(10 * panel.contentHeight / panel.trackLength, panel.scrollOffset);

		// The right soft key and a menu row answer the pointer too
		screen.pointerPressed(TextMetrics.screenWidth - 10, TextMetrics.screenHeight - 5);
		screen.pointerReleased(TextMetrics.screenWidth - 10, TextMetrics.screenHeight - 5);
		Phone.waitFor(() -> BaseCanvas.currentScreen == 5);
		// Row 4 sits below the header, a 12-pixel gap and four row heights; tapping it opens
		// screen 9, the version panel reached by menu(4, 9).
		int rowY = screen.messageY + screen.headerHeight + 12 + 4 * screen.rowHeight + 2;
		screen.pointerPressed(TextMetrics.centerX, rowY);
		screen.pointerReleased(TextMetrics.centerX, rowY);
		Phone.waitFor(() -> BaseCanvas.currentScreen == 9);
		Phone.press(Phone.RIGHT, 5);
		Phone.press(Phone.RIGHT, 6);
	}

	@Test
	public void heldKeyRepeatsInTheMenu() throws Exception {
		Phone.press(Phone.LEFT, 5);
		Phone.cursorTo(0);
		// With the key held for one second, repeats must move the cursor at least two rows from
		// row 0.
		screen.keyPressed(Canvas.KEY_NUM8);
		Thread.sleep(1000);
		screen.keyReleased(Canvas.KEY_NUM8);
		assertTrue(TextMetrics.cursor >= 2);
		Phone.press(Phone.RIGHT, 6);
	}

	@Test
	public void wrapSplitsLongWordsAndKeepsFrenchQuestionMark() {
		// The width fits "bb aaaa " plus 13 pixels, so in English the '?' wraps alone; in French
		// (language 1) it stays with the word before it.
		TextPanel panel = new TextPanel(TextMetrics.textWidth("bb aaaa ") + 13, 1);
		panel.setText("bb aaaa ?", false);
		assertEquals("?", panel.lines.lastElement());
		TextMetrics.language = 1;
		panel.setText("bb aaaa ?", false);
		TextMetrics.language = 0;
		assertEquals("aaaa ?", panel.lines.lastElement());

		panel.setText("abcdefghijklmnopqrstuvwxyz", false);
		assertTrue(panel.lineCount > 1);
		for (int i = 0; i < panel.lineCount; i++) {
			// Every line but the last must end in the hyphen added when the word was split.
			assertEquals(i < panel.lineCount - 1, ((String) panel.lines.elementAt(i)).endsWith("-"));
		}
		assertEquals("abcdefghijklmnopqrstuvwxyz", panelText(panel));
	}
}
