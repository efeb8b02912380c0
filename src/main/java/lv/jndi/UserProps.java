package lv.jndi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import lv.app.App;
import lv.app.Viewer;
import lv.gui.AuthPrompt;
import lv.gui.Gn;
import lv.log.Log;
import lv.pods.AuthInfo;
import lv.utils.Translate;

/**
 * UserProperty class for connection parameters.   <BR><BR> Type can be 1=OLC, 2=RootDSE, 3=User, 4=Schema, 0=Search
 */

public class UserProps {
	// immutables
	//
	public String baseDN = "";
	/** LDAP version 2 or 3. */
	public int version = 3;
	/** Ldap or DSML */
	public String protocol = Jn.LDAP;
	/** the connection url, e.g. ldap://machine:port */
	public String url = "";
	/** The DN to authenticate with */
	public String authDN = "";
	/** The password to use */
	public char[] pwd = null;
	/** e.g. "Follow" etc. - set to lower case */
	public String referralType = App.LV_REF_IGNORE.toLowerCase();
	/** e.g. "Always" etc. - set to lower case */
	public String aliasType = App.LV_DEREF_ALWAYS.toLowerCase();

	/** Hold the attributes to be returned by a connection operation. */
	public String[] returnAttrs = new String[]{"*", "+"};
	/** EX discovers DITs if true */
	public boolean discoverDITs = false;
	/** Discover rootDSE if true */
	public boolean rootDSE = false;
	/** value passed to JNDI for the deleteRDN property */
	public String deleteRDN = "FALSE";
	/**
	 *  Ldap type hint for an OLC DIT. Defaults to false.
	 */
	public boolean olcDIT = false;
	/** Sort mode for the DIT in the explorer window. */
	public int treeSort = 0;
	/**
	 * read timeout for connections.
	 */
	public int timeout = 0;
	/**
	 * page size for paged searches.
	 */
	public int pageSize = 0;
	/**
	 * control the use of simple authentication with authDN and pwd in the environment.
	 **/
	public boolean simpleSecurity = false;
	/**  if true use an SSL connection */
	public boolean useTLS = false;
	/**  if true use StartTLS */
	public boolean startTLS = false;

	/** Interprets useTLS flag to use user specified socket factory.    */
	public boolean tlsUser = false;
	/** Means useTLS is on, but that we are accepting any cert from any source. */
	public boolean tlsAny = false;
	/** Use the special user keystore (JKS) from the {@code user.cacerts} app property */
	public boolean tlsUserKS = false;
	/** If true switches on Verbose SSL debugging in JNDI on a connect call (must have useTLS) */
	public boolean sslTracing = false;
	/** use the application TLS socket factory for a client certificate */
	public boolean clientCert = false;
	/**
	 * Keystore path used with clientCert; the copy constructor does not carry it over.
	 */
	public String clientKSPath = null;

	/** if true use GSSAPI authentication. */
	public boolean useGSSAPI = false;

	/** Any properties added by the user via a properties file will be in here */
	public Properties extraProperties = null;
	/** Used with the App to hold the profiles list and the current profile props. */
	public Properties profile = null;
	/** Holds the name of the profile for this connection. */
	public String profileName = "";
	/** if <code>true</code> the changes to data will not be written back to the server */
	public boolean readOnly = false;
	/** determines the type of {@code UserProps} this is: {@code 0=Search, 1=OLC, 2=RootDSE, 3=User, 4=Schema } */
	public int upType;
	// some entries are of the type we get from the Tree Sources here
	public int treeSource = 0;


	/**
	 * Default constructor
	 * @param type type of connection. values for this are :
	 * <br>{@code 1=OLC, 2=RootDSE, 3=User, 4=Schema. }
	 */
	public UserProps(int type) {
		// upType is stored even when the type is invalid; only a warning is logged.
		upType = type;
		switch (type) {
			// got to build this up by default incl. type
			case App.UP_ROOT: // RootDSE
				break;
			case App.UP_OLC: // OLC
				// fallthru
			case App.UP_USER: // User
				break;
			// Schema is the only type that gets a non-empty baseDN by default.
			case App.UP_SCHEMA: // Schema
				// don't leave home without the subschemaSubentry
				baseDN = "cn=SubSchema";
				break;
			default:
				Log.log.warning("Invalid CD type=" + type);
		}
	}


