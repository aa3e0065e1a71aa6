/*
 * Plays a SIP stack in-process. Each engine request checks and changes the shadow's state under
 * its own monitor, then schedules the resulting callbacks on one daemon worker, so the engine
 * hears them in order and off the calling thread. Calls live in a map from a process-wide id to
 * LoopCall until disconnect removes them. A connected call moves through CONNECTING and CONFIRMED,
 * then gets three ZRTP events 20 ms apart. Unlike a real stack, nothing goes over a network:
 * registration, TLS and ZRTP results are worked out from the configuration and from files on disk.
 */
package com.dorsarex.voipengine;

import android.database.sqlite.SQLiteDatabase;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.chat.MessageInfo;
import com.dorsarex.voipengine.event.CallMediaStateEvent;
import com.dorsarex.voipengine.event.ZrtpProtocolEvent;
import com.dorsarex.voipengine.event.ZrtpSecurityEvent;
import com.dorsarex.voipengine.provisioning.CSR;
import com.teltemex.cgphone.calllog.CallLogProvider.CallType;
import com.teltemex.cgphone.calllog.CallLogProvider.Column;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the native half of {@link PjsipAccess}: the SIP/TLS/ZRTP/media stack the engine
 * reaches through JNI (library "pjsipaccess"), which is not in this tree. A Robolectric shadow that
 * supplies the 28 native instance methods and calls back into the real PjsipAccess as the native
 * side does. There is no network: the registrar, the callee of every call, the caller of every
 * incoming call and the other side of every chat are played in-process by {@link LoopbackPeer}.
 * Callbacks the native stack raises from its own threads come from one worker thread here. Kept
 * out of Robolectric's instrumentation, as native code is, so it runs on the real clock.
 */
@DoNotInstrument
@Implements(value = PjsipAccess.class, isInAndroidSdk = false)
public class ShadowPjsipAccess {
    private static final String TAG = "PjsipLoopback";

    /** The stack last started; LoopbackPeer plays the far end of it. */
    static volatile ShadowPjsipAccess current;

    /** Call ids are unique in the process, because the engine keeps its calls in a static registry. */
    private static final AtomicInteger nextCallId = new AtomicInteger(1);

    private static final long RINGING_DELAY = 20;
    private static final long ZRTP_STEP_DELAY = 20;
    private static final long DELIVERY_DELAY = 50;
    private static final int BUSY_HERE = 486;
    private static final int DECLINE = 603;
    private static final int REQUEST_TERMINATED = 487;

    /** ZRTP's base-32 alphabet for a 4-character SAS. */
    private static final String SAS_B32 = "ybndrfg8ejkmcpqxot1uwisza345h769";

    private static final Pattern BARE_URI = Pattern.compile("sips?:[^\\s<>;\"]+");

    private static final String CREATE_CALLS_LOG = "CREATE TABLE IF NOT EXISTS calls_log ( "
            + Column.ID.columnName + " TEXT PRIMARY KEY NOT NULL, "
            + Column.PEER_NAME.columnName + " TEXT, "
            + Column.PEER_URI.columnName + " TEXT NOT NULL, "
            + Column.LOCAL_URI.columnName + " TEXT NOT NULL, "
            + Column.TYPE.columnName + " INTEGER NOT NULL, "
            + Column.STATUS.columnName + " INTEGER NOT NULL, "
            + Column.HIGHLIGHTED.columnName + " BOOL NOT NULL, "
            + Column.STARTED.columnName + " TIMESTAMP NOT NULL, "
            + Column.ENDED.columnName + " TIMESTAMP NOT NULL);";

