package lv.jndi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.StartTlsResponse;

import lv.app.Viewer;
import lv.broker.DataQuery;
import lv.ldap.Entry;

/**
 * The plain directory operations on one LDAP context: list, read, search, exists, add, delete and
 * modify. No operation throws: a failure is set on the DataQuery, which is returned. The
 * operations run on the caller's thread, background threads included, so nothing here touches the
 * GUI.
 */
public class JNDIOps {

	/** The context every operation runs on. */
	private LdapContext ctx = null;
	/** Set only when the connection was opened with StartTLS. */
	private StartTlsResponse tls = null;

	/**
	 * Works on a context that is already open.
	 */
	public JNDIOps(LdapContext c) {
		ctx = c;
	}

	/**
	 * Opens the connection described by the user properties.
	 */
	public JNDIOps(Viewer viewer, UserProps up) throws NamingException {
		JNDIParams p = JNDILock.startJNDI(viewer, up.getJNDIEnvironment(), null, up);
		ctx = p.ctx;
		tls = p.tls;
	}

	public NameParser getBaseNameParser() throws NamingException {
		return ctx.getNameParser("");
	}

	public LdapContext getContext() {
		return ctx;
	}

	/**
	 * Ends StartTLS, if it was used, then closes the context.
	 */
	public void close() throws NamingException, IOException {
		if (tls != null) {
			tls.close();
		}
		ctx.close();
	}

	/**
	 * Lists the entries directly below the request DN, with their object classes.
	 */
	public DataQuery list(DataQuery rq) {
		SearchControls sc = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0,
				new String[] { Jn.ATTR_OBJECTCLASS }, false, false);
		return search(rq, Jn.FILTER_OBJECTCLASS, sc, null);
	}

	/**
	 * Searches with the filter, return attributes and alias mode of the request; scope 0 base,
	 * 1 one level, 2 subtree.
	 */
	public DataQuery rawSearch(DataQuery rq, int scope) {
		SearchControls sc = new SearchControls(scope, 0, 0, rq.returnAttrs, false, false);
		return search(rq, rq.filter(), sc, rq.up.aliasType);
	}

	/**
	 * Runs the search below the request DN. With a page size in the user properties the results
	 * are fetched page by page, and with an alias mode the aliases are dereferenced that way, on a
	 * separate instance of the context, so the controls and environment of the shared context stay
	 * untouched.
	 */
	private DataQuery search(DataQuery rq, String filter, SearchControls sc, String alias) {
		List<SearchResult> results = new ArrayList<>();
		int pageSize = (rq.up == null) ? 0 : rq.up.pageSize;
		LdapContext sctx = ctx;
		try {
			if (pageSize > 0 || alias != null) {
				sctx = ctx.newInstance(pageSize > 0 ? new Control[] { new PagedResultsControl(pageSize, Control.NONCRITICAL) } : null);
			}
			if (alias != null) {
				sctx.addToEnvironment(Jn.JNDI_DEREF_ALIASES, alias);
			}
			byte[] cookie = null;
			do {
				NamingEnumeration<SearchResult> en = sctx.search(name(rq.requestDN()), filter, sc);
				while (en.hasMore()) {
					results.add(en.next());
				}
				cookie = (pageSize > 0) ? getCookie(sctx) : null;
				if (cookie != null) {
					sctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.NONCRITICAL) });
				}
			} while (cookie != null);
			rq.setResult(results);
		} catch (NamingException | IOException e) {
			rq.setException(e);
		} finally {
			if (sctx != ctx) {
				try {
					sctx.close();
				} catch (NamingException e) {
					// the shared connection stays open; nothing to release here
				}
			}
		}
		rq.finish();
		return rq;
	}

	/**
	 * The cookie of the last page, or null when the server has no more entries.
	 */
	private byte[] getCookie(LdapContext sctx) throws NamingException {
		Control[] controls = sctx.getResponseControls();
		if (controls != null) {
			for (Control c : controls) {
				if (c instanceof PagedResultsResponseControl) {
					return ((PagedResultsResponseControl) c).getCookie();
				}
			}
		}
		return null;
	}

	/**
	 * Reads the entry at the request DN with the request's return attributes; "" reads the root
	 * DSE.
	 */
	public DataQuery read(DataQuery rq) {
		try {
			Attributes atts = ctx.getAttributes(name(rq.requestDN()), rq.returnAttrs);
			rq.setEntry(new Entry(atts, rq.requestDN()));
		} catch (NamingException e) {
			rq.setException(e);
		}
		rq.finish();
		return rq;
	}

	/**
	 * Sets the status of the request to whether the entry at the request DN exists.
	 */
	public DataQuery exists(DataQuery rq) {
		try {
			ctx.getAttributes(name(rq.requestDN()), new String[] { Jn.FILTER_NO_ATTRIBUTES });
			rq.setStatus(true);
		} catch (NameNotFoundException e) {
			rq.setStatus(false);
		} catch (NamingException e) {
			rq.setException(e);
		}
		rq.finish();
		return rq;
	}

	/**
	 * Adds the new entry of the request at the request DN.
	 */
	public DataQuery addEntry(DataQuery rq) {
		try {
			ctx.createSubcontext(name(rq.requestDN()), rq.newEntry()).close();
		} catch (NamingException e) {
			rq.setException(e);
		}
		rq.finish();
		return rq;
	}

	/**
	 * Deletes the single entry at the request DN.
	 */
	public DataQuery deleteEntry(DataQuery rq) {
		try {
			ctx.destroySubcontext(name(rq.requestDN()));
		} catch (NamingException e) {
			rq.setException(e);
		}
		rq.finish();
		return rq;
	}

	/**
	 * Applies the modifications to the entry at the request DN in one modify operation.
	 */
	public DataQuery modifyAttributes(DataQuery rq, ModificationItem[] mods) {
		try {
			ctx.modifyAttributes(name(rq.requestDN()), mods);
		} catch (NamingException e) {
			rq.setException(e);
		}
		rq.finish();
		return rq;
	}

	/**
	 * A DN as an LDAP name, so that JNDI does not read characters such as '/' as composite name
	 * syntax.
	 */
	private static Name name(String dn) throws NamingException {
		return new LdapName(dn);
	}
}
