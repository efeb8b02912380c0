/*
 * Connects to an LDAP or DSML directory through an AdvOps object and forwards list, search, read,
 * existence, add and modify requests to it, each wrapped in a DataQuery that carries the user
 * properties and an operation code. connect must succeed before the request methods are used,
 * since they call dirOps directly. openConnection fills ctx, dirOps and schemaOps together and
 * disconnect clears them. The RootDSE helpers read the entry with an empty DN to find naming
 * contexts and server vendor information.
 */
package lv.broker;

import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import lv.app.App;
import lv.app.Viewer;
import lv.jndi.AdvOps;
import lv.jndi.Jn;
import lv.jndi.SchemaOps;
import lv.jndi.UserProps;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.log.Log;

public class JDB extends DataBroker {
  private LdapContext ctx;  // used for all directory interaction
  private boolean tracing = false;
  private Viewer viewer = null;
  static int threadID = 1;
  static final boolean DEBUGTHREADS = false;
  private AdvOps dirOps = null;
  private SchemaOps schemaOps = null;

  public JDB(Viewer browser) {
    viewer = browser;
  }

  /**
   * Takes over the connection of an already connected broker instead of opening a new one.
   */
  public JDB(Viewer browser, JDB cloneMe) {
    viewer = browser;
    registerDirectoryConnection(cloneMe);
  }

  /**
   * Copies references, not connections: both brokers then use the same context, AdvOps and
   * SchemaOps, so a disconnect on either closes the AdvOps the other still holds.
   */
  public void registerDirectoryConnection(JDB cloneMe) {
    ctx = cloneMe.ctx;
    tracing = cloneMe.tracing;
    dirOps = cloneMe.dirOps;
    schemaOps = cloneMe.schemaOps;
  }

  public DataQuery connect(UserProps up) {
    DataQuery openCon = new DataQuery(up, Jn.CONNECT);
        return openConnection(openCon,true);
  }

  /**
   * disconnect runs first so an earlier connection is closed before a new one is made. The first
   * flag allows one retry: if authError accepts the failure, the stored exception is cleared and
   * the connection is attempted again with first false, so a second failure is logged and returned
   * without another retry.
   */
  protected DataQuery openConnection(DataQuery dq, boolean first) {
          disconnect();
      try {
      openConnection(dq.up);
      } catch (Exception ne) {
        // Need to refresh and retry if this is first
        if (first){
          if (dq.up.authError(viewer,App.LV_AUTH_JDB,ne,ctx)){
            dq.setException(null);
            // re-run without doing any more exception protection
            openConnection(dq,false);
          }else{
                // we want to tell the user their DN/Password was rejected
            // use original exception here...
            Log.log.warning("openConnection fail "+ne.getMessage());
                        dq.setException(ne);
            return dq;
          }
        }else{
          Log.log.warning("openConnection fail (retried) "+ne.getMessage());
                    dq.setException(ne);
          return dq;
        }
      }
      // Reached when no exception was caught, or after the retry made through authError.
      dq.setStatus(true);
      dq.finish();
      return dq;
  }


   private void openConnection(UserProps up)  throws Exception{
    String url  = up.url;
    dirOps = new AdvOps(viewer,up);
    ctx = dirOps.getContext();
        schemaOps = new SchemaOps (ctx, viewer);

    // add to finalized binary list
    if (schemaOps != null&&(up.protocol.equals(Jn.DSML) ||
                            up.version>2)){
      // Add all new binary attributes (unknown encoding) to the list
      try{
        // Binary attribute names are added to the environment only for DSML or LDAP above version
        // 2; a blank list is skipped, and a NamingException here is logged without failing the
        // connection.
        String binaries = schemaOps.getNewBinaryAttributes();
        if (!binaries.trim().isEmpty()){
          ctx.addToEnvironment("java.naming.ldap.attributes.binary",binaries);
        }
      } catch (NamingException ne) {
        Log.log.warning("Failed binary attrs update in schemaOps: " + url + " " + ne.getMessage());
      }
      }else{
        Log.log.warning("skipped schemaOps : " + up.protocol );
      }
         Log.log.info("Successfully connected to " + url + " using " + up.protocol +"v"+up.version);
  }

  /**
   * A close failure is logged and dirOps is still set to null, so calling this on a broker that
   * never connected or is already disconnected does nothing more than clear fields.
   */
  public void disconnect() {
    ctx = null;
    schemaOps = null;
    if (dirOps != null){
      try{
      dirOps.close();
      } catch (Exception e) {
         Log.log.severe("Exception in disconnect " + e.getMessage() );
      }
      dirOps = null;
    }
   Runtime.getRuntime().gc();
   Runtime.getRuntime().runFinalization();
  }

