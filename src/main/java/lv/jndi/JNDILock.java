/*
 * Opens an LDAP context, optionally upgraded with StartTLS, while holding one static lock, so
 * connection starts run one at a time. It also records the settings and viewer of the latest
 * attempt in App.
 */
package lv.jndi;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import lv.app.App;
import lv.app.Viewer;
import lv.tls.TLSHostVerifier;
import lv.tls.TLSSocket;

public class JNDILock {

	private static Lock lock = new ReentrantLock();

	public static JNDIParams startJNDI(
			Viewer viewer, Hashtable<String,Object> env, Control[] ctls, UserProps up)
					throws NamingException, CommunicationException{

		// The lock is taken before the try so that the unlock in the finally block always pairs
		// with it, even on failure.
		lock.lock();
		JNDIParams p = new JNDIParams();
		// remember the last connection settings
		App.lastUP = up;
		App.lastViewer = viewer;

		try{
			p.ctx = new InitialLdapContext(env, ctls);
			if ( up.startTLS ){
				p.tls = (StartTlsResponse)p.ctx.extendedOperation(new StartTlsRequest());
				// The custom host verifier is set only when tlsUser is on and tlsUserKS is off.
				if (( up.tlsUser ) && ( !up.tlsUserKS )){
					p.tls.setHostnameVerifier(new TLSHostVerifier());
				}
				p.tls.negotiate(new TLSSocket());
				if ( up.simpleSecurity ) {
					up.setupSimpleSecurityProperties(p.ctx);
				}
			}
		}
		catch(IOException e){
			// An IOException from StartTLS is reported as a StartTLS failure. Any other error,
			// including a NamingException from creating the context, is reported as a connection
			// failure. Both paths first close whatever was opened.
			close(p);
			throw new NamingException( "StartTLS fail:" + e.getMessage());
			}
		catch(Exception e){
			close(p);
			throw new NamingException( "Connection fail:" + e.getMessage());
			}
		finally{
			lock.unlock();
			}
		return p;
		}

	/**
	 * Closes what a failed start opened: the TLS session, then the context.
	 */
	private static void close(JNDIParams p) {
		// Close errors are ignored so callers see the original failure.
		try {
			if (p.tls != null)
				p.tls.close();
		}
		catch(IOException e){ }
		try {
			if (p.ctx != null)
				p.ctx.close();
		}
		catch(NamingException e){ }
		}
	}
