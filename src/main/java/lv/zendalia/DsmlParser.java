package lv.zendalia;

import java.util.logging.Level;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

import lv.log.Log;

/**
 * Shared parser that treats every name as an LDAP distinguished name.
 */
public class DsmlParser implements NameParser
{
   public static final DsmlParser parser = new DsmlParser();

   /**
    * Parses a string name as an LDAP distinguished name.
    *
    * @param name the string representation of the name to parse
    */
   @Override
   public Name parse(String name) throws NamingException
   {
      return new LdapName(name);
   }
   public DsmlParser()
   {
      // Raises the shared Log.log level to FINE for the whole application.
      Log.log.setLevel(Level.FINE);
      Log.log.log(Level.FINE, "creating DsmlParser");
   }
}
