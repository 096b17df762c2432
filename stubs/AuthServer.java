// Stand-in for the enrollment and time server, which is a remote service that cannot be had here.
// JDK only. Start: java stubs/AuthServer.java PORT
//   POST /enrollment/enroll.htm: decrypts the 128-byte RSA block with the private key that matches
//     Crypto's public key (37-byte one-time key, 2-byte region, 16-byte phone model), makes a random
//     20-byte secret and a new serial, and answers the 8-byte server time followed by the secret
//     and serial XORed with the one-time key.
//   GET /enrollment/time.htm: the 8-byte server time in milliseconds.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class AuthServer {
    static final BigInteger MODULUS = new BigInteger(
            "E92259A1F2AB34FAE68124A6F301D685D063DD3B217BFD76E506F5806A73586B"
            + "5190C2D081D2A4B9E746A70B13951F0A6676F487010A722F708677F16144F3E4"
            + "6D7DACD66EC203EC0E660AC20BBE125637BF28703775781F3E56DFFCC5C63F80"
            + "6AF001BAF007C55BFF5433988F45DA909EA53BB5A27D1E3F443713FA6ECFAB55", 16);
    static final BigInteger PRIVATE_EXPONENT = new BigInteger(
            "dd3ee7174507eb908c7e54bd47732015ffed35ffaec84f83acd84cd620aff462"
            + "6c96d7fb2ea92c00ed1664e2a323eac060fb5516660b76cfc497286edfa3a35b"
            + "fe3a22c57c3b9187b081a85a0414c2649c57496eb72c60e20bf0b2b49738832b"
            + "7d173324d0f86cdf135b7c6e8a8c23fc48cd0c49bdacf9a6147ab565d0e215a1", 16);
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/enrollment/enroll.htm", AuthServer::enroll);
        server.createContext("/enrollment/time.htm", ex -> reply(ex, 200, time()));
        server.start();
        System.out.println("AuthServer listening on localhost:" + args[0]);
    }

    static byte[] time() {
        return ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
    }

    static void enroll(HttpExchange ex) throws java.io.IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod()) || body.length != 128) {
            reply(ex, 400, new byte[0]);
            return;
        }
        // Raw RSA: the plain block is the 55-byte request, right-aligned
        byte[] plain = new BigInteger(1, body).modPow(PRIVATE_EXPONENT, MODULUS).toByteArray();
        byte[] request = new byte[55];
        int n = Math.min(plain.length, 55);
        System.arraycopy(plain, plain.length - n, request, 55 - n, n);

        String region = new String(request, 37, 2, "ISO-8859-1");
        String prefix = region.matches("[EUS]{2}") ? region : "US";
        StringBuilder serial = new StringBuilder(prefix);
        for (int i = 0; i < 12; i++) {
            serial.append(i % 4 == 0 ? "-" : "").append(RANDOM.nextInt(10));
        }
        byte[] answer = new byte[45];
        System.arraycopy(time(), 0, answer, 0, 8);
        byte[] secret = new byte[20];
        RANDOM.nextBytes(secret);
        System.arraycopy(secret, 0, answer, 8, 20);
        System.arraycopy(serial.toString().getBytes("US-ASCII"), 0, answer, 28, 17);
        for (int i = 0; i < 37; i++) {
            answer[8 + i] ^= request[i];
        }
        System.out.println("enrolled " + serial + " (region " + region + ", model "
                + new String(request, 39, 16, "ISO-8859-1").trim() + ")");
        reply(ex, 200, answer);
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, byte[] data) throws java.io.IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
