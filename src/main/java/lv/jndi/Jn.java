package lv.jndi;

/**
 * Jn is just a collection of JNDI constants.
 */


public class Jn {
	// static command types for asynch processing
	//
	/** Unknown - used for text searches or other properties */
	public static final int UNKNOWN 	    	= 0;
	/** Exists */
	public static final int EXISTS 	    	    = 1;
	/** readEntry */
	public static final int READENTRY           = 2;
	/** List */
	public static final int LIST 	    	    = 3;
	/** Search */
	public static final int SEARCH              = 4;
	/** Modify */
	public static final int MODIFY 	    	    = 5;
	/** Copy - used for Copy operations */
	public static final int COPY 	    	    = 6;
	/** Copy - used for Copy operations */
	public static final int XWINCOPY 	    	= 7;
	/** Extended */
	public static final int EXTENDED 	    	= 8;
	/** Connect - used for Connect prior to Extended */
	public static final int CONNECT 	    	= 9;

	// Search types used in JNDI searches
	//
	/** Search top */
	public static final int SEARCH_BASE = 0;
	/** Search under the top */
	public static final int SEARCH_CHILD = 1;
	/** Full (sub)tree search */
	public static final int SEARCH_SUBTREE = 2;


	// JNDI constants
	//
	public static final String JNDI_BINARY_ATTRIBUTES      = "java.naming.ldap.attributes.binary";
	/**
	 * Goes into the environment as the text "2" or "3"; UserProps.checkData rejects any other
	 * version before it gets here.
	 */
	public static final String JNDI_VERSION                = "java.naming.ldap.version";
	/**
	 * The value is the text of a boolean, not a Boolean; UserProps passes "FALSE" unless deleteRDN
	 * is changed.
	 */
	public static final String JNDI_DELETE_RDN             = "java.naming.ldap.deleteRDN";
	/**
	 * Takes always, never, finding or searching in lower case, as supplied by UserProps.aliasType
	 * and the options menu.
	 */
	public static final String JNDI_DEREF_ALIASES          = "java.naming.ldap.derefAliases";
	/**
	 * Holds a class name; UserProps puts either DEFAULT_TLS_SOCKET_FACTORY or
	 * APP_TLS_SOCKET_FACTORY here.
	 */
	public static final String JNDI_SOCKET_FACTORY         = "java.naming.ldap.factory.socket";
	public static final String JNDI_TRACE_BER              = "com.sun.jndi.ldap.trace.ber";
	/**
	 * Read timeout in milliseconds, passed as a string built from UserProps.timeout.
	 */
	public static final String JNDI_TIMEOUT                = "com.sun.jndi.ldap.read.timeout";

	// JNDI authentication methods
	//
	public static final String JNDI_SIMPLE   = "simple";
	/**
	 * Anonymous access; setupAnonymousProperties also removes principal and credentials so no
	 * earlier identity remains.
	 */
	public static final String JNDI_NONE     = "none";

	/** name of the application provided TLS socket factory */
	public static final String APP_TLS_SOCKET_FACTORY = "lv.tls.TLSSocket";

	// default JNDI context factories
	//
	public static final String DEFAULT_CTX = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String DEFAULT_TLS_SOCKET_FACTORY = "javax.net.ssl.SSLSocketFactory";

	/** Name of the JNDI DirContext provider for DSML */
	public static final String DEFAULT_DSML_CTX = "lv.directory.dsml.DsmlCtxFactory";
	// System property to use keystore
	public static final String JNDI_TRUST_STORE        = "javax.net.ssl.trustStore";
	/**
	 * These name JVM-wide system properties, not environment entries, so setting one affects every
	 * TLS connection in the process.
	 */
	public static final String JNDI_CLIENT_KEYSTORE    = "javax.net.ssl.keyStore";
	public static final String JNDI_CLIENT_KEYSTORE_PW = "javax.net.ssl.keyStorePassword";

	// Supply name to switch JNDI Debugging to on
	public static final String JNDI_DEBUG             = "javax.net.debug";

	/**
	 * Values for UserProps.protocol; they choose the context factory and the URL scheme built in
	 * setURL.
	 */
	public static final String LDAP      = "ldap";
	public static final String DSML      = "dsml";

	/** (Partial) Debugging for info. Used as value in ssl property javax.net.debug. */
	public static final String TLS_DEBUG_BASIC        = "ssl,trustmanager";
	/** Debugging OFF. Used as value in ssl property javax.net.debug. */
	public static final String TLS_DEBUG_OFF          = " ";

