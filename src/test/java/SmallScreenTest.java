import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On a screen that shows four rows, the main menu scrolls and a tapped row is the one shown there. */
public class SmallScreenTest {
	@Test
	public void tapOnScrolledMenuSelectsTheRowShown() throws Exception {
		// Read at the next start and kept for any later start in the same JVM.
		Phone.device = new String[] { "--resizableDevice", "176", "170" };
		Phone.start(Phone.freePort(), Phone.records(0, 0));
		TextMetrics screen = SecureLogin.loginScreen;
		Phone.press(Phone.LEFT, 5);
		assertEquals(4, screen.visibleRows);
		Phone.cursorTo(5);
		// Cursor 5 with four visible rows gives 5 - 4 + 1 = 2.
		assertEquals(2, screen.scrollTop);

		// The first visible row is row 2, which opens screen 10.
		int rowY = screen.messageY + screen.headerHeight + 12 + 2;
		screen.pointerPressed(TextMetrics.centerX, rowY);
		screen.pointerReleased(TextMetrics.centerX, rowY);
		Phone.waitFor(() -> BaseCanvas.currentScreen != 5);
		assertEquals(10, BaseCanvas.currentScreen);
	}
}