	/**
	 * Copy some of the contents of proposed User Properties into a new structure.
	 * Authentication details are only copied for Search and Schema types.
	 *
	 * @param up - Existing User Properties to copy
	 * @param type - type of connection
	 */
	public UserProps(UserProps up, int type) {
		// Fields not assigned below, such as baseDN, deleteRDN, olcDIT, extraProperties and the
		// tlsUser/clientCert options, keep their defaults in the copy.
		upType = type;
		// main stuff
		//
		version = up.version;
		protocol = up.protocol;
		url = up.url;
		referralType = up.referralType;
		aliasType = up.aliasType;
		// The array is shared, not copied; updateFromOptionsMenu assigns a new array, so the other
		// object keeps its own.
		returnAttrs = up.returnAttrs;
		treeSort = up.treeSort;
		timeout = up.timeout;
		pageSize = up.pageSize;
		profile = up.profile;
		profileName = up.profileName;
		readOnly = up.readOnly;
		useTLS = up.useTLS;
		startTLS = up.startTLS;

		switch (type) {
			// No break: Search falls through to Schema so both receive the credentials.
			case App.UP_SEARCH: // Search
				// pass on the last known authentication parameters
			case App.UP_SCHEMA: // Schema
				authDN = up.authDN;
				// The same char array is shared with the source object.
				pwd = up.pwd;
				simpleSecurity = up.simpleSecurity;
				useGSSAPI = up.useGSSAPI;
				break;
			case App.UP_ROOT: // RootDSE
				// EMPTY- take default values
				break;
			case App.UP_OLC: // OLC
				break;
			case App.UP_USER: // User
				// EMPTY- take default values
				break;
			default:
				Log.log.warning("Invalid CD type=" + type);
		}
	}

	/**
	 *  clears any secret data held in plaintext either for security or re-entry.
	 */
	public void clearPasswords() {
		// Only the reference is dropped; the characters are not overwritten, and a copy made from
		// this object still holds the array.
		pwd = null;
	}

	/**
	 * Takes care of hosts beginning with ldap://, ldaps://, http:// or dsml:// and
	 * sets the {@code url} accordingly.
	 * Includes TLS determination.
	 * @param server - hostname or IP addr
	 * @param port - port number
	 * @param name - DSML name
	 * @param useTLS - use ldaps:// for LDAP connections.
	 */
	public void setURL(String server, String port, String name, boolean useTLS) {
		if (protocol == Jn.LDAP) {
			if (server.toLowerCase().startsWith("ldap://")) {
				if (useTLS) {
					url = server.replaceFirst("ldap://", "ldaps://") + ":" + port;
				} else {
					url = server + ":" + port;
				}
			} else if (server.toLowerCase().startsWith("ldaps://")) {
				if (useTLS) {
					url = server + ":" + port;
				} else {
					url = server.replaceFirst("ldaps://", "ldap://") + ":" + port;
				}
			} else {
				if (useTLS) {
					url = "ldaps://" + server + ":" + port;
				} else {
					url = "ldap://" + server + ":" + port;
				}
			}
		} else if (protocol == Jn.DSML) {

			if (server.toLowerCase().startsWith("http://")) {
				url = server + ":" + port;
			} else if (server.toLowerCase().startsWith("dsml://")) {
				url = "http://" + server.substring(7) + ":" + port;
			} else if (server.toLowerCase().startsWith("ldap://")) {
				url = "http://" + server.substring(7) + ":" + port;
			} else {
				url = "http://" + server + ":" + port;
			}

			// append DSML name if present
			if (name != null && !name.equals("")) {
				if (name.startsWith("/")) {
					url += name;
				} else {
					url += "/" + name;
				}
			}
		}
	}

