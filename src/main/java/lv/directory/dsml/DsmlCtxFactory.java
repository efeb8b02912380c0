package lv.directory.dsml;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI initial context factory for DSMLv2 servers. Named by {@code Jn.DEFAULT_DSML_CTX}; the
 * {@code java.naming.provider.url} of the environment is the http URL of the DSML service.
 */
public class DsmlCtxFactory implements InitialContextFactory {

	/**
	 * Opens a context on the DSML service named in the environment.
	 * @param environment the JNDI environment built by UserProps
	 * @return a {@link DsmlContext}
	 */
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new DsmlContext(environment);
	}
}
