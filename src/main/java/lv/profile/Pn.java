/*
 * Holds the string constants for connection profiles: the property keys a profile is stored under,
 * the attribute selectors that choose which attribute groups to show, and the names of the access
 * control types. Since the values are stored as plain text, changing any of them means profiles
 * saved under the old value are no longer found or matched.
 */
package lv.profile;

/**
* profile constants
*/

public class Pn {
    /**
     * Property keys for profile settings; the values are stored lower case, and some are dotted.
     */
    public static final String PROFILE_NAME = "name";
    public static final String PROFILE_HOST = "host";
    public static final String PROFILE_BASEDN = "basedn";
    public static final String PROFILE_PORT = "port";
    public static final String PROFILE_PROTOCOL = "protocol";
    public static final String PROFILE_USERDN = "userdn";
    public static final String PROFILE_PASSWORD = "password";
    public static final String PROFILE_APPEND = "append";
    public static final String PROFILE_SECURITY = "security";
    public static final String PROFILE_ATTRIBUTES = "attributes";
    public static final String PROFILE_TIMEOUT = "timeout";
    public static final String PROFILE_PAGESIZE = "pagesize";
    public static final String PROFILE_SAVE_PW = "savepw";
    public static final String PROFILE_REFERRAL = "referral";
    public static final String PROFILE_DEREF = "dereference";
    public static final String PROFILE_SORT = "treesort";
    public static final String PROFILE_READ_ONLY = "readonly";
    public static final String PROFILE_DSML = "dsml";
    public static final String PROFILE_ROOTDSE = "rootdse";
    public static final String PROFILE_CONFIG_DIT = "configdit";
    /**
     * The root. and config. keys each repeat the security, userdn and password trio of the plain
     * keys under a prefix.
     */
    public static final String PROFILE_ROOT_SECURITY = "root.security";
    public static final String PROFILE_ROOT_USERDN = "root.userdn";
    public static final String PROFILE_ROOT_PASSWORD = "root.password";
    public static final String PROFILE_CONFIG_SECURITY = "config.security";
    public static final String PROFILE_CONFIG_USERDN = "config.userdn";
    public static final String PROFILE_CONFIG_PASSWORD = "config.password";
    public static final String PROFILE_CONFIG_DN = "config.dn";
    public static final String PROFILE_DISCOVER = "discover";
    public static final String PROFILE_TLS_TYPE = "tls.type";

    // turn on groups of attribute display

    public static final String PROFILE_ATTR_USER = "*";
    /**
     * In LDAP attribute requests, "*" selects all user attributes and "+" selects all operational
     * attributes.
     */
    public static final String PROFILE_ATTR_OPS = "+";
    /**
     * Evaluates to "* +", which asks for both groups at once.
     */
    public static final String PROFILE_ATTR_BOTH = PROFILE_ATTR_USER+" "+PROFILE_ATTR_OPS;

    // access control type
 
    public static final String PROFILE_ACCESS_ANON = "Anonymous";
    /**
     * Each access type name joins its parts with "+", such as TLS, Client, User and Password, so
     * these strings are compared as whole names, not split.
     */
    public static final String PROFILE_ACCESS_DN_PW = "User+Password";
    public static final String PROFILE_ACCESS_TLS_ANON = "TLS+Anonymous";
    public static final String PROFILE_ACCESS_TLS_ANON_CLIENT = "TLS+Client+Anonymous";
    public static final String PROFILE_ACCESS_TLS_DN_PW = "TLS+User+Password";
    public static final String PROFILE_ACCESS_TLS_DN_PW_CLIENT = "TLS+Client+User+Password";
    public static final String PROFILE_ACCESS_GSSAPI = "GSSAPI";
    public static final String PROFILE_ACCESS_TLS_SASL_KEY  = "TLS+SASL+Keystore";
}
