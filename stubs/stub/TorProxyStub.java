package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for Orbot's HTTP proxy on 127.0.0.1:8118 (Orbot is another app on a device, and no Tor
 * network is reached here). It takes the CONNECT the browser's Tor check sends and answers the
 * HTTPS request inside the tunnel with 200 and no body, as the page behind a working Tor would.
 * Its certificate for the named host is made with the JDK's keytool, and this JVM is told to
 * trust it (javax.net.ssl.trustStore). Listens on loopback only; stop() closes it.
 */
public class TorProxyStub {

    private static final String PASSWORD = "torstub";

    private final ServerSocket server;
    private final SSLContext tls;

    public TorProxyStub(String host) throws Exception {
        File store = File.createTempFile("torstub", ".p12");
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
            "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "tor", "-keyalg", "RSA",
            "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server = new ServerSocket(8118, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "tor-proxy-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                if (!readHead(client.getInputStream()).startsWith("CONNECT ")) {
                    out.write(ascii("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"));
                    continue;
                }
                out.write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
                out.flush();
                try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false)) {
                    tunnel.setUseClientMode(false);
                    readHead(tunnel.getInputStream());
                    tunnel.getOutputStream().write(ascii("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                    tunnel.getOutputStream().flush();
                }
            } catch (IOException e) {
                // A dropped connection ends only that exchange; closing the server ends the loop.
            }
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Reads a request's line and headers, up to the blank line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && !head.append((char) c).toString().endsWith("\r\n\r\n")) {
        }
        return head.toString();
    }
}
