package lv.broker;

import javax.naming.ldap.LdapContext;

/**
 * Common base of the data sources a tree talks to (JDB, SchemaDataBroker). Every request of the
 * query interface comes back as a DataQuery holding its result or its exception.
 */
public abstract class DataBroker implements DataBrokerQueryInterface {

  @Override
  public DataBroker getBroker() {
    return this;
  }

  /**
   * Narrowed from the interface: no NamingException, and null while not connected.
   */
  @Override
  public abstract LdapContext getLdapContext();
}