  @Override
  public DataQuery getChildren(UserProps up, String nodeDN) {
    DataQuery dq = new DataQuery(up, Jn.LIST,nodeDN);
    // dirOps must have been set by a prior connect; the request methods do not check it for null.
    return dirOps.list(dq);
  }
  @Override
  public DataQuery search(UserProps up, String baseDN, String searchFilter, int searchLevel) {
    DataQuery rq = new DataQuery(up,Jn.SEARCH,baseDN,searchFilter,searchLevel);
    // The attributes to return come from the user properties; null or empty falls back to
    // objectClass alone. The level must equal one of the three Jn constants; any other value
    // returns the query with an exception set and no search is made.
    rq.returnAttrs = rq.up.returnAttrs;
    if (rq.returnAttrs == null||rq.returnAttrs.length==0){
      rq.returnAttrs = new String[] { "objectClass" }; // throw away return entry
      Log.log.severe("Invalid returnattrs");
    }
    if (rq.searchLevel==Jn.SEARCH_BASE) { return dirOps.rawSearch(rq,Jn.SEARCH_BASE);} else
              if (rq.searchLevel==Jn.SEARCH_CHILD) { return dirOps.rawSearch(rq,Jn.SEARCH_CHILD);} else
              if (rq.searchLevel==Jn.SEARCH_SUBTREE) { return dirOps.rawSearch(rq,Jn.SEARCH_SUBTREE);} else
        {rq.setException(new Exception("Invalid Search level")); return rq;}
  }
  @Override
  public DataQuery entryExists(DataQuery rq) {
    return dirOps.exists(rq);
  }

   @Override
   public DataQuery getEntry(UserProps up, String nodeDN) {
    DataQuery dq = new DataQuery(up, Jn.READENTRY,nodeDN);
    // Same returnAttrs fallback as search.
    dq.returnAttrs = dq.up.returnAttrs;
    if (dq.returnAttrs==null||dq.returnAttrs.length==0){
      dq.returnAttrs = new String[] { "objectClass" }; // throw away return entry
      Log.log.severe("Invalid returnattrs");
    }
    return dirOps.read(dq);
  }
// Rejects entries without a DN before passing them on
  public DataQuery addEntry(DataQuery rq) {
         if (rq.newEntry().getDN() == null)
         return rq.setException(new NamingException("Internal Error: Entry with null DN passed to JDB addEntry().  Modify Request Cancelled."));
         return dirOps.addEntry(rq);
   }

//  Load the Mod Array list - suitable stepping through enumerations of modification types
  protected int loadMods(ModificationItem[] mods, NamingEnumeration<? extends Attribute> atts, int TYPE, int index) throws NamingException{
   // Writes one ModificationItem of the given type per attribute starting at index and returns the
   // next free slot; for index 2 and three attributes it fills mods[2], mods[3] and mods[4] and
   // returns 5. mods needs room for every attribute.
   int ci=index;
   while (atts.hasMore()){
     Attribute temp = atts.next();
     mods[ci++] = new ModificationItem(TYPE, temp);
   }
   return ci;
  }

  // modify an entry
  @Override
  public DataQuery modifyEntry(UserProps cd, Entry oldEntry,Entry newEntry) {
    DataQuery dq = new DataQuery(cd, Jn.MODIFY,oldEntry,newEntry);
    return  dirOps.modifyEntry(dq);
  }

  public String getSchemaRoot() {
    return schemaOps.getSchemaRoot(true);
  }

  @Override
  public LdapContext getLdapContext()   {
      // Returns null when not connected rather than the ctx field.
      return dirOps==null?null:dirOps.getContext();
  }

  public List<String> readEntryOC (UserProps up, String dn) {
          Log.log.finer("Read objectClasses");
          DataQuery dq = new DataQuery(up, Jn.READENTRY,dn);
          // Only objectClass is read; null comes back when the read finds no entry.
          dq.returnAttrs = new String[] { "objectClass" };
          Entry entry= dirOps.read(dq).resultEntry();
    if(entry==null) return null;
          return entry.getAllObjectClasses();
        }

  // Return the naming contexts listed in the RootDSE
  public Object [] discoverDITs (UserProps up) {
    Log.log.finer("Discover DITs reading RootDSE");
    // An empty DN addresses the RootDSE; the first attribute in the result is taken as
    // namingContexts and all its values are returned.
    DataQuery dq = new DataQuery(up, Jn.READENTRY,"");
    dq.returnAttrs = new String[] { "namingContexts" };
    Entry entry= dirOps.read(dq).resultEntry();
    if(entry==null) return null;
    List<Attr> attrs = entry.getAttArrayList();
    Object [] values = attrs.get(0).getValues();
    Log.log.finer("RootDSE got "+values.length+" namingContexts");
    return values;
  }

 public String getServerInfo (UserProps up) {
      Log.log.finest("Discover LDAP server from RootDSE");
      DataQuery dq = new DataQuery(up, Jn.READENTRY,"");
      // Reads structuralObjectClass first. Unless it matches the class name checked below, a
      // second read of vendorVersion supplies the info. If either read finds no entry, or the
      // second no value, the result is null.
      dq.returnAttrs = new String[] { "structuralObjectClass" };
      Entry entry= dirOps.read(dq).resultEntry();
      if(entry==null) return null;
          List<Attr> attrs = entry.getAttArrayList();
          // Without structuralObjectClass the vendorVersion read below supplies the info.
          String info = attrs.isEmpty() ? "" : attrs.get(0).getValues()[0].toString();
          if (! info.equalsIgnoreCase("OpenLDAProotDSE")){
            dq.returnAttrs = new String[] { "vendorVersion" };
            entry= dirOps.read(dq).resultEntry();
            if(entry==null) return null;
            attrs = entry.getAttArrayList();
            if (attrs.isEmpty()) return null;
            Object [] values = attrs.get(0).getValues();
            info =values[0].toString();
          }
          Log.log.info("Vendor Info = "+info);
          return info;
      }

  @Override
  public SchemaOps getSchemaOps() {
    return schemaOps;
  }
}
