package lv.broker;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import lv.jndi.SchemaOps;
import lv.jndi.UserProps;
import lv.ldap.Entry;

/**
 * DataBrokers provide access to data sources; they handle search, entry, children, modify and existence requests.
 */
public interface DataBrokerQueryInterface {
    public LdapContext getLdapContext() throws NamingException;

    public DataBroker getBroker();

    /**
     * Results and failures come back inside the returned DataQuery; the brokers here set an
     * exception on it rather than throwing.
     */
    public DataQuery search(UserProps ds, String dn, String filter, int searchLevel);

    public DataQuery entryExists(DataQuery dq);

    public DataQuery modifyEntry(UserProps cd, Entry oldEntry, Entry newEntry);

    public DataQuery getChildren(UserProps ds, String dn);

    public DataQuery getEntry(UserProps ds, String dn);

    public SchemaOps getSchemaOps();
}
