/*
 * Holds one SIP account's settings and live registration state as public fields, grouped by
 * annotations that the Config base class reads. The modify-group fields decide wasModified.
 * postChangeAction rebuilds the read-only uri, proxy and regUri from user name, display name and
 * domain. Account writes the status and last-error fields directly and tests the status against
 * RegStatus codes.
 */
package com.dorsarex.voipengine;

import com.dorsarex.voipengine.config.Config;
import com.dorsarex.voipengine.config.ConfigGroup;
import com.dorsarex.voipengine.config.ConfigVisitor;
import com.dorsarex.voipengine.config.ReadOnly;
import com.dorsarex.voipengine.config.Settings;
import com.dorsarex.voipengine.config.TemplateCopyVisitor;

public class AccountConfig extends Config {
    /**
     * Codes kept in accRegistrationStatus; Account's state checks compare plain ints with getCode,
     * so the codes must stay distinct.
     */
    public static enum RegStatus {
        PENDING( 0 ),
        REGISTERED( 1 ),
        NOT_REGISTERED( 2 ),
        REGISTRATION_FAILED( 3 ),
        FORBIDDEN( 4 ),
        NOT_FOUND( 5 ),
        OTHER_ERROR( 6 );

        private final int code;

        private RegStatus( int code ) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    private static final String MODIFY = "modify";

    private static final String ONTHEFLY = "onthefly";

    /**
     * Initial value of regTimeout for each new config.
     */
    public static final long REG_TIMEOUT = 612L;

    /**
     * Unique id for this account. -1 = invalid.
     */
    public int accID = -1;

    /**
     * The Account's user name.
     */
    @ConfigGroup( name = MODIFY )
    @Settings
    public String accUsername;

    /**
     * The Account's display name.
     */
    @ConfigGroup( name = MODIFY )
    @Settings
    public String accDisplayName;

    /**
     * The Account's domain.
     */
    @ConfigGroup( name = MODIFY )
    @Settings
    public String accDomain;

    /**
     * The Account's registration timeout.
     */
    @ConfigGroup( name = MODIFY )
    public long regTimeout = REG_TIMEOUT;

    /**
     * The Account's password.
     */
    @ConfigGroup( name = MODIFY )
    @Settings
    public String accPassword;

    /**
     * The Account's extension.
     */
    @ConfigGroup( name = ONTHEFLY )
    @Settings
    public String accExtension;

    @ConfigGroup( name = ONTHEFLY )
    public String accAreaCode;

    @ConfigGroup( name = ONTHEFLY )
    public String accPstnBreakout;

    @ConfigGroup( name = ONTHEFLY )
    public String accPlusReplacement;

    @ConfigGroup( name = MODIFY )
    public boolean accAutoSignin = true;

    public String accLastError;

    @ReadOnly
    public String uri = "";

    @ReadOnly
    public String proxy;

    @ReadOnly
    public String regUri;

    /**
     * Starts at NOT_REGISTERED's code, so a new account reports isUnregistered until
     * Account.onRegistrationState stores a new code.
     */
    public int accRegistrationStatus = RegStatus.NOT_REGISTERED.getCode();

    public AccountConfig() {
    }

    /**
     * Makes a copy of a given AccountConfig instance and applies the template copy visitor to it.
     * 
     * @param other The AccountConfig to copy from.
     */
    private AccountConfig( AccountConfig other ) {
        super( other );

        // The visitor runs only after super(other) has finished, so it works on the state the base
        // constructor set up from other.
        accept( TemplateCopyVisitor.getInstance() );
    }

    @Override
    public final void accept( ConfigVisitor visitor ) {
        // Passes this with static type AccountConfig, so overload resolution picks the visit
        // method that best matches AccountConfig.
        visitor.visit( this );
    }

    @Override
    protected Class<? extends Config> getMyClass() {
        return AccountConfig.class;
    }

    @Override
    protected void postChangeAction() {
        // Remove characters with special meaning to SIP parser: < > : @ " \
        String escapedDisplayName = accDisplayName != null ? accDisplayName.trim().replaceAll( "[<:@>\"\\\\]", "" ) : "";
        uri = "\"" + escapedDisplayName + "\" <sip:" + accUsername + '@' + accDomain + '>';

        proxy = String.format( "sip:%s@%s;transport=tls", accUsername, accDomain );
        regUri = String.format( "sip:%s", accDomain );
    }

    public boolean wasModified() {
        // Asks the base class whether the modify group changed; that group holds user name,
        // display name, domain, registration timeout, password and auto sign-in.
        return didGroupChange( MODIFY );
    }

}
