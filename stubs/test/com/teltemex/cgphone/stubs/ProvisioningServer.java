/*
 * Stands in for the provisioning server the app enrolls against (outside the app, not to be had):
 * HTTPS with TLS 1.2 only on localhost, a chosen port, a leaf certificate for localhost issued by
 * its own CA, and the five calls of ProvisioningClient: GET /api/v1/provisioning?clientFingerprint=
 * (finds the code by its client fingerprint, answers the server fingerprint of its certificate and
 * that code), GET /api/v1/provisioning/<sha256 hex of the code> (the account as JSON, with the
 * enrollment bundle Base64-encoded in "zrtp"), GET and POST .../certificate (its CA certificate;
 * signs the posted PKCS#10 request with its CA), PUT (marks the code used). Each code may start
 * MAX_ATTEMPTS runs (then 410), a used code answers 304, and a client sending MAX_WRONG_CODES
 * unknown codes is locked out (423). The enrollment bundle is the PEM text of its CA certificate,
 * the anchor that vouches for the peers' SAS signatures. A second instance made with
 * new ProvisioningServer(real) relays to the same records under its own certificate, as an
 * intercepting proxy would: the fingerprints it reports are the real server's. The host makes the
 * JVM trust caCertificate() and types address() into the app.
 */
package com.teltemex.cgphone.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ProvisioningServer {
    public static final int MAX_ATTEMPTS = 3;
    public static final int MAX_WRONG_CODES = 5;
    private static final String BASE = "/api/v1/provisioning";

    /** Records shared with a relaying instance. */
    private static final class Records {
        final Map<String, String> codeByActivation = new HashMap<>();
        final Map<String, Map<String, String>> accounts = new HashMap<>();
        final Map<String, Integer> attempts = new HashMap<>();
        final Map<String, Integer> wrongCodes = new HashMap<>();
        final Map<String, Boolean> used = new HashMap<>();
        KeyPair caKeys;
        X509Certificate caCert;
        X509Certificate fingerprintCert;
        long serial = 1;
    }

    private final Records records;
    private final HttpsServer server;

    public ProvisioningServer() throws Exception {
        this(null);
    }

    /** With a real server given, relays to its records under a certificate of its own. */
    public ProvisioningServer(final ProvisioningServer real) throws Exception {
        if (real != null) {
            records = real.records;
        } else {
            records = new Records();
            records.caKeys = newKeys();
            final X500Name ca = new X500Name("CN=Provisioning CA");
            records.caCert = sign(new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(),
                    new Date(System.currentTimeMillis() + 86400000L), ca, records.caKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)));
        }
        final KeyPair tlsKeys = newKeys();
        final X509Certificate tlsCert = sign(issue(new X500Name("CN=localhost"), tlsKeys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1")})));
        if (real == null) {
            // The client pins the last certificate of the chain; only the leaf is presented.
            records.fingerprintCert = tlsCert;
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new X509Certificate[] {tlsCert});
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        final SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(final HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
            }
        });
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** What the user types as the server. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public X509Certificate caCertificate() {
        return records.caCert;
    }

    public void stop() {
        server.stop(0);
    }

    /** The account handed out for the code. */
    public void addAccount(final String code, final String user, final String domain,
            final String password, final String extension, final String fullName) {
        final Map<String, String> account = new LinkedHashMap<>();
        account.put("domain", domain);
        account.put("fullName", fullName);
        account.put("userName", user);
        account.put("password", password);
        account.put("extension", extension);
        account.put("zrtp", Base64.getEncoder().encodeToString(
                pem(records.caCert).getBytes(StandardCharsets.US_ASCII)));
        synchronized (records) {
            records.codeByActivation.put(hex(sha256(code.getBytes(StandardCharsets.US_ASCII))), code);
            records.accounts.put(code, account);
        }
    }

    /** Whether the code's provisioning was confirmed. */
    public boolean isUsed(final String code) {
        synchronized (records) {
            return records.used.containsKey(code);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            synchronized (records) {
                final String path = exchange.getRequestURI().getPath();
                final String method = exchange.getRequestMethod();
                final String[] parts = path.substring(BASE.length()).split("/");
                final String code = parts.length > 1 ? records.codeByActivation.get(parts[1]) : null;
                if (parts.length <= 1 && "GET".equals(method)) {
                    final StringBuilder answer = new StringBuilder();
                    status = authenticate(exchange, answer);
                    body = answer.toString();
                } else if (parts.length <= 1) {
                    status = 405;
                } else if (code == null || parts.length > 3
                        || (parts.length == 3 && !"certificate".equals(parts[2]))) {
                    status = 404;
                } else if (parts.length == 2 && "GET".equals(method)) {
                    body = new Gson().toJson(records.accounts.get(code));
                    status = 200;
                } else if (parts.length == 2 && "PUT".equals(method)) {
                    records.used.put(code, Boolean.TRUE);
                    status = 200;
                } else if (parts.length == 3 && "GET".equals(method)) {
                    body = pem(records.caCert);
                    status = 200;
                } else if (parts.length == 3 && "POST".equals(method)) {
                    body = signRequest(readForm(exchange.getRequestBody()));
                    status = body == null ? 400 : 200;
                } else {
                    status = 405;
                }
            }
        } catch (Exception e) {
            status = 400;
            body = null;
        }
        // Every answer but 304 has a body: on an empty one the JDK's HttpsURLConnection, unlike
        // Android's, lets go of the connection and with it the certificates the client reads next.
        final byte[] bytes = (body == null || body.isEmpty() ? status + "\n" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 304) {
                out.write(bytes);
            }
        }
    }

    /** Step 1: finds the code by the client fingerprint and counts the attempt. */
    private int authenticate(final HttpExchange exchange, final StringBuilder answer) throws Exception {
        final String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        final String code = findCode(exchange.getRequestURI().getRawQuery());
        final int wrong = records.wrongCodes.getOrDefault(client, 0);
        if (wrong >= MAX_WRONG_CODES) {
            return 423;
        } else if (code == null) {
            records.wrongCodes.put(client, wrong + 1);
            return 403;
        } else if (records.used.containsKey(code)) {
            return 304;
        } else if (records.attempts.getOrDefault(code, 0) >= MAX_ATTEMPTS) {
            return 410;
        }
        records.attempts.merge(code, 1, Integer::sum);
        final Map<String, String> fingerprint = new HashMap<>();
        fingerprint.put("serverFingerprint", serverFingerprint(code));
        answer.append(new Gson().toJson(fingerprint));
        return 200;
    }

    private String findCode(final String query) throws Exception {
        if (query == null || !query.startsWith("clientFingerprint=")) {
            return null;
        }
        final String sent = URLDecoder.decode(query.substring("clientFingerprint=".length()), "UTF-8");
        for (final String code : records.accounts.keySet()) {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sha256(code.getBytes(StandardCharsets.US_ASCII)), "HmacSHA256"));
            final byte[] expected = mac.doFinal("Client Fingerprint".getBytes(StandardCharsets.US_ASCII));
            if (Base64.getEncoder().encodeToString(expected).equals(sent)) {
                return code;
            }
        }
        return null;
    }

    /** Base64(SHA-256(Base64(SHA-256(DER of the presented leaf)) + code)). */
    private String serverFingerprint(final String code) throws Exception {
        final String certHash = Base64.getEncoder().encodeToString(sha256(records.fingerprintCert.getEncoded()));
        return Base64.getEncoder().encodeToString(sha256((certHash + code).getBytes(StandardCharsets.US_ASCII)));
    }

    private static String readForm(final InputStream in) throws IOException {
        final String form = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        for (final String field : form.split("&")) {
            if (field.startsWith("csr=")) {
                return URLDecoder.decode(field.substring(4), "UTF-8");
            }
        }
        return "";
    }

    /** The PEM certificate for a valid PEM request, else null. */
    private String signRequest(final String csrPem) throws Exception {
        final Object parsed = new PEMParser(new StringReader(csrPem)).readObject();
        if (!(parsed instanceof org.bouncycastle.pkcs.PKCS10CertificationRequest)) {
            return null;
        }
        final JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                (org.bouncycastle.pkcs.PKCS10CertificationRequest) parsed);
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
            return null;
        }
        return pem(sign(issue(csr.getSubject(), csr.getPublicKey())));
    }

    private JcaX509v3CertificateBuilder issue(final X500Name subject, final PublicKey key) {
        return new JcaX509v3CertificateBuilder(records.caCert, BigInteger.valueOf(++records.serial),
                new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L),
                subject, key);
    }

    private X509Certificate sign(final X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(records.caKeys.getPrivate())));
    }

    private static KeyPair newKeys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(final Object object) {
        final StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static byte[] sha256(final byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
