package lv.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import lv.app.App;
import lv.app.MainMenu;
import lv.app.Viewer;
import lv.gui.ConnectDialog;
import lv.log.Log;

/** ConnectUtils is a collection of methods to do things with Connections.
 * These things deal with connection profiles, connection recent files, and other
 * things that sort of manage the connections that one can have with a server.
 * <OL><LI>
 * The first thing is the maintenance of the profiles.  The profile is a name
 * for a connection that the user chooses from among known names.  To connect
 * to some server, after which the program interacts with commands to that server,
 * the user choose a profile to connect with.  The program stores the list of
 * profiles in a particular directory.  Each profile is itself maintained
 * in a particular file.</LI>
 * <LI>
 * The second thing is the maintenance of the recent file.  The recent file is a file
 * of past connections made, from newest to oldest.  Not only do we want to not track
 * duplicates, but we want them to appear in different order such that the most
 * recently used ones are at the top.
 * </LI>
 * <LI>
 * Finally, the method to connect to some server is kept in this file.  It either
 * shows the connect dialog or connects with a named profile.</LI></OL>
 *
 */

public class ConnectUtils
{
  /** Load the recent connection names and the connection profiles. */
  public static void init()
  {
    //  Read the recently used connection names.  These are saved
    //  keyed by integers in the order that they have been used.  Put
    //  them into a list in the same order.
    //
    Properties tmp = new Properties();
    StdUtils.readPropertyFile( App.userConfigDirectory + "qc.recent", tmp );
    // Keys are expected to run from 0 to size-1 with no gaps, matching what writeRecent produces.
    for( int i = 0; i < tmp.size(); i++ ) {
      String s = String.valueOf( i );
      String v = tmp.getProperty( s );
      App.qcList.add( v );
    }

    //  Read the connection profiles into the list of connection properties.
    String[] files = StdUtils.readFilteredDirectory( App.userProfileDirectory, "profile" );
    if( files == null ) return;
    for( String file : files )
    {
      Properties cp = new Properties();
      if( StdUtils.readPropertyFile ( App.userProfileDirectory + file, cp ) )
        App.profileList.add( cp );
    }
  }

  /** Update the recently used list file. */
  public static void updateRecent( Viewer viewer, String s )
  {
    // Move the selected string to the top of the list.
    int f = 0;
    if( App.qcList.size() != 0 ) {
      // if it's already first, nothing needs to be done
      if( s.equals(  App.qcList.get(0)) )
        return;
      // The "recent" property must parse as an integer, or parseInt throws NumberFormatException.
      int n = Integer.parseInt( App.appProps.getProperty( "recent" ) );

      // keep at most n entries
      int ls = App.qcList.size();
      // Trimming comes before the search, so entries beyond n are never found or moved up.
      if( ls > n )
        App.qcList.subList( n, ls ).clear();

      // find this string in the list
      for( int i = 0; i < App.qcList.size(); i++ ) {
        if( s.equals( App.qcList.get(i)) ) {
          f = i;
          break;
        }
      }

      // An index of 0 here can only mean not found, because a match at 0 has already returned.
      // When the list is below n, the empty placeholder is pushed off by the shift; when it is
      // full, the last entry drops.
      if( f == 0 ) { // need to add this string always
        if ( App.qcList.size() < n )
          App.qcList.add( "" ); // need to add this string temporarily
        f = App.qcList.size();
      }

      // Each set() returns the old value, which moves into the next slot, so the entries from 0 to
      // f shift down by one and s lands at 0. With [a,b,c] and n=5, a new d gives [a,b,c,""], then
      // [d,a,b,c]. With [a,b,x] and x chosen, the result is [x,a,b].
      String ts = s;
      for( int i = 0; i < App.qcList.size(); i++ ) {
        ts = App.qcList.set( i, ts );
        if( i == f )
          break;
      }
    }
    else {
      App.qcList.add( s );
    }

    writeRecent( App.userConfigDirectory + "qc.recent", App.qcList, "# recent connections" );

    MainMenu mm = viewer.getMainMenu();
    mm.updateRecentMenu();
  }