	/**
	 * gets the contained type of {@code UserProps}. Values for this are:
	 * <br>{@code 1=OLC, 2=RootDSE, 3=User, 4=Schema. }
	 *
	 * @return the type identifying the current values constraints and permitted operations
	 */
	public int getType() {
		return upType;
	}

	/**
	 * gets the url for this connection
	 *
	 * @return the url
	 */
	public String getURL() {
		return url;
	}
	/**
	 * shorthand string form of the {@code UserProps} type. Values for this are:
	 * <br>{@code "Search", "OLC", "RootDSE", "User", "Schema" }
	 *
	 * @return the name identifying the current values constraints and permitted operations
	 */
	public String getUPString() {
		if (upType == App.UP_SCHEMA) {
			return "Schema";
		} else if (upType == App.UP_USER) {
			return "User";
		} else if (upType == App.UP_ROOT) {
			return "RootDSE";
		} else if (upType == App.UP_OLC) {
			return "OLC";
		} else if (upType == App.UP_SEARCH) {
			return "Search";
		} else {
			return "unknown";
		}
	}

	/**
	 * Builds the JNDI environment for a connection from these properties.
	 *
	 * @return the JNDI environment
	 */
	public Hashtable<String, Object> getJNDIEnvironment() throws NamingException {
		// Runs first so a bad version throws before any environment is built, and null referral or
		// alias types get their defaults.
		checkData();
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		// JNDI params - all connections
		setupBasicProperties(env);
		// With StartTLS the credentials are kept out of the initial environment.
		if (simpleSecurity && !startTLS) {
			setupSimpleSecurityProperties(env);
		}
		if (useTLS || startTLS) {
			setupSSLProperties(env);
		}
		// set up gssapi needs more work
		if (useGSSAPI) {
			Log.log.warning("GSSAPI Required - ouch");
			// Overrides "none" or "simple" set above; a principal and credentials from simple
			// security can remain alongside.
			env.put("java.naming.security.authentication", "GSSAPI");
			env.put("javax.security.sasl.qop", "auth-conf");
		}
		// Extra properties go last, so they override any key set above.
		if (extraProperties != null) {
			String key = null;
			String val = null;
			for (Enumeration<?> e = extraProperties.keys(); e.hasMoreElements();) {
				try {
					// A non-String key throws here and is skipped; a non-String value gives null
					// from getProperty and is skipped too.
					key = (String) e.nextElement();
					val = extraProperties.getProperty(key);
					if (val != null) {
						env.put(key, val);
					}
				} catch (ClassCastException ce) {
					Log.log.warning("getJNDIEnvironment error");
				}
			}
		}
		return env;
	}

