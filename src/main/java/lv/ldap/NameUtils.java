package lv.ldap;

import javax.naming.ldap.Rdn;

/**
 * Helpers for the parts of LDAP names.
 */
public class NameUtils {

    /**
     * Escapes an attribute value for use in an RDN (RFC 4514), e.g. "a,b" gives "a\,b".
     */
    public static String escape(final String value) {
        return Rdn.escapeValue(value);
    }
}