  /** Delete all entries matching the given name (ignoring case) from the
   * recent file.  Nothing is written if no entry matches.
   */
  public static void deleteRecent( Viewer viewer, String s )
  {
    boolean found = false;
    for( Iterator<String> iter = App.qcList.listIterator(); iter.hasNext(); ) {
      String a = iter.next();
      if( a.equalsIgnoreCase( s ) ) {
        iter.remove();
        found = true;
      }
    }
    if( ! found ) return;

    writeRecent( App.userConfigDirectory + "qc.recent", App.qcList, "# recent connections" );

    MainMenu mm = viewer.getMainMenu();
    mm.updateRecentMenu();
  }

  /** Rename the first entry matching the old name (ignoring case) in the
   * recent file.  Nothing is written if no entry matches.
   */
  public static void renameRecent( Viewer viewer, String on, String nn )
  {
    // Renaming to the same name, ignoring case, changes nothing.
    if( nn.equalsIgnoreCase( on ) ) return;

    boolean found = false;
    for( int i = 0; i < App.qcList.size(); i++ ) {
      if( App.qcList.get(i).equalsIgnoreCase( on ) ) {
        App.qcList.set( i, nn );
        found = true;
        break;
      }
    }
    if( !found ) return;

    writeRecent( App.userConfigDirectory + "qc.recent", App.qcList, "# recent connections" );

    MainMenu mm = viewer.getMainMenu();
    mm.updateRecentMenu();
  }

  public static void writeRecent( String fileName, List<String> props, String comments )
  {
    Properties tmp = new Properties();
    for( int i = 0; i < props.size(); i++ ) {
      // Keys "0", "1", ... follow list order, so init reads the list back newest first.
      String k = String.valueOf( i );
      tmp.setProperty( k, props.get( i ) );
    }
    StdUtils.writePropertyFile( fileName, tmp, comments );
  }

  /** Connect with the named profile, or show the connect dialog if no name is given. */
  public static void connect( Viewer viewer, String profile )
  {
    if( viewer.isConnected() ) {
      Log.log.warning( "Connect with currently active connection" );
      // This disconnects first so the previous profile is recorded in the recent list.
      disconnect( viewer );
    }

    ConnectDialog cd = new ConnectDialog( viewer );
    // The profile must not be null; an empty string selects the dialog.
    if( profile.equals( "" ) )
      cd.connectDialog( App.profileList );
    else {
      Properties p = findProfile( profile );
      if( p != null )
        cd.connectProfile( p );
      else
        Log.log.warning( "No Profile found for=" + profile );
    }
  }

  /** Disconnect the viewer, recording its profile in the recent list first. */
  public static void disconnect( Viewer viewer )
  {
    if( viewer.getUserProps() == null )
      return;

    Properties p = viewer.getUserProps().profile;
    if( p != null ) { // if you have a profile for the connection, first update recents
      String ts = p.getProperty( "name" );
      if( ts != null )
        updateRecent( viewer, ts );
    }

    // The recent list is updated before this, while the user properties are still available.
    viewer.disconnect();
  }

  /** Find the profile with the given name.  The list of profiles is referenced
   * from within this method.
   *
   * @return Properties  profile, or null if it was not found
   */
  public static Properties findProfile( String name )
  {
    for( Properties props : App.profileList ) {
      // Every loaded profile must have a "name" property.
      if( props.getProperty( "name" ).equals( name ) )
        return props;
    }
    return null;
  }

  /** Find the name of the profile with the specified set of attributes */
  public static String filterProfile( String name )
  {
    String s = null;
    for( Properties props : App.profileList ) {
      s = props.getProperty( "attributes" );
      // Every profile must have "attributes"; the first case-insensitive match wins.
      if( s.equalsIgnoreCase( name ) )
         return props.getProperty( "name" );
    }
    return null;
  }
}
