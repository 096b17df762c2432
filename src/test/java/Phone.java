import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's headless host on the system class loader, as
 * Headless.main does, and presses keys with the default device's codes.
 */
class Phone {
	/**
	 * Key codes of the default MicroEmulator device: soft keys, select and arrows; 35 is '#'.
	 */
	static final int LEFT = -6, RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, POUND = 35;
	/** The published test key "12345678901234567890" as the hex string that saveRecord stores. */
	static final String SECRET_HEX = "3132333435363738393031323334353637383930";

	/** The four records of a stored token: serial, hex secret, time offset, language. */
	static byte[][] records(long offset, int language) {
		return new byte[][] { "US-1234-5678-9012".getBytes(), SECRET_HEX.getBytes(),
				BaseCanvas.longToBytes(offset), new byte[] { (byte) language } };
	}

	/** Host arguments added at the next start, such as a smaller screen. */
	static String[] device = {};

	/** Starts the MIDlet with the server addresses at port and these records already stored. */
	static void start(int port, byte[]... records) throws Exception {
		// The JAD must contain "localhost:8765"; the copy points the MIDlet at this test's server
		// port.
		String jad = new String(Files.readAllBytes(Paths.get("SecureLogin.jad")), "UTF-8");
		File file = File.createTempFile("SecureLogin", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.replace("localhost:8765", "localhost:" + port).getBytes("UTF-8"));

		// Headless keeps its host in a private field; reading it starts the MIDlet without
		// Headless.main.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common host = (Common) field.get(new Headless());
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(device));
		// The system class loader lets the tests read the MIDlet's static fields directly.
		args.addAll(Arrays.asList("--rms", "memory", "--usesystemclassloader", "--propertiesjad", file.getPath(), "SecureLogin"));
		host.initParams(args,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// Stored before the MIDlet starts, so it finds them at startup with ids 1 to 4 in order.
		if (records.length > 0) {
			RecordStore rs = RecordStore.openRecordStore("TokenRecord", true);
			for (int i = 0; i < records.length; i++) {
				rs.addRecord(records[i], 0, records[i].length);
			}
			rs.closeRecordStore();
		}
		host.initMIDlet(true);
		// Screens 0 and 1 belong to startup.
		waitFor(() -> BaseCanvas.currentScreen > 1);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for at most 15 seconds, then the assert fails.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Presses and releases a key, then waits until the condition holds. */
	static void press(int keyCode, BooleanSupplier condition) throws InterruptedException {
		SecureLogin.loginScreen.keyPressed(keyCode);
		// The pause lets the frame loop see the key as held.
		Thread.sleep(50);
		SecureLogin.loginScreen.keyReleased(keyCode);
		waitFor(condition);
	}

	static void press(int keyCode, int screen) throws InterruptedException {
		press(keyCode, () -> BaseCanvas.currentScreen == screen);
	}

	/** From the code screen or the main menu, selects a row of the main menu. */
	static void menu(int row, int screen) throws InterruptedException {
		if (BaseCanvas.currentScreen == 6) {
			press(LEFT, 5);
		}
		cursorTo(row);
		press(SELECT, screen);
	}

	/** Moves the cursor of a menu one row a press. */
	static void cursorTo(int row) throws InterruptedException {
		while (TextMetrics.cursor != row) {
			// One row per press, each waited for, so no press is lost.
			int next = TextMetrics.cursor + (TextMetrics.cursor < row ? 1 : -1);
			press(next > TextMetrics.cursor ? DOWN : UP, () -> TextMetrics.cursor == next);
		}
	}

	/** The code screen shows the 8-digit code of this secret for the current 30-second window. */
	static void assertCode(byte[] secret) throws InterruptedException {
		long window;
		String code;
		// Re-read until the window stays the same, so code and window come from the same frame.
		do {
			window = TextMetrics.lastWindow;
			Thread.sleep(20);
			code = TextMetrics.code;
		} while (window != TextMetrics.lastWindow);
		// A delta of 1 allows for a 30-second boundary passing during the check.
		assertEquals((System.currentTimeMillis() + TextMetrics.timeOffset) / 30000L, window, 1);
		assertEquals(8, code.length());
		assertEquals(OtpGenerator.generateOtp(secret, window, 8), Integer.parseInt(code));
	}

	static byte[] record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("TokenRecord", false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The number of threads running the run method of this class (the frame loop or a request). */
	static int running(String className) {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				// Each matching frame counts, so one thread with two such run frames counts twice.
				if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals("run")) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Another process may take the port between close and use.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Starts the server stand-in on this port until the JVM ends; returns the process. */
	static Process server(int port) throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AuthServer.java", "" + port).redirectErrorStream(true).start();
		// The hook ends the server process with the JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		InputStream in = p.getInputStream();
		// Reads up to the first newline, the "listening" line, so the server is ready; an error
		// output or exit ends the wait too.
		for (int c = 0; c != '\n' && c >= 0; c = in.read()) {
		}
		return p;
	}
}
