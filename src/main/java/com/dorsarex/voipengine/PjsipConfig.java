/*
 * Holds the engine settings as public fields, each annotated with the group that governs how a
 * change to it is applied. The constructor derives every database and ZRTP file path from two
 * directories. After a change, postChangeAction parses the string copies of some settings into
 * their typed fields and reports those fields as changed. The connection state decides which codec
 * table getCodecs and getCodecPrio read.
 */
package com.dorsarex.voipengine;

import com.dorsarex.voipengine.config.Config;
import com.dorsarex.voipengine.config.ConfigGroup;
import com.dorsarex.voipengine.config.ReadOnly;
import com.dorsarex.voipengine.config.Settings;

import java.util.Iterator;
import java.util.Map;

public class PjsipConfig extends EngineConfig {
    @ConfigGroup(name = "onthefly")
    public String sipTransport = EngineKeys.DEFAULT_TRANSPORT;

    @ConfigGroup(name = "codecs_mobile")
    public Map<String, Integer> codecs3G;
    @ConfigGroup(name = "codecs_wifi")
    public Map<String, Integer> codecsWiFi;

    @ConfigGroup(name = "onthefly")
    @Settings
    public String pathToCAFile;
    @ConfigGroup(name = "onthefly")
    @Settings
    public String pathToSASSignCert;
    @ConfigGroup(name = "onthefly")
    @Settings
    public String pathToSASSignKey;

    @ConfigGroup(name = "onthefly")
    public int sipLocalPort = 0;

    @ConfigGroup(name = "onthefly")
    public int logLevel = 5;
    @ConfigGroup(name = "onthefly")
    public boolean rfc2833 = true;
    /**
     * Text form of rfc2833. Boolean.parseBoolean turns "true" in any letter case into true and
     * every other value into false.
     */
    public String  rfc2833Str   = "true";

    @ReadOnly
    public String clientId = "ethsvc/And";
    @ConfigGroup(name = "onthefly")
    public byte[] masterKey = new byte[0];
    /**
     * Text form of masterKey; it is turned into bytes with the platform default charset.
     */
    public String masterKeyStr = "";

    @ConfigGroup(name = "onthefly")
    public int zrtpUsePolicy = 1;
    /**
     * Text form of zrtpUsePolicy; a non-numeric value makes Integer.parseInt in postChangeAction
     * throw NumberFormatException.
     */
    public String zrtpUsePolicyStr = "1";

    @ConfigGroup(name = "softupdate")
    @Settings
    public boolean zrtpUseBase256 = true;

    @ConfigGroup(name = "onthefly")
    public int mediaClockRate = 48000;
    @ConfigGroup(name = "onthefly")
    public int mediaAudioFramePTime = 20;
    @ConfigGroup(name = "onthefly")
    public int mediaRecLatency = 140;
    @ConfigGroup(name = "onthefly")
    public int mediaPlayLatency = 100;
    @ConfigGroup(name = "onthefly")
    public float mediaAdjustTXLevel = 1.0F;
    @ConfigGroup(name = "onthefly")
    public float mediaAdjustRXLevel = 1.0F;
    @ConfigGroup(name = "softupdate")
    @Settings
    public boolean mediaEchoCancel = true;
    @ConfigGroup(name = "softupdate")
    public int mediaEchoCancelTail = 200;
    @ConfigGroup(name = "onthefly")
    public boolean mediaVoiceAD = false;

    @ConfigGroup(name = "onthefly")
    public int defaultMicSource = 0;
    public String defaultMicSourceStr = "0";

    @ConfigGroup(name = "restart")
    @Settings
    public int provisionAttempts = 0;

    @ConfigGroup(name = "connection")
    public int connectionState = EngineKeys.CONNECTION_STATE_NONE;

    @ConfigGroup(name = "onthefly")
    public boolean preferRemoteCodecOrder = false;

    public String userAgent = "cgPhone";

    @ReadOnly
    public String zrtpCacheFile;
    @ReadOnly
    public String zrtpZIdFile;
    @ReadOnly
    public String zrtpRNGSeedFile;

