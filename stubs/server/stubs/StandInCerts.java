// Certificates for the stand-in server (StandInServer): at run time keytool makes a certificate
// authority and one server key in a temporary directory (no key is kept in the repository), and
// signs a certificate per host asked for in a CONNECT tunnel. trustInThisRun() makes this JVM
// trust that authority besides the trust stores the app gives (a trust-manager algorithm that
// adds it, set as the default algorithm), so the app's HTTPS code stays as it is.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

final class StandInCerts {

    private static final String ALGORITHM = "StandInX509";
    private static X509Certificate trustedCa;

    private final File dir;
    private final char[] pass;
    private final X509Certificate ca;
    private final PrivateKey serverKey;
    private final Map<String, SSLContext> contexts = new HashMap<>();

    StandInCerts() throws Exception {
        dir = Files.createTempDirectory("stand-in-certs").toFile();
        dir.deleteOnExit();
        for (String f : new String[]{"keys.p12", "server.csr"}) new File(dir, f).deleteOnExit();
        pass = Long.toHexString(new java.security.SecureRandom().nextLong()).toCharArray();
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Stand-in CA", "-ext", "bc:c");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stand-in");
        keytool("-certreq", "-alias", "server", "-file", new File(dir, "server.csr").getPath());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "keys.p12"))) {
            ks.load(in, pass);
        }
        ca = (X509Certificate) ks.getCertificate("ca");
        serverKey = (PrivateKey) ks.getKey("server", pass);
    }

    private void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) cmd.add(a);
        cmd.add("-keystore");
        cmd.add(new File(dir, "keys.p12").getPath());
        cmd.add("-storetype");
        cmd.add("PKCS12");
        cmd.add("-storepass");
        cmd.add(new String(pass));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + new String(out));
    }

    /** Ends a CONNECT tunnel to host with a certificate for that host. */
    SSLSocket wrap(Socket plain, String host) throws Exception {
        SSLContext ctx = contextFor(host);
        SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, plain.getPort(), false);
        tls.setUseClientMode(false);
        return tls;
    }

    private synchronized SSLContext contextFor(String host) throws Exception {
        SSLContext ctx = contexts.get(host);
        if (ctx != null) return ctx;
        File pem = new File(dir, "host-" + contexts.size() + ".pem");
        pem.deleteOnExit();
        boolean ip = host.matches("[0-9.]+") || host.contains(":");
        keytool("-gencert", "-alias", "ca", "-infile", new File(dir, "server.csr").getPath(), "-outfile",
                pem.getPath(), "-rfc", "-validity", "30", "-ext", "san=" + (ip ? "ip:" : "dns:") + host);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(pem.toPath())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", serverKey, pass, new Certificate[]{cert, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        contexts.put(host, ctx);
        return ctx;
    }

    /**
     * Adds the stand-in authority to every trust store this JVM builds from now on: the default
     * trust-manager algorithm becomes one that trusts the given store (or the JVM's, for none)
     * plus the stand-in authority.
     */
    void trustInThisRun() {
        synchronized (StandInCerts.class) {
            trustedCa = ca;
            // A stand-in started again (another class loader) replaces the earlier one's provider.
            Security.removeProvider("StandIn");
            Security.insertProviderAt(new TrustProvider(), 1);
            Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(ALGORITHM);
            tmf.init((KeyStore) null);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class TrustProvider extends Provider {
        TrustProvider() {
            super("StandIn", "1", "stand-in trust");
            putService(new Provider.Service(this, "TrustManagerFactory", ALGORITHM, Factory.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new Factory();
                }
            });
        }
    }

    public static final class Factory extends TrustManagerFactorySpi {
        private TrustManager[] managers;

        @Override
        protected void engineInit(KeyStore ks) throws java.security.KeyStoreException {
            try {
                KeyStore merged = KeyStore.getInstance("PKCS12");
                merged.load(null, null);
                int i = 0;
                if (ks != null) {
                    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                        String alias = e.nextElement();
                        if (ks.isCertificateEntry(alias)) merged.setCertificateEntry("t" + i++, ks.getCertificate(alias));
                    }
                } else {
                    TrustManagerFactory jvm = TrustManagerFactory.getInstance("PKIX");
                    jvm.init((KeyStore) null);
                    for (TrustManager tm : jvm.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                                merged.setCertificateEntry("t" + i++, c);
                            }
                        }
                    }
                }
                merged.setCertificateEntry("stand-in-ca", trustedCa);
                TrustManagerFactory pkix = TrustManagerFactory.getInstance("PKIX");
                pkix.init(merged);
                managers = pkix.getTrustManagers();
            } catch (java.security.KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new java.security.KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) {
            // Any parameter object is refused here with UnsupportedOperationException. The JDK's
            // PKIX trust-manager factory accepts CertPathTrustManagerParameters, and throws
            // InvalidAlgorithmParameterException only for other kinds.
            throw new UnsupportedOperationException("stand-in trust takes a key store");
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            // Before engineInit has run this returns null. The JDK's own trust-manager factory
            // throws IllegalStateException when it is asked for managers before it is initialised.
            return managers;
        }
    }
}
