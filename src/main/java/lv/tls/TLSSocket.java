package lv.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.swing.SwingUtilities;

import lv.app.App;
import lv.cert.CertViewer;
import lv.jndi.Jn;
import lv.jndi.UserProps;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * The application's SSLSocketFactory for LDAPS and StartTLS. Its settings come from the
 * connection being opened (App.lastUP and App.lastViewer, set by JNDILock just before connecting):
 * the TLS mode decides the trust (Check: the JVM's trust store; Any: every server; User: the JVM's
 * trust store, and the user decides about a certificate that fails; KS: the user's trusted
 * keystore, app property user.cacerts), and with a client certificate the key of the client
 * keystore (UserProps.clientKSPath) is presented.
 */
public class TLSSocket extends SSLSocketFactory {

	/**
	 * Certificates the user accepted in User mode; they stay trusted for the rest of the session,
	 * so each further connection to the same server does not ask again.
	 */
	private static final Set<X509Certificate> accepted = Collections.synchronizedSet(new HashSet<X509Certificate>());

	private SSLSocketFactory factory;

	public TLSSocket() {
		UserProps up = App.lastUP;
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(getKeyManagers(up), getTrustManagers(up), null);
			factory = ctx.getSocketFactory();
		}
		catch (GeneralSecurityException | IOException e) {
			Log.log.severe("TLS setup failed: " + e.getMessage());
			throw new IllegalStateException("TLS setup failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The JNDI LDAP provider gets its socket factory by calling getDefault() on the class named
	 * in java.naming.ldap.factory.socket, so this class must declare its own.
	 */
	public static SocketFactory getDefault() {
		return new TLSSocket();
	}

	/**
	 * Key managers for the client keystore, or null (no client certificate).
	 */
	private static KeyManager[] getKeyManagers(UserProps up) throws GeneralSecurityException, IOException {
		if (up == null || !up.clientCert || up.clientKSPath == null)
			return null;
		// KeystoreManager.openKS leaves the password that opened the store in this property.
		char[] pw = System.getProperty(Jn.JNDI_CLIENT_KEYSTORE_PW, "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(up.clientKSPath)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		try {
			kmf.init(ks, pw);
		}
		catch (UnrecoverableKeyException e) {
			// keys stored before KeystoreManager protected them with the store password are under "changeit"
			kmf.init(ks, "changeit".toCharArray());
		}
		return kmf.getKeyManagers();
	}

	/**
	 * Trust managers for the TLS mode; null means the JVM's default trust (Check).
	 */
	private static TrustManager[] getTrustManagers(UserProps up) throws GeneralSecurityException, IOException {
		if (up == null || !up.tlsUser)
			return null;
		if (up.tlsAny)
			return new TrustManager[] { new AnyTrust() };
		if (up.tlsUserKS) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadUserKS());
			return tmf.getTrustManagers();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509ExtendedTrustManager)
				return new TrustManager[] { new UserTrust((X509ExtendedTrustManager) tm) };
		}
		throw new GeneralSecurityException("No X.509 trust manager available");
	}

	/**
	 * Loads user.cacerts with the default password "changeit", asking the user for the password
	 * when that one is wrong.
	 */
	private static KeyStore loadUserKS() throws GeneralSecurityException, IOException {
		String fn = App.appProps.getProperty("user.cacerts");
		if (fn == null)
			throw new IOException("User Trusted Keystore not configured");
		char[] pw = "changeit".toCharArray();
		for (boolean first = true;; first = false) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream in = new FileInputStream(fn)) {
				ks.load(in, pw);
				return ks;
			}
			catch (IOException e) {
				// a wrong password shows as an IOException caused by UnrecoverableKeyException
				if (!first || !(e.getCause() instanceof UnrecoverableKeyException))
					throw e;
			}
			pw = onSwingThread(new SwingCall<char[]>() {
				public void run() {
					result = StdUtils.getPassword(App.lastViewer,
					        Translate.get("Enter the password for the User's Trusted KeyStore: "));
				}
			});
			if (pw == null)
				throw new IOException("No password for User Trusted Keystore " + fn);
		}
	}

	/**
	 * Shows the certificate in CertViewer (App.CERT_DECIDE) on the Swing thread, unless the user
	 * already accepted it.
	 * @return true if the user accepts the certificate
	 */
	static boolean askUser(X509Certificate cert) {
		if (accepted.contains(cert))
			return true;
		Boolean ok;
		try {
			ok = onSwingThread(new SwingCall<Boolean>() {
				public void run() {
					result = new CertViewer(App.lastViewer, cert, "cert-import.html", App.CERT_DECIDE).isAccepted();
				}
			});
		}
		catch (IOException e) {
			Log.log.warning("Certificate prompt failed: " + e.getMessage());
			return false;
		}
		if (ok)
			accepted.add(cert);
		return ok;
	}

	/**
	 * A dialog whose run() sets the result.
	 */
	private static abstract class SwingCall<T> implements Runnable {
		T result;
	}

	/**
	 * Runs a dialog on the Swing thread and waits for its result.
	 */
	private static <T> T onSwingThread(SwingCall<T> c) throws IOException {
		if (SwingUtilities.isEventDispatchThread())
			c.run();
		else
			try {
				SwingUtilities.invokeAndWait(c);
			}
			catch (InterruptedException | InvocationTargetException e) {
				throw new IOException(e);
			}
		return c.result;
	}

	/**
	 * Trusts every server certificate. Extended, so JSSE does not add its own host name check.
	 */
	private static class AnyTrust extends X509ExtendedTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) { }
		public void checkServerTrusted(X509Certificate[] chain, String authType) { }
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Validates with the JVM's trust manager; a server certificate that fails (untrusted, expired
	 * or, on LDAPS, for another host) is shown to the user, who may accept it.
	 */
	private static class UserTrust extends X509ExtendedTrustManager {
		private final X509ExtendedTrustManager tm;

		UserTrust(X509ExtendedTrustManager tm) {
			this.tm = tm;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkClientTrusted(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			tm.checkClientTrusted(chain, authType, socket);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			tm.checkClientTrusted(chain, authType, engine);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				tm.checkServerTrusted(chain, authType);
			}
			catch (CertificateException e) {
				decide(chain, e);
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			try {
				tm.checkServerTrusted(chain, authType, socket);
			}
			catch (CertificateException e) {
				decide(chain, e);
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			try {
				tm.checkServerTrusted(chain, authType, engine);
			}
			catch (CertificateException e) {
				decide(chain, e);
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}

		private void decide(X509Certificate[] chain, CertificateException e) throws CertificateException {
			Log.log.warning("Server certificate not trusted: " + e.getMessage());
			if (chain == null || chain.length == 0 || !askUser(chain[0]))
				throw e;
		}
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over a connected socket (StartTLS).
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	/**
	 * An unconnected socket, used by JNDI when a connect timeout is set.
	 */
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	/**
	 * LDAPS. The handshake is made here, on the connecting thread, with the host check JNDI would
	 * set: left to itself, JNDI's reader thread may make it while the connecting (Swing) thread
	 * waits to send, and a User mode question on the Swing thread would then never be answered.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		SSLSocket s = (SSLSocket) factory.createSocket(host, port);
		try {
			SSLParameters params = s.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("LDAPS");
			s.setSSLParameters(params);
			s.startHandshake();
		}
		catch (IOException e) {
			s.close();
			throw e;
		}
		return s;
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
