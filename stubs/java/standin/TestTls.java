/*
 * Stand-in for the outside services' HTTPS hosts: the server the Idcs, ObjectStorage and tests' stand-ins run on.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS stand-ins of outside services: a server on port 443 of the loopback address that
 * src/test/resources/test-hosts (the test JVM's jdk.net.hosts.file) gives the first host name, with a self-signed
 * certificate for the host names, trusted from then on by this JVM's default SSL context.
 */
public final class TestTls {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyStore trusted;

    private TestTls() {
    }

    public static synchronized HttpsServer server(String... hosts) throws Exception {
        File file = keyStore(hosts);
        KeyStore keys = KeyStore.getInstance(file, PASSWORD);
        Files.delete(file.toPath());
        if (trusted == null) {
            trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
        }
        trusted.setCertificateEntry(hosts[0] + trusted.size(), keys.getCertificate("server"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(hosts[0]), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        return server;
    }

    /** A new PKCS12 key store file (password changeit) with a self-signed certificate for the host names. */
    public static File keyStore(String... hosts) throws Exception {
        File file = File.createTempFile("tls", ".p12");
        file.delete();
        StringBuilder san = new StringBuilder();
        for (String host : hosts) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=" + hosts[0], "-ext", san.toString(), "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }
}
