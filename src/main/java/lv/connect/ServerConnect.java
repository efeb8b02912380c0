package lv.connect;

import java.util.Properties;

import javax.swing.JOptionPane;

import lv.app.App;
import lv.app.Viewer;
import lv.broker.DataQuery;
import lv.broker.JDB;
import lv.cert.KeystoreManager;
import lv.gui.ConnectDialog;
import lv.jndi.Jn;
import lv.jndi.UserProps;
import lv.log.Log;
import lv.pods.CredentialInfo;
import lv.search.RetAttrs;
import lv.utils.Base64;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Handles opening a connection from a previously collected configuration Properties object
 */
public class ServerConnect
{
   private Viewer viewer;
   private JDB        jndi;
   
   private UserProps up = null, rootUP = null, olcUP = null;
   private boolean   savePW = false;
   private String    msg = "";
   
   
   public ServerConnect(Viewer browser)
   {
      viewer = browser;
      jndi = viewer.getJndiBroker();
   }
   
   /*
    * set up the UP and other objects, then the viewer ready for a new connection.
    */ 
   public boolean setupConnection(Properties p)
   {
      // Every later step reads keys with no null check: discover, protocol, referral, dereference,
      // attributes, timeout and pagesize must be present, and tls.trace must be in
      // App.appProps. Each false return sets msg for getMessage().
      up = new UserProps(App.UP_USER);
      
      up.profile = p;         // saved until disconnect
      up.baseDN  = p.getProperty("basedn");
      
      String ts = p.getProperty("discover");
      up.discoverDITs = ts.equalsIgnoreCase("TRUE");
      
      // Discovery takes the naming contexts from the server, so any profile base DN is dropped.
      if (up.discoverDITs)
         up.baseDN  = "";
      
      // Values other than these three leave UserProps' own protocol, version and TLS settings in
      // place.
      ts = p.getProperty("protocol");
      if (ts.equalsIgnoreCase("DSMLv2"))
      {
         up.protocol = Jn.DSML;
         up.version  = 2;
      }
      else if (ts.equalsIgnoreCase("LDAPv2"))
         up.version = 2;
      else if (ts.equalsIgnoreCase("LDAPSv3"))
         up.useTLS = true;
      
      String host = p.getProperty("host");
      String port = p.getProperty("port");
      String dsml = p.getProperty("dsml");
      // Must follow protocol parsing, because useTLS picks the URL form.
      up.setURL(host, port, dsml, up.useTLS);
      
      String pn = p.getProperty("name");
      if (pn == null)
         pn = "Quick Connect";
      up.profileName = pn;
      
      up.referralType = p.getProperty("referral").toLowerCase();
      up.aliasType    = p.getProperty("dereference").toLowerCase();
      
      ts = p.getProperty("treesort");
      if (ts != null) 
         up.treeSort = ConnectDialog.getSelection(App.treeSort, ts);
      
      // savePW decides for the main, rootDSE and OLC logins alike whether to prompt or decode a
      // stored password. Quick Connect has no savepw key and always carries its typed password.
      ts = p.getProperty("savepw", "TRUE");
      if (ts.equalsIgnoreCase("TRUE"))
         savePW = true;
      
      String ps = p.getProperty("security");
      CredentialInfo b = ConnectDialog.getSecurityDetails(ps);
      
      if (ps != null && b.passReq)
      {
         up.simpleSecurity = b.passReq;
         ts = p.getProperty("append");
         String userdn = p.getProperty("userdn");
         // The append key is read only when a user DN is present; with discovery there is no base
         // DN to append.
         if (userdn != null && ts.equalsIgnoreCase("TRUE") && !up.baseDN.isEmpty())
            userdn += ","+up.baseDN;
         
         up.authDN = userdn;
            
         if (!savePW)
         {
            // Up to three prompts. An empty entry asks again, and cancel (null) stops at once. For
            // example, two empty entries and then a password still connect.
            boolean ok = false;
            // ask three times for password
            for(int i=0; i<App.USER_PROMPT_RETRIES; i++)
            {
               // dialog is modal, pauses until OK pressed
               char[] tc = StdUtils.getPassword(viewer,Translate.get("Please enter password for DIT access:")+" (Profile: "+pn+")");
               if (tc != null && tc.length != 0)
               {
                  up.pwd = tc;
                  ok = true;
                  break;
               }
               else if (tc == null)
                  break;
            }
            if (!ok)
            {
               msg = Translate.get("Failed to obtain a valid password for DIT connection. Connection terminated.");
               return false;
            }
         }
         else // password saved in encoded form
         {
            try
            {
               // The stored value is Base64 of the UTF-8 password bytes. Any decode failure aborts
               // the setup.
               ts = new String(Base64.decode(p.getProperty("password")),"UTF-8");
            }
            catch (Exception e)
            {
               msg = Translate.get("Corrupt DIT password");
               return false;
            }
            up.pwd = ts.toCharArray();
         }
      }
      
      // security requires SSL but the protocol is not LDAPS, so use StartTLS
      boolean ldaps = b.sslReq;
      // LDAPS is already encrypted, so StartTLS is only needed on a plain connection.
      if (ldaps && !up.useTLS)
         up.startTLS = true;
      
      ts = p.getProperty("tls.type");
      if (ts != null)
      {
         // Any and User both trust user-accepted certificates, and Any also sets tlsAny. KS also
         // needs user.cacerts to be configured.
         if (ts.equalsIgnoreCase("Any"))
         {
            up.tlsUser = true;
            up.tlsAny = true;
         }
         else if (ts.equalsIgnoreCase("User"))
            up.tlsUser = true;

         else if (ts.equalsIgnoreCase("KS"))
         {
            up.tlsUser = true;   // use the user trusted keystore
            up.tlsUserKS = true;
            
            ts = App.appProps.getProperty("user.cacerts");
            if (ts == null)
            {
               int r = JOptionPane.showConfirmDialog(viewer,
                                    Translate.get("The profile has selected User KS but a User Trusted Keystore has not been configued.\nOK will validate server certificates using the standard Java Trusted Store.\nCancel will abort the connection."),
                                       Translate.get("User Trusted Keystore Not Configured"),JOptionPane.OK_CANCEL_OPTION);
               if (r != JOptionPane.OK_OPTION)
               {
                  msg = Translate.get("User cancelled connection due to missing User Trust Keystore");
                  return false;
               }
               else
               {
                  // OK falls back to the standard Java trust store by clearing both user flags.
                  up.tlsUser = false;
                  up.tlsUserKS = false;
               }
            }
         }
      }
      
      up.useGSSAPI = b.gssapiReq;
      
      // client certificates are only used if a client keystore is configured
      String clientKS = App.appProps.getProperty("client.keystore");
      // clientCert can only become true here, so clientKS is non-null when the keystore is set up
      // below.
      if (clientKS != null)
         up.clientCert = b.clientReq;

      ts = App.appProps.getProperty("tls.trace");
      if (ts.equalsIgnoreCase("TRUE"))
         up.sslTracing = true;
      
      if (p.getProperty("readonly", "false").equalsIgnoreCase("true"))
         up.readOnly = true;
      
      ts = p.getProperty("attributes");
      // Only these exact strings map straight to arrays. Anything else, such as "* cn", is parsed
      // by RetAttrs.
      if (ts.equals("* +"))
         up.returnAttrs = new String[] {"*", "+"};
      else if (ts.equals("+"))
         up.returnAttrs = new String[] {"+"};
      else if (ts.equals("*"))
         up.returnAttrs = new String[] {"*"};
      else
         up.returnAttrs = RetAttrs.getReturnAttributes(ts, false);
      
      // Both values must be integer strings, or parseInt throws. A page size of 0 keeps the
      // UserProps default.
      int to = Integer.parseInt(p.getProperty("timeout"));
      up.timeout = to;
      
      to = Integer.parseInt(p.getProperty("pagesize"));
      if (to != 0)
         up.pageSize = to;
      
      // Set up the remaining UP instances used by the viewer
      viewer.setUserProps(up);
      viewer.getMainMenu().updateOptionsMenu(up, true); 
      viewer.setSearchProps(new UserProps(up, App.UP_SEARCH));
      
      // handle rootDSE
      if (p.getProperty("rootdse", "FALSE").equalsIgnoreCase("TRUE"))
      {
         up.rootDSE = true;
         // rootDSE gets a single password prompt, unlike the three allowed for the main DIT. Its
         // TLS comes directly from the root security setting rather than from StartTLS.
         rootUP = new UserProps(up, App.UP_ROOT);
         rootUP.url = up.url;
         rootUP.returnAttrs = Jn.FILTER_USER_PLUS_OPS;
         
         ts = p.getProperty("root.security");
         b = ConnectDialog.getSecurityDetails(ts);
         if (b.passReq)
         {
            rootUP.authDN = p.getProperty("root.userdn");
            rootUP.simpleSecurity = true;
            rootUP.useTLS = b.sslReq;
            rootUP.useGSSAPI = b.gssapiReq;
            if (!savePW)
            {
               // modal pauses until OK pressed
               char[] tc = StdUtils.getPassword(viewer,Translate.get("Please enter password for RootDSE access:")+" (Profile: "+pn+")");
               if (tc == null || tc.length == 0)
               {
                  msg = Translate.get("Failed to obtain a valid password for rootDSE connection");
                  return false;
               }
               rootUP.pwd = tc;
            }
            else // password saved in encoded form
            {
               try
               {
                  ts = new String(Base64.decode(p.getProperty("root.password")),"UTF-8");
               }
               catch(Exception e)
               {
                  msg = Translate.get("Corrupt rootDSE password");
                  return false;
               }
               rootUP.pwd = ts.toCharArray();
            }
         }
         viewer.setRootProps(rootUP);
      }
      
      // handle OLC
      if (p.getProperty("configdit", "FALSE").equalsIgnoreCase("TRUE"))
      {
         up.olcDIT = true;
         // Same pattern as rootDSE, but with its own base DN taken from config.dn.
         olcUP = new UserProps(up, App.UP_OLC);
         olcUP.url = up.url;                          // same URL
         olcUP.returnAttrs = Jn.FILTER_USER_PLUS_OPS; // same initial returned attrs
         
         olcUP.baseDN = p.getProperty("config.dn");
         
         ts = p.getProperty("config.security");       // convert security string into sslReq etc
         b = ConnectDialog.getSecurityDetails(ts);
         if (b.passReq)
         {
            olcUP.authDN = p.getProperty("config.userdn");
            olcUP.simpleSecurity = true;
            olcUP.useTLS = b.sslReq;
            olcUP.useGSSAPI = b.gssapiReq;
         
            if (!savePW)
            {
               // modal pauses until OK pressed
               char[] tc = StdUtils.getPassword(viewer,Translate.get("Please enter password for OLC DIT access:")+" (Profile: "+pn+")");
               if (tc == null || tc.length == 0)
               {
                  msg = Translate.get("Failed to obtain a valid password for OLC connection");
                  return false;
               }
               olcUP.pwd = tc;
            }
            else // password saved in encoded form
            {
               try
               {
                  ts = new String(Base64.decode(p.getProperty("config.password")),"UTF-8");
               }
               catch (Exception e)
               {
                  msg = Translate.get("Corrupt OLC password");
                  return false;
               }
               olcUP.pwd = ts.toCharArray();
            }
         }
         viewer.setOLCProps(olcUP);
      }
      
      // schema uses rootDSE if available
      if (rootUP != null)
         viewer.setSchemaProps(new UserProps(rootUP, App.UP_SCHEMA));
      else
         viewer.setSchemaProps(new UserProps(up, App.UP_SCHEMA));
      
      // Kept until after all password prompts. A null path means an error or a user cancel, and
      // the connection is abandoned.
      if (up.clientCert)
      {
         up.clientKSPath = KeystoreManager.setupClientKS(viewer, clientKS);
         if (up.clientKSPath == null)  // if error or user cancelled
         {
            up.clientCert  = false;
            msg = Translate.get("Client Keystore not available. Connection terminated.");
            return false;
         }
      } 
      
      // Reached only when every step above succeeded.
      viewer.preConnectionSetup();  // allow viewer to set up for a new connection
      return true;
   }
   
   
   /*
    * Open a connection or handle an error.
    */
   public void connect() 
   {
      // Requires a prior setupConnection that returned true, so that up is set.
      DataQuery result = jndi.connect(up);        // open a connection for the UP       
      if (! result.hasException())
      {
         Log.log.info("Connected "+up.profileName+" to "+result.up.getURL());
         
         if (! viewer.postConnectionSetup(result))
            viewer.disconnect();                    // postSetup failed
      }
      else
      {
         String msg = null;
         Exception e = result.getException();
         
         // with TLS report the innermost cause in the exception chain
         if (up.useTLS)
         {
            Throwable cause = null;
            // Walks to the innermost cause. It stops if a cause refers back to itself, so the loop
            // cannot spin forever.
            while((cause = e.getCause()) != null)
            {
               if (e == cause)
                  break;
               e = (Exception) cause;
            }

            // The label joins protocol, "s" when TLS is used, and version. For example, dsml
            // version 2 gives "dsmlv2", or "dsmlsv2" with TLS.
            msg = Translate.get("Open Connection Error: Protocol ")+result.up.protocol+"sv"+result.up.version+" URL: "+result.up.getURL()+". Info:";
         }
         else
            msg = Translate.get("Open Connection Error: Protocol ")+result.up.protocol+"v"+result.up.version+" URL: "+result.up.getURL()+" info:";
         
         StdUtils.errorLog(viewer, msg, e, true);
         viewer.disconnect();
         result.squelch();
      }
   }
   
   /**
    * Reason for the last false return from setupConnection. It is empty when none occurred.
    */
   public String getMessage()
   {
      return msg;
   }

}