    @ConfigGroup(name = "onthefly")
    public String pathToSecureStorage;
    @ConfigGroup(name = "onthefly")
    public String pathToCallLog;
    @ReadOnly
    public String historyDBFile;
    @ReadOnly
    public String cryptoDBFile;
    @ReadOnly
    public String esimKeyDbFile;

    /**
     * For example, a resourcePath of "/r" gives "/r/zrtp_cache.dat" and "/r/storage.db", while the
     * call log alone goes under callLogPath, as callLogPath + "/callog.db".
     */
    public PjsipConfig(String resourcePath, String callLogPath) {
        this.zrtpCacheFile = resourcePath + "/zrtp_cache.dat";
        this.zrtpZIdFile = resourcePath + "/zrtp_zid.dat";
        this.zrtpRNGSeedFile = resourcePath + "/zrtp_rng_seed.dat";

        this.pathToSecureStorage = resourcePath + "/storage.db";
        this.pathToCallLog = callLogPath + "/callog.db";
        this.historyDBFile = resourcePath + "/history.db";
        this.cryptoDBFile = resourcePath + "/crypto.db";
        this.esimKeyDbFile = resourcePath + "/esimkeys.db";
    }

    @Override
    protected Class<? extends Config> getMyClass() {
        return PjsipConfig.class;
    }

    /**
     * Runs the base change handling first, then copies each changed string setting into its typed
     * field and reports that typed field, so listeners see the parsed value as well.
     */
    @Override
    protected void postChangeAction() {
        super.postChangeAction();

        //parse encoded string values back onto their native types
        if (this.didParameterChange("rfc2833Str")) {
            this.rfc2833 = Boolean.parseBoolean(this.rfc2833Str);
            this.reportChange("rfc2833");
        }
        if (this.didParameterChange("zrtpUsePolicyStr")) {
            this.zrtpUsePolicy = Integer.parseInt(this.zrtpUsePolicyStr);
            this.reportChange("zrtpUsePolicy");
        }
        if (this.didParameterChange("defaultMicSourceStr")) {
            this.defaultMicSource = Integer.parseInt(this.defaultMicSourceStr);
            this.reportChange("defaultMicSource");
        }

        if (this.didParameterChange("masterKeyStr")) {
            this.masterKey = this.masterKeyStr.getBytes();
            this.reportChange("masterKey");
        }

        // connection states 1 and 3 use the Wi-Fi codec table; a set preference stays until the
        // connection state changes
        if (this.didParameterChange("connectionState"))
            this.preferRemoteCodecOrder = this.connectionState == EngineKeys.CONNECTION_STATE_WIFI
                    || this.connectionState == EngineKeys.CONNECTION_STATE_WIMAX;
    }

    /**
     * WiFi and WiMAX read the WiFi table, mobile reads the 3G table, and any other state gives -1.
     * The quality must be a key of the chosen table; otherwise get returns null and unboxing it
     * throws NullPointerException.
     */
    public int getCodecPrio(String quality) {
        return this.connectionState == EngineKeys.CONNECTION_STATE_WIFI || this.connectionState == EngineKeys.CONNECTION_STATE_WIMAX
                ? codecsWiFi.get(quality)
                : connectionState == EngineKeys.CONNECTION_STATE_MOBILE ? codecs3G.get(quality) : -1;
    }

    /**
     * Unlike getCodecPrio, every state other than WiFi or WiMAX, including none, falls back to the
     * 3G table. Returns null when that table is null or empty; otherwise the names come in the
     * map's key iteration order.
     */
    public String[] getCodecs() {
        Map<String, Integer> codecsToUse = (this.connectionState == EngineKeys.CONNECTION_STATE_WIFI
                || this.connectionState == EngineKeys.CONNECTION_STATE_WIMAX) ? codecsWiFi : this.codecs3G;
        String[] codecs = null;
        if (codecsToUse != null && !codecsToUse.isEmpty()) {
            codecs = new String[codecsToUse.size()];
            Iterator<String> iterator = codecsToUse.keySet().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                codecs[i] = iterator.next();
                ++i;
            }
        }
        return codecs;
    }

    /**
     * Returns the raw connection state field, which postChangeAction also uses to set
     * preferRemoteCodecOrder.
     */
    @Override
    protected int getConnectionState() {
        return this.connectionState;
    }
}