	// Attribute names
	public static final String ATTR_OBJECTCLASS 	    = "objectClass";
	/**
	 * namingContexts through supportedFeatures are read from the root DSE; attributeTypes through
	 * matchingRuleUse are read from the subschema entry.
	 */
	public static final String ATTR_NAMING_CONTEXT      = "namingContexts";
	public static final String ATTR_STRUCTURALOBJECTCLASS   = "structuralObjectClass";
	public static final String ATTR_VENDOR_VERSION      = "vendorVersion";
	public static final String ATTR_SUPPORTED_CONTROLS      = "supportedControl";
	public static final String ATTR_SUPPORTED_EXTENSION     = "supportedExtension";
	public static final String ATTR_SUPPORTED_FEATURE   = "supportedFeatures";
	public static final String ATTR_ATTRIBUTETYPES      = "attributeTypes";
	public static final String ATTR_OBJECTCLASSES       = "objectClasses";
	public static final String ATTR_LDAPSYNTAXES        = "ldapSyntaxes";
	public static final String ATTR_MATCHINGRULES       = "matchingRules";
	public static final String ATTR_MATCHINGRULEUSE     = "matchingRuleUse";
	public static final String ATTR_ALIASEDOBJECTNAME   = "aliasedObjectName";
	/**
	 * The olc-prefixed names are attributes of the OLC configuration DIT.
	 */
	public static final String ATTR_ROOTDN_PASSWORD     = "olcRootPW";
	public static final String ATTR_SYNCREPL            = "olcSyncrepl";
	public static final String ATTR_ACCESSTO            = "olcAccess";
	public static final String ATTR_DBCONFIG            = "olcDbConfig";
	public static final String ATTR_MAIL                = "mail";
	/**
	 * Keep in step with DEFAULT_BINARY_ATTRIBUTES, which names the same attribute for the JNDI
	 * binary list.
	 */
	public static final String ATTR_USERPKCS12          = "userPKCS12";

	// this is used for pseudo LDAP Schemas
	public static final String ATTR_PSEUDO_SCHEMA       = "schema=";

	// Default syntaxes - binary first
	public static final String SYNTAX_BINARY    = "1.3.6.1.4.1.1466.115.121.1.5";
	public static final String SYNTAX_BOOLEAN   = "1.3.6.1.4.1.1466.115.121.1.7";
	public static final String SYNTAX_CERTIFICATE   = "1.3.6.1.4.1.1466.115.121.1.8";
	public static final String SYNTAX_GENERALIZED_TIME = "1.3.6.1.4.1.1466.115.121.1.24";
	public static final String SYNTAX_POSTAL_ADDRESS   = "1.3.6.1.4.1.1466.115.121.1.41";

	public static final String SYNTAX_AUDIO    = "1.3.6.1.4.1.1466.115.121.1.4";
	public static final String SYNTAX_JPEG     = "1.3.6.1.4.1.1466.115.121.1.28";
	public static final String SYNTAX_PASSWORD = "1.3.6.1.4.1.1466.115.121.1.40";
	public static final String SYNTAX_CROSS_CERIFICATE = "1.3.6.1.4.1.1466.115.121.1.10";

	public static final String SYNTAX_INTEGER = "1.3.6.1.4.1.1466.115.121.1.27";
	public static final String SYNTAX_DN      = "1.3.6.1.4.1.1466.115.121.1.12";

	/**
	 * Attribute option appended to a name, e.g. "userCertificate" + BINARY_ID gives
	 * "userCertificate;binary".
	 */
	public static final String BINARY_ID = ";binary";


	// OC values used during searches
	/** the extensibleObject object class */
	public static final String OC_EXTENSIBLEOBJECT = "extensibleObject";
	/** this is an object with a OC=alias */
	public static final String OC_ALIAS = "alias";
	/** this is an object with at least a OC=top */
	public static final String OC_TOP   = "top";

	// Criteria and filters used in searches - for reference
	public static final String DEFAULT_BINARY_ATTRIBUTES = "userPKCS12";

	/**
	 * Matches every entry, since every entry has an objectClass; RETURN_ALL_ENTRIES holds the same
	 * text.
	 */
	public static final String FILTER_OBJECTCLASS = "(objectClass=*)";
	/**
	 * As an attribute list, "1.1" asks the server for no attributes, so only names come back.
	 */
	public static final String FILTER_NO_ATTRIBUTES = "1.1";
	/**
	 * "*" requests all user attributes and "+" all operational ones; UserProps.returnAttrs starts
	 * with the same pair.
	 */
	public static final String[] FILTER_USER_PLUS_OPS = { "*", "+"};

	/**
	 * Built from the ATTR_ constants so that a change to one of those names carries into these
	 * lists.
	 */
	public static final String[] FILTER_LDAP_SYNTAXES = { Jn.ATTR_LDAPSYNTAXES, Jn.ATTR_OBJECTCLASS,
															"subschemaSubEntry", "cn"};

	/**
	 * Single-attribute lists, so each schema part can be read on its own.
	 */
	public static final String[] FILTER_LDAP_MATCHINGRULES = { Jn.ATTR_MATCHINGRULES };

	public static final String[] FILTER_LDAP_OBJECTCLASSES = { Jn.ATTR_OBJECTCLASSES };

	public static final String[] FILTER_LDAP_ATTRIBUTETYPES = { Jn.ATTR_ATTRIBUTETYPES };

	public static final String RETURN_ALL_ENTRIES = "(objectClass=*)";

	// RootDse attributes & values
	//
	public static final String SUBSCHEMA_NAME = "subschemaSubentry";
};
