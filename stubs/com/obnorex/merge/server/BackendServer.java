// Stand-in for the rewards backend (a game's server, not rebuilt): on loopback, it takes each
// POSTed body, decrypts an encrypted "biz.data" with its private key, keeps what it received and
// answers {"code": 0}, or {"code": 1} while fail is set.
package com.obnorex.merge.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    /** Matches KeyGenerator.SERVER_PUBLIC_KEY (PKCS#8, Base64). */
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC8xHb9UwhlNKsCh5mwa0/mZlerFQizF4juSVdUM5So0jqxOjZsK6IzaPMmszdAuXt9YP7U2wg6/mHBUCyzjr0XRdyEugYd7CUxgnUTYlJmsYHwoHOiTf9djcQtPtZyXtKjheqGwCYbxSpKIoh9K8PehqBCrtJwCUS/j5UgJ4MqxDjk+e5GxXX1aRXpmXdr+7+9J1d10IzD2cd+eZhm3/EAd4Lnd2XqBMuL3J0bg/iGoNwcVYP+/caegJFotatJN6Lm1suHMzgDr7xjsszjOeb90wVWzFU6Gr46n/wXbJnw9RM+2BEaIsOQSNhrN5okM7rBcx9dDjwLZcUNzuc5w3p7AgMBAAECggEAGRH+u6ZLdyWHkM5xmvyln/P3sMEaZq65gOw8rPIszD8fjGou0C77W9iUco9axz3bKMu5DIwKi8s9MG91gGN0uaKNpxMNvOugBPNOmUR1rS3mFA87TFMPl108sMWntYjicNVYUI00gnutIitz9Sva17MJldGiIT8Z4lcvdxXIVeV/FV16PnkSHFHkGdCLC0puNoZDLwv7ezQQkZaTtWAF7sQ4/srA4yuMRRJ1v2+Unr4RQCfcjfmsjdJb10/Jyx8EwwIjTUyttnu82jRLwTjnfhXIU60m9aPEaNzAHJ5JXvC9E5IwmWdKTH46uSliBaD+Rfy7ew9xbUfeTDN56mHQAQKBgQDuAslrWz54LEaepHxhvFI0UhddCsK+TJs57obf+q6IDoJh7MTCdyf1aGtQgn0NFV18TxUcxxvWcGaefAaMiN4h4VFQuHf2s5yclxCn3lQG3SaIteU/UHEtLAyBGWjezHh8FlYrKRSCIBms0tC1GeblKC0RCKHLai2bhyj02UF9HQKBgQDLCOD+VU/qVUCSOEVpksueNrILrH1/MhTLg4CuqMoEvtXXepZpoJ1S03rdAzknQaecFt2tKg1kql5e4BtSqnGB5zNpaY45sLzokNW76mhxVXW1wxgvPg2BoGyg1ZdRz/Q8rbSZXYeO+VherAu+Aq6aGWuo7JKpMluWHLa1Q3T6dwKBgQDHpFbHUlXn/1uNHnOml4xsjp9CUBBiB2f9A/LmVSOoxGLhOPUiGUjPNLMvaQTzwIQWDU+sP+c9zDKHpYjowLVyvcizaMhXivlG7//sjzT0PPRhoBGXNiZ4uYYTk/i/ScuWajYFJgQp0js3F+4wunVOqpCCxTbRpVJ0Lr9QAhxIkQKBgHTnVN08c/pCQh6vBdCG9HTRm2y7Ubs2M+EGg8aNa1yWIPykGg0RrOQu3nR5UaQ32nE2fUciinmm2xWXxkOv3hFk9SZB3+F50Ru7oUVE8AQpp9ATWE6DVTWJEGL++NTjfwadIfqYbuA009wXBd/PHYefEW0/YibH1xI00ELIZ4d7AoGBALKmF8s+EkqxEhKhqvmHMx5AOBsTQxduIXwEUuDJazgs8MyH/e6nAkuBFM6r5xG1W3K1ojIS8p424ep3CYnP0Lr3bg/Ciw1B9LvFKs98PLlIGljW3SPM6UV68xvbt35TKFDxWQWCO+pMU3ch4YAJ+JiGsSmUSbPycC/eJKM1QWMa";

    /** The bodies received, with "biz" decrypted where it was encrypted. */
    public final List<JSONObject> received = new ArrayList<>();
    public volatile boolean fail;
    private final HttpServer server;

    public BackendServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JSONObject biz = body.optJSONObject("biz");
                if (biz != null && biz.has("data")) {
                    body.put("biz", decrypt(biz.getString("data")));
                }
                synchronized (received) {
                    received.add(body);
                }
            } catch (Exception e) {
                fail = true;
            }
            byte[] answer = ("{\"code\":" + (fail ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** data = Base64(RSA(aesKey)) + Base64(AES(biz)); the first part's length follows the key size. */
    public static JSONObject decrypt(String data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        int keyChars = 344; // Base64 of one 2048-bit RSA block
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(data.substring(0, keyChars)));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        byte[] biz = aes.doFinal(Base64.getDecoder().decode(data.substring(keyChars)));
        return new JSONObject(new String(biz, StandardCharsets.UTF_8));
    }
}
