/*
 * Serves the directory schema as a read-only tree, using the SchemaOps of a connected JDB for
 * listing and reading, and that broker's context for getLdapContext. Search and modify requests
 * come back with an exception set, and existence requests are returned unchanged.
 */
package lv.broker;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import lv.jndi.Jn;
import lv.jndi.SchemaOps;
import lv.jndi.UserProps;
import lv.ldap.Attr;
import lv.ldap.Entry;

/**
 * Read-only DataBroker giving access to the directory schema.
 */
public class SchemaDataBroker extends DataBroker  {
                SchemaOps schemaOps;
  JDB jndiBroker;

  public SchemaDataBroker(JDB jb) {
     registerDirectoryConnection(jb);
  }

  /**
   * Keeps the SchemaOps the JDB holds at this moment; if that JDB reconnects it gets a new
   * SchemaOps, which this broker sees only after this method runs again.
   */
  public void registerDirectoryConnection(JDB broker){
    jndiBroker = broker;
    schemaOps  = jndiBroker.getSchemaOps();
  }

  @Override
  public DataQuery search(UserProps up, String nodeDN, String filter, int searchLevel) {
   DataQuery  request = new DataQuery(up,Jn.SEARCH);
          return request.setException(new Exception("schemaOps rec. search - not allowed"));
  }

  @Override
  public DataQuery getChildren(UserProps cd, String nodeDN) { // list the schema entry names below nodeDN

      DataQuery dq =new DataQuery(cd, Jn.LIST,nodeDN);
      // Returns null rather than a query when no schema is available.
      if (schemaOps == null) return null;
      Entry entry = schemaOps.listEntryNames(dq.requestDN());
      // Now need to convert the entry's attribute values to a list of search results
          List<SearchResult> results = new ArrayList<>();
          Entry dummy = new Entry(schemaOps.getRawSchema().get("objectClass"),dq.requestDN());  // bit of a fiction, but used to enable return str OCs
          // Every value of every attribute becomes one result named schema= plus the value, so
          // value x gives schema=x, and all results share the one placeholder entry.
          for (Attr attr:entry){
            String[] strings = attr.getStringValues();
            for (String result:strings) results.add(new SearchResult("schema="+result, null,dummy));
      }
      return dq.setResult(results);
  }

  @Override
  public DataQuery entryExists( DataQuery request ) {
           // No check is made; the request comes back as given.
           return request;
  }

   @Override
   public DataQuery getEntry(UserProps up, String nodeDN) {
   DataQuery dq = new DataQuery(up, Jn.READENTRY,nodeDN);
   if (schemaOps == null) return null;
   Entry entry = schemaOps.readEntry(dq.requestDN);
   return dq.setEntry(entry);
  }

  @Override
  public DataQuery modifyEntry(UserProps up, Entry oldEntry, Entry newEntry) {
    DataQuery dq = new DataQuery(up, Jn.MODIFY,oldEntry,newEntry);
    return dq.setException(new NamingException("Unsupported operation - modify schema"));
  }

  @Override
  public LdapContext getLdapContext() {
    return jndiBroker.getLdapContext();
  }


  public boolean isModifiable() {
    return false;
  }

  @Override
  public SchemaOps getSchemaOps() {
                return schemaOps;
  }

  public DataQuery copyTreeBetweenWindows(UserProps cd,String nodeFrom,String nodeTo,boolean delete) {
    return new DataQuery(cd,Jn.COPY,nodeFrom,nodeTo);
  }
}
