/*
 * Wraps a Bouncy Castle HMac over a caller-chosen digest: call init with the key, then update with
 * whole arrays, then doFinal, which returns a new array sized to the MAC.
 */
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Keyed hash (HMAC) over the given digest.
 */
public final class MacEngine {
	private HMac mac;

	public MacEngine(Digest digest) {
		mac = new HMac(digest);
	}

	public final void init(byte[] key) {
		mac.init(new KeyParameter(key));
	}

	public final void update(byte[] data) {
		mac.update(data, 0, data.length);
	}

	public final byte[] doFinal() {
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}
}
