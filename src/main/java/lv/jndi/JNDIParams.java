package lv.jndi;

import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsResponse;

/**
 * Data holder for the context and TLS response of a started connection.
 */

public class JNDIParams {

	public LdapContext ctx = null;
	/**
	 * Remains null unless StartTLS was requested.
	 */
	public StartTlsResponse tls = null;

	public JNDIParams( ){}
}
