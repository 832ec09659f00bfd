/*
 * Stand-in TLS material for local test servers (not app code): makes one self-signed key pair for
 * 127.0.0.1 / localhost with the JDK's keytool, gives servers an SSLContext with it, and makes this
 * JVM trust that certificate (besides the JDK's normal trust store) by installing a default
 * SSLContext. The app itself keeps its release behaviour: its connections simply use the JVM
 * default trust, which the test or launcher sets here.
 */
package ir.jalderex.cornellnotes.stubs.community;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LocalTls {
    private static final char[] PASSWORD = "local-stand-in".toCharArray();
    private static SSLContext server;
    private static X509Certificate certificate;

    private LocalTls() { }

    /** The server side context, made on first use; also makes the JVM trust its certificate. */
    public static synchronized SSLContext serverContext() throws Exception {
        if (server != null) return server;
        File dir = new File(System.getProperty("java.io.tmpdir"), "jazve-local-tls-" + ProcessHandle.current().pid());
        dir.mkdirs();
        File store = new File(dir, "local.p12");
        if (!store.isFile()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "local", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0 || !store.isFile())
                throw new IllegalStateException("keytool could not make the local certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        certificate = (X509Certificate) keys.getCertificate("local");
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = context;
        trustLocal();
        return context;
    }

    /** Installs a JVM default SSLContext that trusts the local certificate and the usual roots. */
    private static void trustLocal() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager platform = null;
        for (TrustManager manager : factory.getTrustManagers())
            if (manager instanceof X509TrustManager) platform = (X509TrustManager) manager;
        X509TrustManager fallback = platform;
        X509TrustManager combined = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                fallback.checkClientTrusted(chain, type);
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain != null && chain.length > 0 && chain[0].equals(certificate)) {
                    chain[0].checkValidity();
                    return;
                }
                fallback.checkServerTrusted(chain, type);
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return fallback.getAcceptedIssuers(); }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[] { combined }, null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }
}
