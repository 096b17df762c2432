import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Gives the hash that the one-time code is keyed with.
 */
public final class SecretKeyProvider {
	public static Digest get() {
		return new SHA1Digest();
	}
}