    private static final String INSERT_CALLS_LOG = "INSERT INTO calls_log ("
            + Column.ID.columnName + ", " + Column.PEER_NAME.columnName + ", "
            + Column.PEER_URI.columnName + ", " + Column.LOCAL_URI.columnName + ", "
            + Column.TYPE.columnName + ", " + Column.STATUS.columnName + ", "
            + Column.HIGHLIGHTED.columnName + ", " + Column.STARTED.columnName + ", "
            + Column.ENDED.columnName
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, datetime(?, 'unixepoch'), datetime(?, 'unixepoch'));";

    @RealObject
    private PjsipAccess access;

    private ScheduledExecutorService worker;
    private PjsipConfig config;
    private boolean started;
    private boolean sasBase256;
    private String[] codecs;
    private int outputDevice = -1;
    private int inputDevice = -1;

    private Account account;
    private AccountConfig accountConfig;
    private boolean registered;
    private int nextAccountId = 0;

    private final Map<Integer, LoopCall> calls = new HashMap<>();
    private final Map<Integer, StringBuilder> dtmf = new HashMap<>();
    private int audioUsers;

    private final Map<Integer, String> buddies = new HashMap<>();
    private int nextBuddyId = 0;

    /** One call as the stack sees it. */
    @DoNotInstrument
    private static final class LoopCall {
        final int id;
        final boolean incoming;
        final String localUri;
        final String remoteUri;
        final String remoteInfo;
        final long createdAt = System.currentTimeMillis();
        Call.State state = Call.State.UNKNOWN;
        int status;
        long confirmedAt;
        long endedAt;
        boolean ending;
        boolean media;
        boolean held;
        boolean muted;
        ZrtpProtocolEvent zrtp = ZrtpProtocolEvent.UNKNOWN;
        String sas1;
        String sas2;
        boolean sasBase256;
        long secureSince;
        boolean verified;

        LoopCall(int id, boolean incoming, String localUri, String remoteUri, String remoteInfo) {
            this.id = id;
            this.incoming = incoming;
            this.localUri = localUri;
            this.remoteUri = remoteUri;
            this.remoteInfo = remoteInfo;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Engine start / stop, settings

    @Implementation
    protected int start(EngineConfig engineConfig) {
        synchronized (this) {
            if (started) {
                return -1;
            }
            config = (PjsipConfig) engineConfig;
            sasBase256 = config.zrtpUseBase256;
            codecs = config.getCodecs();
            try {
                createFile(config.zrtpZIdFile, 12, false);
                createFile(config.zrtpRNGSeedFile, 64, true);
            } catch (IOException e) {
                Log2.error(TAG, "Unable to create the ZRTP files: " + e.getMessage());
                return -1;
            }
            started = true;
            current = this;
        }
        post(0, () -> access.onEngineStart());
        return 0;
    }

    @Implementation
    protected int shutdown(boolean ignored) {
        synchronized (this) {
            if (!started) {
                return -1;
            }
        }
        post(0, () -> {
            for (LoopCall c : activeCalls()) {
                disconnect(c, localHangupCode(c));
            }
            final Account registeredAccount;
            synchronized (this) {
                registeredAccount = registered ? account : null;
            }
            if (registeredAccount != null) {
                unregister(registeredAccount);
            }
            synchronized (this) {
                started = false;
            }
            access.onEngineShutdown();
        });
        return 0;
    }

    @Implementation
    protected void processSoftUpdates() {
        synchronized (this) {
            if (config != null) {
                sasBase256 = config.zrtpUseBase256;
            }
        }
    }

    @Implementation
    protected void configureCodecs() {
        synchronized (this) {
            if (config != null) {
                codecs = config.getCodecs();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Registration

    @Implementation
    protected int registerAccount(final Account acc, final AccountConfig cfg, boolean enable) {
        synchronized (this) {
            if (!started) {
                return -1;
            }
            if (enable) {
                if (cfg.accID < 0) {
                    cfg.accID = nextAccountId++;
                }
                account = acc;
                accountConfig = cfg;
                access.accountId = cfg.accID;
            } else if (acc != account) {
                return -1;
            }
        }
        if (enable) {
            post(0, () -> register(acc, cfg));
        } else {
            post(0, () -> unregister(acc));
        }
        return 0;
    }

    @Implementation
    protected int deleteAccount(int accountId) {
        synchronized (this) {
            if (accountConfig == null || accountConfig.accID != accountId) {
                return -1;
            }
            account = null;
            accountConfig = null;
            registered = false;
        }
        return 0;
    }

    /** The registrar takes user, domain and password; anything missing is refused. */
    private void register(Account acc, AccountConfig cfg) {
        access.onRegistrationState(acc, AccountConfig.RegStatus.PENDING.getCode(), "");
        access.onRegistrationStarted(acc, false);
        final AccountConfig.RegStatus refusal;
        final String reason;
        // The registrar only checks that each value is present, where a SIP registrar challenges
        // with digest authentication. Any non-blank password registers. A blank username gives 404
        // and a blank password 403, and no request is sent either way.
        if (isEmpty(cfg.accDomain)) {
            refusal = AccountConfig.RegStatus.REGISTRATION_FAILED;
            reason = "No domain to register at";
        } else if (isEmpty(cfg.accUsername)) {
            refusal = AccountConfig.RegStatus.NOT_FOUND;
            reason = Call.SipStatus.NOT_FOUND.getCode() + " " + reasonPhrase(Call.SipStatus.NOT_FOUND.getCode());
        } else if (isEmpty(cfg.accPassword)) {
            refusal = AccountConfig.RegStatus.FORBIDDEN;
            reason = Call.SipStatus.FORBIDDEN.getCode() + " " + reasonPhrase(Call.SipStatus.FORBIDDEN.getCode());
        } else {
            refusal = null;
            reason = reasonPhrase(200);
        }
        if (refusal != null) {
            synchronized (this) {
                registered = false;
            }
            access.onRegistrationState(acc, refusal.getCode(), reason);
            return;
        }
        final TlsTransportInfo info = access.getTransportInfo();
        connectTransport(info, cfg.accDomain);
        access.onTlsTransportState(info);
        synchronized (this) {
            // The registration never expires or needs refreshing, unlike a SIP registration. It
            // ends only through unregister, which a shutdown, a disabled account or
            // LoopbackPeer.dropRegistration triggers.
            registered = true;
        }
        access.onRegistrationState(acc, AccountConfig.RegStatus.REGISTERED.getCode(), reason);
    }

    private void unregister(Account acc) {
        access.onRegistrationState(acc, AccountConfig.RegStatus.PENDING.getCode(), "");
        access.onRegistrationStarted(acc, false);
        synchronized (this) {
            registered = false;
        }
        final TlsTransportInfo info = access.getTransportInfo();
        info.isConnected = false;
        info.errorMessage = null;
        access.onTlsTransportState(info);
        access.onRegistrationState(acc, AccountConfig.RegStatus.NOT_REGISTERED.getCode(), "");
    }

    /**
     * The loopback registrar's TLS uses an ECDSA P-384 suite (Suite B). Its trust follows whether a
     * CA certificate to check the server against is configured and valid.
     */
    private void connectTransport(TlsTransportInfo info, String domain) {
        // No TLS handshake takes place. The connected flag, the cipher suite and Suite B
        // compliance are fixed values. Trust means only that the configured CA file parses as an
        // X.509 certificate within its validity dates, not that it signed any server certificate.
        info.isConnected = true;
        info.masterCipherSuiteStr = "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
        info.isSuiteBCompliant = true;
        final String caPath = config.pathToCAFile;
        try {
            if (isEmpty(caPath)) {
                throw new IOException("no CA certificate configured");
            }
            final X509Certificate ca;
            try (InputStream in = new FileInputStream(caPath)) {
                ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            ca.checkValidity();
            info.isTrusted = true;
            info.errorMessage = null;
        } catch (Exception e) {
            info.isTrusted = false;
            info.errorMessage = String.format("Server %s not verified: %s", domain, e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Calls

    @Implementation
    protected int makeCall(String number) {
        final LoopCall c;
        synchronized (this) {
            if (!started || !registered) {
                return -1;
            }
        }
        final String remote = bareUri(number);
        if (!access.isCallAllowed(true, remote)) {
            return -1;
        }
        synchronized (this) {
            c = new LoopCall(nextCallId.getAndIncrement(), false, localUri("sip"), remote, "<" + remote + ">");
            c.state = Call.State.CALLING;
            c.status = Call.SipStatus.TRYING.getCode();
            calls.put(c.id, c);
            dtmf.put(c.id, new StringBuilder());
        }
        post(0, () -> {
            report(c);
            access.onOutgoingCall(c.id);
        });
        post(RINGING_DELAY, () -> farEndRinging(c));
        return c.id;
    }

    @Implementation
    protected int answerCall(int callID, int status) {
        final LoopCall c;
        synchronized (this) {
            c = calls.get(callID);
            if (c == null || !c.incoming || c.ending || c.confirmedAt != 0 || status < 100) {
                return -1;
            }
            if (status >= 300) {
                c.ending = true;
            }
        }
        if (status < 200) {
            post(0, () -> {
                synchronized (this) {
                    if (c.ending || c.state != Call.State.INCOMING) {
                        return;
                    }
                    c.state = Call.State.EARLY;
                    c.status = status;
                }
                report(c);
            });
        } else if (status < 300) {
            post(0, () -> connect(c, status));
        } else {
            post(0, () -> disconnect(c, status));
        }
        return 0;
    }

    @Implementation
    protected int hangupCall(int callID) {
        final LoopCall c;
        final int code;
        synchronized (this) {
            c = calls.get(callID);
            if (c == null || c.state == Call.State.DISCONNECTED) {
                return -1;
            }
            c.ending = true;
            code = localHangupCode(c);
            c.status = code;
        }
        // The final status of our own hang-up is known before the call returns.
        report(c);
        post(0, () -> disconnect(c, code));
        return 0;
    }

    @Implementation
    protected void confirmCall(int callId, boolean confirmed) {
        if (!confirmed) {
            hangupCall(callId);
        }
    }

    @Implementation
    protected void dialDtmf(int callID, String digits) {
        synchronized (this) {
            final LoopCall c = calls.get(callID);
            if (c == null || c.state != Call.State.CONFIRMED || digits == null) {
                return;
            }
            // Digits are only recorded for LoopbackPeer.getDtmfDigits, and no DTMF is sent.
            // Characters other than 0-9, *, # and A-D are dropped and letters are upper-cased:
            // "1a#x" is stored as "1A#". Digits dialled before the call is CONFIRMED are lost.
            dtmf.get(callID).append(digits.replaceAll("[^0-9*#A-Da-d]", "").toUpperCase());
        }
    }

    @Implementation
    protected int mute(int callID, boolean on) {
        synchronized (this) {
            final LoopCall c = calls.get(callID);
            if (c == null || !c.media) {
                return -1;
            }
            // Only the flag changes, since there is no audio to silence.
            c.muted = on;
        }
        return 0;
    }

    @Implementation
    protected int hold(int callID, final boolean on) {
        final LoopCall c;
        synchronized (this) {
            c = calls.get(callID);
            if (c == null || !c.media || c.ending) {
                return -1;
            }
            // Hold only sets the flag and reports LOCAL_HOLD or ACTIVE. No re-INVITE reaches the
            // far end, which never learns of the hold.
            c.held = on;
        }
        post(0, () -> mediaState(c, on ? CallMediaStateEvent.LOCAL_HOLD : CallMediaStateEvent.ACTIVE));
        return 0;
    }

    @Implementation
    protected int verify(int callId) {
        return setVerified(callId, true);
    }

    @Implementation
    protected int unverify(int callId) {
        return setVerified(callId, false);
    }

    /** The loopback far end is no PBX: it offers no trusted-MitM enrollment. */
    @Implementation
    protected int enroll(int callId, String domain) {
        return -1;
    }

    /**
     * Imports the bundle the provisioning step wrote (the PEM certificate of the CA that vouches for
     * the peers) into the ZRTP cache; false when the file is missing or holds no certificate.
     */
    @Implementation
    protected boolean importEnrollment(String enrollProfilesFile) {
        synchronized (this) {
            if (config == null || enrollProfilesFile == null) {
                return false;
            }
            try {
                final byte[] bundle = Files.readAllBytes(new File(enrollProfilesFile).toPath());
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bundle));
                final Properties cache = loadZrtpCache();
                cache.setProperty("enrollment", new String(bundle, StandardCharsets.US_ASCII));
                saveZrtpCache(cache);
                return true;
            } catch (Exception e) {
                Log2.error(TAG, "Enrollment bundle not imported: " + e.getMessage());
                return false;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Audio devices

    @Implementation
    protected AudioDeviceInfo[] getAudioDevices() {
        // There is always exactly one fixed device. Its fields are set by reflection, and its
        // sample rate is 0 until start has stored a config.
        final AudioDeviceInfo device = new AudioDeviceInfo();
        try {
            setField(device, "id", 0);
            setField(device, "name", "Loopback audio");
            setField(device, "inputCount", 1);
            setField(device, "outputCount", 1);
            setField(device, "defaultSamplesPerSec", config != null ? config.mediaClockRate : 0);
            setField(device, "driver", "loopback");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new AudioDeviceInfo[] { device };
    }

    @Implementation
    protected void setAudioDevices(int out, int in) {
        // The chosen device indexes are only stored. No sound device is opened or switched, and
        // nothing reads these values back.
        synchronized (this) {
            outputDevice = out;
            inputDevice = in;
        }
    }

    @Implementation
    protected void disconnectSound() {
        final boolean wasOpen;
        synchronized (this) {
            wasOpen = audioUsers > 0;
            audioUsers = 0;
        }
        if (wasOpen) {
            access.onTeardownAudio();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Buddies (presence): peers in the account's domain are online while we are registered.

    @Implementation
    protected int createBuddy(final String number) {
        final int id;
        synchronized (this) {
            id = nextBuddyId++;
            buddies.put(id, number);
        }
        post(0, () -> access.onNewBuddy(number, id));
        return 0;
    }

    @Implementation
    protected int subscribeBuddy(final int buddyID) {
        final String uri;
        synchronized (this) {
            uri = buddies.get(buddyID);
        }
        if (uri == null) {
            return -1;
        }
        // Presence is worked out once, when the subscription is made, and never updated. A SIP
        // presence subscription would get a new notification when the peer's state changed, but
        // here a later registration change sends nothing.
        final Buddy.BuddyState state = canTalkSecurelyTo(uri) ? Buddy.BuddyState.ONLINE : Buddy.BuddyState.OFFLINE;
        post(0, () -> access.onBuddyState(buddyID, state.ordinal()));
        return 0;
    }

    @Implementation
    protected int unsubscribeBuddy(final int buddyID) {
        synchronized (this) {
            if (!buddies.containsKey(buddyID)) {
                return -1;
            }
        }
        post(0, () -> access.onBuddyState(buddyID, Buddy.BuddyState.UNKNOWN.ordinal()));
        return 0;
    }

    @Implementation
    protected int deleteBuddy(int buddyID) {
        synchronized (this) {
            return buddies.remove(buddyID) != null ? 0 : -1;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Chat

    @Implementation
    protected void sendMessage(String recipientUri, String messageText) {
        final String to = bareUri(recipientUri);
        final MessageInfo info;
        synchronized (this) {
            if (!started || !registered) {
                info = null;
            } else {
                info = access.createMessageInfo(UUID.randomUUID().toString());
                info.from = localUri("sips");
                info.to = to;
                info.message = messageText;
                info.timestamp = System.currentTimeMillis() / 1000;
            }
        }
        if (info == null) {
            post(0, () -> access.onMessageDelivery(Call.SipStatus.SERVICE_UNAVAILABLE.getCode()));
            return;
        }
        final int status = LoopbackPeer.getMessageStatus();
        if (status >= 300) {
            post(0, () -> access.onMessageDelivery(status));
            return;
        }
        // A DELIVERED report depends only on the recipient having our registered domain. No
        // message leaves the process.
        final boolean delivered = canTalkSecurelyTo(to);
        post(0, () -> access.onMessageSend(info, status));
        if (LoopbackPeer.isDeliveryReports()) {
            post(DELIVERY_DELAY, () -> access.onMessageDeliveryStatus(info.id,
                    EsimMessage.Disposition.Type.DELIVERY.ordinal(),
                    (delivered ? EsimMessage.Disposition.Status.DELIVERED : EsimMessage.Disposition.Status.FAILED).ordinal()));
        }
    }

    @Implementation
    protected boolean canTalkSecurelyTo(String peerUri) {
        synchronized (this) {
            return registered && accountConfig != null && peerUri != null
                    && accountConfig.accDomain.equalsIgnoreCase(domainOf(bareUri(peerUri)));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Certificates

    /** Fills the request in place: a new P-256 key and a PKCS#10 request for CN=subject, both PEM. */
    @Implementation
    protected void createCSR(CSR csr) {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            final KeyPair pair = generator.generateKeyPair();
            final JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, csr.subject).build(), pair.getPublic());
            csr.request = toPem(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
            csr.key = toPem(new JcaPKCS8Generator(pair.getPrivate(), null).generate());
        } catch (Exception e) {
            Log2.error(TAG, "Unable to create a certificate request: " + e.getMessage());
        }
    }

    /**
     * True when the certificate in certFilePath is signed by the CA in caFilePath, is valid now,
     * and belongs to the private key in keyFilePath.
     */
    @Implementation
    protected boolean verifyClientCert(String caFilePath, String certFilePath, String keyFilePath) {
        try {
            final X509Certificate ca = readCertificate(caFilePath);
            final X509Certificate cert = readCertificate(certFilePath);
            cert.verify(ca.getPublicKey());
            cert.checkValidity();
            final PrivateKey key = readPrivateKey(keyFilePath);
            final String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
            final byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            final Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(probe);
            final byte[] signature = signer.sign();
            final Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (Exception e) {
            Log2.error(TAG, "Client certificate not accepted: " + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // The far end (LoopbackPeer)

    /** The far end calls us from fromUri; returns the call id, or -1 when we cannot be reached. */
    int farEndCallsIn(String fromUri) {
        final LoopCall c;
        synchronized (this) {
            if (!started || !registered) {
                return -1;
            }
            final String remote = bareUri(fromUri);
            c = new LoopCall(nextCallId.getAndIncrement(), true, localUri("sip"), remote,
                    fromUri.indexOf('<') != -1 ? fromUri : "<" + remote + ">");
            c.state = Call.State.INCOMING;
            c.status = Call.SipStatus.TRYING.getCode();
            calls.put(c.id, c);
            dtmf.put(c.id, new StringBuilder());
        }
        post(0, () -> {
            if (!access.isCallAllowed(false, c.remoteUri)) {
                // Refused before the engine hears of it; the caller gets busy, the log a missed call.
                synchronized (this) {
                    c.ending = true;
                    c.state = Call.State.DISCONNECTED;
                    c.status = BUSY_HERE;
                    c.endedAt = System.currentTimeMillis();
                    calls.remove(c.id);
                }
                addCallLog(c);
                return;
            }
            report(c);
            access.onIncomingCall(c.id);
        });
        return c.id;
    }

    /** The far end answers our call. */
    boolean farEndAnswers(int callId) {
        final LoopCall c = outgoingNotAnswered(callId);
        if (c == null) {
            return false;
        }
        post(0, () -> connect(c, Call.SipStatus.OK.getCode()));
        return true;
    }

    /** The far end refuses our call with a final status (486, 603, ...). */
    boolean farEndRefuses(int callId, final int status) {
        final LoopCall c = outgoingNotAnswered(callId);
        if (c == null || status < 300) {
            return false;
        }
        synchronized (this) {
            c.ending = true;
        }
        post(0, () -> disconnect(c, status));
        return true;
    }

    /** The far end hangs up: BYE on a connected call, CANCEL while it calls us, decline while we call it. */
    boolean farEndHangsUp(int callId) {
        final LoopCall c;
        final int status;
        synchronized (this) {
            c = calls.get(callId);
            if (c == null || c.ending) {
                return false;
            }
            c.ending = true;
            status = c.confirmedAt != 0 ? Call.SipStatus.OK.getCode() : c.incoming ? REQUEST_TERMINATED : DECLINE;
        }
        post(0, () -> disconnect(c, status));
        return true;
    }

    /** The secured call's ZRTP raises a security event the far end caused (e.g. MITM_WARNING). */
    boolean farEndRaises(final int callId, final ZrtpSecurityEvent event) {
        synchronized (this) {
            final LoopCall c = calls.get(callId);
            if (c == null || c.ending || c.zrtp != ZrtpProtocolEvent.SECURE) {
                return false;
            }
        }
        post(0, () -> access.onZRTPSecurityEvent(callId, event.ordinal()));
        return true;
    }

    /** The registrar drops our registration. */
    boolean registrarDrops() {
        final Account registeredAccount;
        synchronized (this) {
            if (!started || !registered) {
                return false;
            }
            registeredAccount = account;
        }
        post(0, () -> unregister(registeredAccount));
        return true;
    }

    /** A chat message from fromUri to us. */
    boolean farEndSends(String fromUri, String text) {
        final MessageInfo info;
        synchronized (this) {
            if (!started || !registered) {
                return false;
            }
            info = access.createMessageInfo(UUID.randomUUID().toString());
            info.from = bareUri(fromUri);
            info.to = localUri("sips");
            info.message = text;
            info.timestamp = System.currentTimeMillis() / 1000;
        }
        post(0, () -> access.onMessageReceive(info, Call.SipStatus.OK.getCode()));
        return true;
    }

    synchronized String dtmfReceived(int callId) {
        final StringBuilder digits = dtmf.get(callId);
        return digits != null ? digits.toString() : "";
    }

    private synchronized LoopCall outgoingNotAnswered(int callId) {
        final LoopCall c = calls.get(callId);
        if (c == null || c.incoming || c.ending || c.confirmedAt != 0) {
            return null;
        }
        return c;
    }

    // ---------------------------------------------------------------------------------------
    // Call progress, all on the worker

    private void farEndRinging(LoopCall c) {
        synchronized (this) {
            if (c.ending || c.state != Call.State.CALLING) {
                return;
            }
            c.state = Call.State.EARLY;
            c.status = Call.SipStatus.RINGING.getCode();
        }
        report(c);
        if (LoopbackPeer.isAutoAnswer()) {
            post(LoopbackPeer.getAnswerDelay(), () -> connect(c, Call.SipStatus.OK.getCode()));
        }
    }

    /** 2xx sent or received: CONNECTING, then CONFIRMED with the ACK, then media and ZRTP. */
    private void connect(LoopCall c, int status) {
        synchronized (this) {
            if (c.ending || c.confirmedAt != 0 || c.state == Call.State.DISCONNECTED) {
                return;
            }
            c.state = Call.State.CONNECTING;
            c.status = status;
        }
        report(c);
        final boolean firstAudio;
        synchronized (this) {
            if (c.ending) {
                return;
            }
            c.state = Call.State.CONFIRMED;
            c.confirmedAt = System.currentTimeMillis();
            c.media = true;
            firstAudio = audioUsers++ == 0;
        }
        report(c);
        if (firstAudio) {
            access.onSetupAudio(true);
        }
        mediaState(c, CallMediaStateEvent.ACTIVE);
        post(0, () -> zrtp(c, ZrtpProtocolEvent.DISCOVERY));
        post(ZRTP_STEP_DELAY, () -> zrtp(c, ZrtpProtocolEvent.GOING_SECURE));
        post(2 * ZRTP_STEP_DELAY, () -> zrtp(c, ZrtpProtocolEvent.SECURE));
    }

    private void zrtp(LoopCall c, ZrtpProtocolEvent event) {
        final CallInfo info;
        final boolean askForVerification;
        synchronized (this) {
            if (c.ending || c.state != Call.State.CONFIRMED) {
                return;
            }
            c.zrtp = event;
            if (event == ZrtpProtocolEvent.SECURE) {
                computeSas(c);
                c.secureSince = System.currentTimeMillis() / 1000;
                // The verified mark is keyed by the remote URI in a properties file. ZRTP keys its
                // cache by the peer's ZID, so here any call with a verified URI counts as
                // verified.
                c.verified = Boolean.parseBoolean(loadZrtpCache().getProperty("verified." + c.remoteUri));
            }
            askForVerification = event == ZrtpProtocolEvent.SECURE && !c.verified;
            info = fill(c);
        }
        access.onZRTPProtocolEvent(c.id, event.ordinal(), info);
        if (askForVerification) {
            access.onZRTPSecurityEvent(c.id, ZrtpSecurityEvent.PEER_VERIFICATION.ordinal());
        }
    }

    /** The call ends with status; the engine hears DISCONNECTED, then the call log gets its entry. */
    private void disconnect(LoopCall c, int status) {
        final boolean lastAudio;
        synchronized (this) {
            if (c.state == Call.State.DISCONNECTED) {
                return;
            }
            c.ending = true;
            c.state = Call.State.DISCONNECTED;
            c.status = status;
            c.endedAt = System.currentTimeMillis();
            lastAudio = c.media && --audioUsers == 0;
            c.media = false;
            calls.remove(c.id);
        }
        report(c);
        if (lastAudio) {
            access.onTeardownAudio();
        }
        addCallLog(c);
    }

    private void mediaState(LoopCall c, CallMediaStateEvent event) {
        synchronized (this) {
            fill(c);
        }
        access.onCallMediaState(c.id, event.ordinal());
    }

    private void report(LoopCall c) {
        final CallInfo info;
        synchronized (this) {
            info = fill(c);
        }
        access.onCallState(c.id, info);
    }

    /** Writes the call's state into the engine's CallInfo for that id, as the native side does. */
    private CallInfo fill(LoopCall c) {
        final CallInfo info = access.getCallInfo(c.id);
        info.state = c.state.getOrdinal();
        info.stateText = c.state.getName();
        info.remoteInfo = c.remoteInfo;
        info.remoteContact = "<" + c.remoteUri + ">";
        info.currentURI = c.remoteUri;
        info.sipStatusCode = c.status;
        info.sipStatusText = reasonPhrase(c.status);
        info.duration = c.confirmedAt == 0 ? 0
                : (int) (((c.endedAt != 0 ? c.endedAt : System.currentTimeMillis()) - c.confirmedAt) / 1000);
        info.isHeld = c.held;
        info.isMuted = c.muted;
        if (c.zrtp != ZrtpProtocolEvent.UNKNOWN) {
            info.zrtpStateText = c.zrtp.getName();
            info.zrtpStateDetailsText = "";
        }
        if (c.sas1 != null) {
            info.sas1 = c.sas1;
            info.sas2 = c.sas2;
            info.sasBase256 = c.sasBase256;
            info.secureSince = c.secureSince;
            info.peerClientId = LoopbackPeer.CLIENT_ID;
            info.zrtpCipherName = "AES-256";
            info.zrtpHashName = "SHA-384";
            info.zrtpKeyExchangeName = "EC-384";
            info.zrtpSASName = c.sasBase256 ? "B256" : "B32";
            info.sasVerificationStatus = (c.verified ? Call.ZrtpVerificationResult.VERIFIED
                    : Call.ZrtpVerificationResult.NOT_VERIFIED).ordinal();
        }
        return info;
    }

    /**
     * The SAS comes from a SHA-384 of both parties' URIs, in the same order on both ends. B32: four
     * characters of ZRTP's base-32 alphabet from the first 20 bits. B256: the first two bytes, each
     * as two hex digits (the stand-in carries no PGP word list).
     */
    private void computeSas(LoopCall c) {
        final String a = c.localUri.toLowerCase();
        final String b = c.remoteUri.toLowerCase();
        // In ZRTP the SAS comes from the session's key agreement and changes between sessions.
        // This SAS depends only on the two URIs, so every call between the same pair shows the
        // same SAS. Sorting the URIs makes both directions agree. For B32, the 32-bit value from
        // the first four hash bytes is shifted right by 27, 22, 17 and 12. Each shift's low 5 bits
        // index the alphabet, so only the top 20 bits are used.
        final byte[] hash = digest("SHA-384", (a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a));
        c.sasBase256 = sasBase256;
        if (sasBase256) {
            c.sas1 = String.format("%02x", hash[0] & 0xff);
            c.sas2 = String.format("%02x", hash[1] & 0xff);
        } else {
            final int bits = ((hash[0] & 0xff) << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff);
            final StringBuilder sas = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                sas.append(SAS_B32.charAt((bits >>> (27 - 5 * i)) & 31));
            }
            c.sas1 = sas.toString();
            c.sas2 = "";
        }
    }

    private int setVerified(int callId, boolean verified) {
        final LoopCall c;
        synchronized (this) {
            c = calls.get(callId);
            if (c == null || c.zrtp != ZrtpProtocolEvent.SECURE) {
                return -1;
            }
            c.verified = verified;
            final Properties cache = loadZrtpCache();
            if (verified) {
                cache.setProperty("verified." + c.remoteUri, "true");
            } else {
                cache.remove("verified." + c.remoteUri);
            }
            saveZrtpCache(cache);
            fill(c);
        }
        return 0;
    }

    /**
     * The call's entry in the call-log database at the engine config's path (table as the app's
     * CallLogDbHelper creates it, type as CallLogProvider.CallType minus one), then onCallLogAdded.
     */
    private void addCallLog(LoopCall c) {
        final boolean answered = c.confirmedAt != 0;
        final int type;
        if (c.incoming) {
            type = answered ? CallType.INCOMING : CallType.MISSED;
        } else {
            type = answered || c.status == REQUEST_TERMINATED || c.status < 300 ? CallType.OUTGOING : CallType.FAILED;
        }
        final long started = (answered ? c.confirmedAt : c.createdAt) / 1000;
        final long ended = answered ? c.endedAt / 1000 : started;
        String peerName = access.findPeerNameByUri(c.remoteUri);
        if (peerName == null && c.remoteInfo.charAt(0) == '"') {
            peerName = Call.getRemoteNameFromRemoteInfo(c.remoteInfo);
        }
        final String id = UUID.randomUUID().toString();
        final File file = new File(config.pathToCallLog);
        file.getParentFile().mkdirs();
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL(CREATE_CALLS_LOG);
            db.execSQL(INSERT_CALLS_LOG, new Object[] { id, peerName, c.remoteUri, c.localUri, type - 1,
                    c.status, type == CallType.MISSED ? 1 : 0, started, ended });
        } finally {
            db.close();
        }
        access.onCallLogAdded(id);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private synchronized LoopCall[] activeCalls() {
        return calls.values().toArray(new LoopCall[0]);
    }

    /** What our side's hang-up ends a call with: BYE, CANCEL, or declining an incoming call. */
    private static int localHangupCode(LoopCall c) {
        return c.confirmedAt != 0 ? Call.SipStatus.OK.getCode() : c.incoming ? DECLINE : REQUEST_TERMINATED;
    }

    /** Our own URI, bare, with the given scheme. */
    private String localUri(String scheme) {
        return String.format("%s:%s@%s", scheme, accountConfig.accUsername, accountConfig.accDomain);
    }

    private synchronized ScheduledExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread thread = new Thread(r, "pjsua-loopback");
                thread.setDaemon(true);
                return thread;
            });
        }
        return worker;
    }

    /** Runs a native-side event on the worker; an exception thrown by Java is logged, as JNI would. */
    private void post(long delayMillis, final Runnable event) {
        worker().schedule(() -> {
            try {
                event.run();
            } catch (Throwable t) {
                Log2.logThrowable(t);
                t.printStackTrace();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private Properties loadZrtpCache() {
        final Properties cache = new Properties();
        final File file = new File(config.zrtpCacheFile);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                cache.load(in);
            } catch (IOException e) {
                Log2.error(TAG, "Unable to read the ZRTP cache: " + e.getMessage());
            }
        }
        return cache;
    }

    private void saveZrtpCache(Properties cache) {
        final File file = new File(config.zrtpCacheFile);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            cache.store(out, null);
        } catch (IOException e) {
            Log2.error(TAG, "Unable to write the ZRTP cache: " + e.getMessage());
        }
    }

    /** Writes size random bytes to path; an existing file is kept unless replace is set. */
    private static void createFile(String path, int size, boolean replace) throws IOException {
        final File file = new File(path);
        if (file.isFile() && !replace) {
            return;
        }
        file.getParentFile().mkdirs();
        final byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }

    static String bareUri(String uri) {
        final Matcher m = BARE_URI.matcher(uri);
        return m.find() ? m.group() : uri;
    }

    private static String domainOf(String uri) {
        final int at = uri.indexOf('@');
        return at != -1 ? uri.substring(at + 1) : "";
    }

    /** The reason phrase of a SIP status, from the engine's own status table: 486 gives "Busy Here", 200 "OK". */
    private static String reasonPhrase(int status) {
        final Call.SipStatus known = Call.SipStatus.find(status);
        if (known == Call.SipStatus.UNKNOWN) {
            return "";
        }
        final StringBuilder phrase = new StringBuilder();
        for (String word : known.name().split("_")) {
            if (phrase.length() > 0) {
                phrase.append(' ');
            }
            phrase.append(word.length() <= 2 ? word : word.charAt(0) + word.substring(1).toLowerCase());
        }
        return phrase.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String toPem(Object object) throws IOException {
        final StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    private static X509Certificate readCertificate(String path) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(path))) {
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) parser.readObject());
        }
    }

    private static PrivateKey readPrivateKey(String path) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(path))) {
            final Object pem = parser.readObject();
            final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (pem instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
            }
            return converter.getPrivateKey((PrivateKeyInfo) pem);
        }
    }
}
