import java.math.BigInteger;
import java.util.Random;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Encrypts the enrollment request with the server's public key and decodes its reply.
 */
public final class Crypto {
	/** 12 once the encrypted request body is ready. */
	static int initStep = 0;

	/** The enrollment server's RSA public key (1024-bit modulus). */
	private static final BigInteger modulus = new BigInteger(
			"E92259A1F2AB34FAE68124A6F301D685D063DD3B217BFD76E506F5806A73586B"
			+ "5190C2D081D2A4B9E746A70B13951F0A6676F487010A722F708677F16144F3E4"
			+ "6D7DACD66EC203EC0E660AC20BBE125637BF28703775781F3E56DFFCC5C63F80"
			+ "6AF001BAF007C55BFF5433988F45DA909EA53BB5A27D1E3F443713FA6ECFAB55", 16);
	private static final BigInteger exponent = BigInteger.valueOf(65537);

	private static byte[] block;
	private static Random random = new Random();

	/** Encrypts the request body with raw RSA into one 128-byte block. */
	static void begin(byte[] body) {
		// Cleared first, so a call whose encryption throws leaves getState at 0 rather than 12
		// from an earlier call.
		initStep = 0;
		RSAEngine rsa = new RSAEngine();
		rsa.init(true, new RSAKeyParameters(false, modulus, exponent));
		// Raw RSA without padding; body must be shorter than the 128-byte modulus, or BouncyCastle
		// rejects it.
		byte[] out = rsa.processBlock(body, 0, body.length);
		block = new byte[128];
		// Right-aligns the output with leading zeros, which keeps its value as a big-endian
		// number.
		System.arraycopy(out, 0, block, 128 - out.length, out.length);
		initStep = 12;
	}

	static int getState() {
		return initStep;
	}

	static byte[] result() {
		return block;
	}

	/** Returns n random bytes. */
	static byte[] generateKey(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) random.nextInt(256);
		}
		return b;
	}

	/** XORs the first key.length bytes of data with key, in place. */
	static void decrypt(byte[] data, byte[] key) {
		// data must be at least key.length bytes long; bytes past that are left as they are.
		for (int i = 0; i < key.length; i++) {
			data[i] ^= key[i];
		}
	}
}
