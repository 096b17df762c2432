import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The time-based code rule against the published HMAC-SHA1 test vectors. */
public class OtpGeneratorTest {
	static final byte[] KEY = "12345678901234567890".getBytes();

	@Test
	public void eightDigitCodesMatchTheTestVectors() throws Exception {
		// 59 / 30 is window 1; 1111111109 / 30 is window 37037036.
		assertEquals(94287082, OtpGenerator.generateOtp(KEY, 59 / 30, 8));
		assertEquals(7081804, OtpGenerator.generateOtp(KEY, 1111111109L / 30, 8));
		// The code screen pads to eight digits.
		TextMetrics.secretBytes = KEY;
		Method codeFor = TextMetrics.class.getDeclaredMethod("codeFor", long.class);
		codeFor.setAccessible(true);
		// 7081804 has seven digits, so the screen shows a leading zero.
		assertEquals("07081804", codeFor.invoke(null, 1111111109L / 30));
	}

	@Test
	public void sixAndSevenDigitModuli() {
		// 94287082 mod 10^6 is 287082 and mod 10^7 is 4287082.
		assertEquals(287082, OtpGenerator.generateOtp(KEY, 59 / 30, 6));
		assertEquals(4287082, OtpGenerator.generateOtp(KEY, 59 / 30, 7));
	}
}
