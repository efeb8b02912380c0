package lv.tls;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import lv.app.App;
import lv.log.Log;

/**
 * Host name verifier for StartTLS in the Any and User TLS modes; JNDI calls it when the server
 * certificate does not match the host name. Any accepts; User shows the certificate and lets the
 * user decide.
 */
public class TLSHostVerifier implements HostnameVerifier {

	public boolean verify(String hostname, SSLSession session) {
		if (App.lastUP != null && App.lastUP.tlsAny)
			return true;
		Log.log.warning("Server certificate does not match host name " + hostname);
		try {
			Certificate[] peer = session.getPeerCertificates();
			if (peer.length > 0 && peer[0] instanceof X509Certificate)
				return TLSSocket.askUser((X509Certificate) peer[0]);
		}
		catch (SSLPeerUnverifiedException e) {
			Log.log.warning("No server certificate: " + e.getMessage());
		}
		return false;
	}
}
