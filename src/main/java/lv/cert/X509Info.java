package lv.cert;

import java.security.cert.X509Certificate;

/**
 * A holder with public fields only, all null or false except version 1; nothing is derived from
 * x509Cert.
 */
public class X509Info {
	/**
	 * The serial number for a certificate
	 */
	public String serial = null;
	/**
	 * The Distinguished Name of the Issuer
	 */
	public String issuer = null;
	/**
	 * The Distinguished Name of the Subject
	 */
	public String subject = null;
	/**
	 * The Subject Alternative Name for the Subject's DN 
	 */
	public String san = null;
	public boolean ca = false;
	public boolean key = false;
	/**
	 * The actual x509Certificate related to this info-record.
	 */
	public X509Certificate x509Cert = null;
	public String alias = null;
	public int version = 1;

	/**
	 * Sets only the alias; every other field keeps its default.
	 */
	public X509Info(String alias) {
		this.alias = alias;
	}
	
	public X509Info() {
	}
}
