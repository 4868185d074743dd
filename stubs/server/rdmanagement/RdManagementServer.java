/*
 * Logs each path before parsing and picks the operation from the path's last segment. It always
 * answers HTTP 200: a missing element, an Env other than P, PP or S, or an unknown operation just
 * leaves the reply null. certificate reads the key store loaded by start, so start must run first;
 * later start calls keep the first server.
 */
package rdmanagement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the management server at www.rdmanagement.example, which can't be had here: HTTPS
 * on 127.0.0.1:443 for the paths that TalvadorRDS posts to. It holds the vendor certificate and a
 * UIDAI certificate for each environment (P, PP, S) in the key store that the build makes, which
 * is also the clients' trust store. Init is the licence check: it refuses every activation.
 * Replies are an AuthResponse around a Base64-encoded DeviceResponse or InitData; a request that
 * it can't read gets Ret N.
 */
public final class RdManagementServer {
    /** The paths of the requests received, oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer server;
    private static KeyStore keys;
    private static char[] password;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", keys.getKey("tls", password), password, keys.getCertificateChain("tls"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(tls, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/MgtServer/Mgt/", RdManagementServer::handle);
        server.start();
    }

    /** The certificate that the server holds under alias, Base64 DER. */
    public static String certificate(String alias) throws Exception {
        return Base64.getEncoder().encodeToString(keys.getCertificate(alias).getEncoded());
    }

    private static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String reply;
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            reply = answer(path.substring(path.lastIndexOf('/') + 1), request);
        } catch (Exception e) {
            reply = null;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] body = wrap(reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String answer(String operation, Document request) throws Exception {
        switch (operation) {
        case "DownloadVendorCertificate":
            return "<TalvadorInit><Code>110</Code><Certificate>" + certificate("vendor") + "</Certificate></TalvadorInit>";
        case "DownloadUIDAICertificate":
            return "<TalvadorInit><Code>111</Code><Certificate>" + certificate(uidai(request)) + "</Certificate></TalvadorInit>";
        case "ValidateUidaiCertificate":
            boolean current = certificate(uidai(request)).equals(text(request, "Cert"));
            return "<TalvadorResponse><Code>" + (current ? 117 : 116) + "</Code></TalvadorResponse>";
        case "RotateKey":
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((PrivateKey) keys.getKey("vendor", password));
            signature.update(text(request, "PublicKey").getBytes(StandardCharsets.UTF_8));
            return "<TalvadorResponse><Code>106</Code><SignedDevicePublicKey>"
                    + Base64.getEncoder().encodeToString(signature.sign()) + "</SignedDevicePublicKey></TalvadorResponse>";
        case "Init":
            // No activation code is valid: 100 without a serial number, 101 with one.
            String code = text(request, "Sno").isEmpty() ? "100" : "101";
            // Cmode NA: neither capture mode, so a refusal sets none.
            return "<TalvadorResponse><Code>" + code + "</Code><Cmode>NA</Cmode></TalvadorResponse>";
        default:
            return null;
        }
    }

    private static String uidai(Document request) {
        String env = text(request, "Env");
        if (!env.matches("P|PP|S"))
            throw new IllegalArgumentException("unknown environment " + env);
        return "uidai-" + env.toLowerCase();
    }

    private static String text(Document request, String tag) {
        return request.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static String wrap(String reply) throws Exception {
        String text = reply == null ? "Invalid request" : reply;
        String response = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(response.getBytes(StandardCharsets.UTF_8));
        return "<TalvadorResp><RESPONSE>" + response + "</RESPONSE><TS>" + System.currentTimeMillis() + "</TS><HMAC>"
                + Base64.getEncoder().encodeToString(digest) + "</HMAC><Ver>1.0</Ver><Ret>" + (reply == null ? "N" : "Y")
                + "</Ret></TalvadorResp>";
    }
}