	/**
	 * set up basic properties for contexts.
	 * The {@code java.naming.factory.initial} property is
	 * set to lv.directory.dsml.DsmlCtxFactory for Dsml servers and
	 * com.sun.jndi.ldap.LdapCtxFactory for Ldap servers.
	 */
	public void setupBasicProperties(Hashtable<String, Object> env) throws NamingException {
		if (url == null) {
			throw new NamingException("URL not specified in openContext()!");
		}
		// Any other protocol leaves INITIAL_CONTEXT_FACTORY unset.
		if (protocol == Jn.DSML) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, Jn.DEFAULT_DSML_CTX);
		} else if (protocol == Jn.LDAP) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, Jn.DEFAULT_CTX);
		}

		env.put(Jn.JNDI_VERSION, String.valueOf(version));
		env.put(Jn.JNDI_DELETE_RDN, deleteRDN);
		env.put(Context.REFERRAL, referralType);
		env.put(Jn.JNDI_BINARY_ATTRIBUTES, Jn.DEFAULT_BINARY_ATTRIBUTES);

		env.put(Jn.JNDI_DEREF_ALIASES, aliasType);
		// anonymous by default
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		// the provider URL
		env.put(Context.PROVIDER_URL, url);
		// read timeout: the profile gives seconds, JNDI takes milliseconds
		env.put(Jn.JNDI_TIMEOUT, Integer.toString(timeout * 1000));
	}

	/**
	 * set up simple security properties for contexts
	 */
	private void setupSimpleSecurityProperties(Hashtable<String, Object> env) {
		env.put(Context.SECURITY_AUTHENTICATION, Jn.JNDI_SIMPLE);
		env.put(Context.SECURITY_PRINCIPAL, authDN);
		// pwd must be set before this call; the password goes into the environment as a String.
		env.put(Context.SECURITY_CREDENTIALS, new String(pwd));
	}

	/**
	   * adds simple security principal to existing LdapContext
	   * @param ldapCtx existing context
	 */
	public void setupSimpleSecurityProperties(LdapContext ldapCtx) {
		try {
			// A failure is only logged; the caller cannot tell whether the change was applied.
			ldapCtx.addToEnvironment(Context.SECURITY_AUTHENTICATION, Jn.JNDI_SIMPLE);
			ldapCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, authDN);
			ldapCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, new String(pwd));
		} catch (NamingException ne) {
			Log.log.severe("Error in change authentication " + ne.getMessage());
		}


	}

	/**
	* resets properties to anonymous access
	* @param ldapCtx existing context
	 */
	public void setupAnonymousProperties(LdapContext ldapCtx) {
		try {
			ldapCtx.addToEnvironment(Context.SECURITY_AUTHENTICATION, Jn.JNDI_NONE);
			ldapCtx.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
			ldapCtx.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
		} catch (NamingException ne) {
			Log.log.severe("Error in change authentication " + ne.getMessage());
		}
	}
	   /**
	 * Modify properties from an options menu command.
	 * @param opt menu command chosen
	 * @param on is option selected true or false
	 * @param ctx connection whose properties should change
	 */
	public void updateFromOptionsMenu(int opt, boolean on, LdapContext ctx) {
		// Deselect events are ignored; only the item being selected changes state.
		if (!on) {
			return;
		}

		// A null context returns before the switch, so returnAttrs is not updated either.
		if (ctx == null) {
			return;
		}

		String referral = null;
		String alias = null;
		switch (opt) {
			// Referrals
			case Gn.RADIO_REF_IGNORE:
				referral = App.LV_REF_IGNORE.toLowerCase();
				break;
			case Gn.RADIO_REF_FOLLOW:
				referral = App.LV_REF_FOLLOW.toLowerCase();
				break;
			// Aliases
			case Gn.RADIO_DEREF_ALWAYS:
				alias = App.LV_DEREF_ALWAYS.toLowerCase();
				break;
			case Gn.RADIO_DEREF_NEVER:
				alias = App.LV_DEREF_NEVER.toLowerCase();
				break;
			case Gn.RADIO_DEREF_SEARCHING:
				alias = App.LV_DEREF_SEARCHING.toLowerCase();
				break;
			case Gn.RADIO_DEREF_FINDING:
				alias = App.LV_DEREF_FINDING.toLowerCase();
				break;
			// return Attrs
			case Gn.RADIO_ATTR_USER:
				returnAttrs = new String[]{"*"};
				break;
			case Gn.RADIO_ATTR_OPERATIONAL:
				returnAttrs = new String[]{"+"};
				break;
			case Gn.RADIO_ATTR_BOTH:
				returnAttrs = new String[]{"*", "+"};
				break;
			default:
				Log.log.warning("Item not handled=" + opt);
				return;
		}
		try {
			if (referral != null) {
				ctx.addToEnvironment(Context.REFERRAL, referral);
				referralType = referral;
			} else if (alias != null) {
				ctx.addToEnvironment(Jn.JNDI_DEREF_ALIASES, alias);
				aliasType = alias;
			}
		} catch (Exception ce) {
			Log.log.severe("Error in Menu Change " + ce.getMessage());
		}
	}

	/**
	 * caller for AuthPrompt in case of auth errors
	  * @param vw viewer to use as the parent of the Auth prompt.
	  * @return true if new credentials were entered
	 */
	public boolean authError(Viewer vw, int application, Exception e,  LdapContext ctx) {
		// LDAP result code 49 is invalidCredentials and 48 is inappropriateAuthentication; any
		// other error returns false without prompting.
		String emsg = e.getMessage().toLowerCase();
		String msg = Translate.get("Unknown Authentication failure. Please review or enter new credentials.");
		String prompt = null;

		if (emsg.contains("code 49") || emsg.contains("code 48")) {

			prompt = authDN;
			msg = Translate.get("The server authentication has failed due to invalid credentials. Please review or enter correct details.");
		} else {
			return false;
		}

		AuthPrompt ap = new AuthPrompt(vw, prompt, msg, "auth-invalid.html");
		AuthInfo ai = ap.getInfo();
		// A cancelled or empty password leaves authDN and pwd unchanged.
		if (ai.pw == null || ai.pw.length == 0) {
			return false;
		} else {
			// prompt is non-null here because only codes 49 and 48 reach this point; the DN is
			// compared ignoring case, so only a different DN replaces authDN.
			if (!prompt.equalsIgnoreCase(ai.authDN)) {
				authDN = ai.authDN;
			}
			pwd = ai.pw;
		}

		// perform the property update if context were available
		if (ctx != null) {
			setupSimpleSecurityProperties(ctx);
		}

		return true;
	}

	/**
	 *  prepare the ssl environment for a connection
	 * @param env Hashtable to expose to socket factories
	 */
	public void setupSSLProperties(Hashtable<String, Object> env) {
		// javax.net.debug is JVM-wide, so it is reset on every call and tracing from an earlier
		// connection does not carry over unless sslTracing is set again.
		System.setProperty(Jn.JNDI_DEBUG, Jn.TLS_DEBUG_OFF);
		if (useTLS) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			// The factory chosen here can be replaced by the tlsUser branch below.
			if (clientCert) {
				env.put(Jn.JNDI_SOCKET_FACTORY, Jn.APP_TLS_SOCKET_FACTORY);  // lv.tls.TLSSocket
			} else {
				env.put(Jn.JNDI_SOCKET_FACTORY, Jn.DEFAULT_TLS_SOCKET_FACTORY); // javax.net.ssl.SSLSocketFactory
			}
		}
		// if TLSUser and not startTLS
		if (tlsUser && !startTLS) {
			if (!tlsAny) {
				if (tlsUserKS) {
					// TLSSocket loads user.cacerts itself: JSSE reads javax.net.ssl.trustStore only
					// once per JVM, and without its password a PKCS12 store yields no certificates.
					env.put(Jn.JNDI_SOCKET_FACTORY, Jn.APP_TLS_SOCKET_FACTORY);
				} else {
					env.put(Jn.JNDI_SOCKET_FACTORY, Jn.APP_TLS_SOCKET_FACTORY);
				}
			} else {
				env.put(Jn.JNDI_SOCKET_FACTORY, Jn.APP_TLS_SOCKET_FACTORY);
			}
		}

		// ssl tracing
		if (sslTracing) {  // "ssl,trustmanager"
			System.setProperty(Jn.JNDI_DEBUG, Jn.TLS_DEBUG_BASIC);
		}
	}

	/**
	 * checks required params (url, version, referral type).
	 * no connection made in this method.
	 *
	 * @exception NamingException if a bad value is found
	 */
	public void checkData() throws NamingException {
		if (url == null) {
			throw new NamingException("URL not specified in CD()!");
		}

		// Only versions 2 and 3 are accepted.
		if (version < 2 || version > 3) {
			throw new NamingException("Incorrect ldap Version! (was " + version + ")");
		}

		// Null types are replaced here with follow and finding, changing this object's fields.
		if (referralType == null) {
			referralType = "follow";
		}

		if (aliasType == null) {
			aliasType = "finding";
		}

		if ("followignore".indexOf(referralType.toLowerCase()) == -1) {
			throw new NamingException("unknown referral type: " + referralType + " (setting to 'follow')");
		}
	}


};
