/*
 * Derives a one-time numeric code from a secret key and a counter. The counter is fed as eight
 * big-endian bytes through a MacEngine built on SHA-1, then four bytes of the digest are reduced
 * to the requested number of digits.
 */
import org.bouncycastle.crypto.digests.SHA1Digest;

public final class OtpGenerator {
	private static final int[] digitModuli = { 1000000, 10000000, 100000000 };
	
	private static int dynamicTruncate(byte[] hmac) {
	    // The low four bits of the last byte pick where to read, so a last byte of 0x5A reads
	    // bytes 10 to 13. Masking with 0x7F keeps the result non-negative for the modulo.
	    final int offset = hmac[hmac.length - 1] & 0xF;
	
	    return ((hmac[offset] & 0x7F) << 24) | ((hmac[offset + 1]&0xFF) << 16)
			    		| ((hmac[offset + 2]&0xFF) << 8) | (hmac[offset + 3]&0xFF);
	}
	
	public static int generateOtp(byte[] key, long counter, int digits) {
        // Compute the keyed hash of the counter
    	MacEngine h = new MacEngine(new SHA1Digest());
        
        h.init(key);
        
        byte[] msgBytes = new byte[8];
        
        // Update the Byte Array from Counter Value
        msgBytes[0] = (byte) ((counter >>> 56) & 0xff);
        msgBytes[1] = (byte) ((counter >>> 48) & 0xff);
        msgBytes[2] = (byte) ((counter >>> 40) & 0xff);
        msgBytes[3] = (byte) ((counter >>> 32) & 0xff);
        msgBytes[4] = (byte) ((counter >>> 24) & 0xff);
        msgBytes[5] = (byte) ((counter >>> 16) & 0xff);
        msgBytes[6] = (byte) ((counter >>> 8) & 0xff);
        msgBytes[7] = (byte) ((counter) & 0xff);
        h.update(msgBytes);
        
        byte[] hash = h.doFinal();
        int code = dynamicTruncate(hash);
        // digits must be 6, 7 or 8. Leading zeros are lost, so 012345 comes back as 12345.
        return code % digitModuli[digits - 6];
	}

}
