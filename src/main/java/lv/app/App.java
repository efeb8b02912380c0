/*
 * Holds the application's shared state and its fixed values as public static fields, with no
 * methods. The fields that are not final start as null, false, zero or empty collections, and any
 * class that reads App sees the same objects, with no locking around them. The final fields cover
 * several things: configuration keys and their string defaults, protocol, security and sort
 * choices, directory and file names, and int codes for operating systems, tree panels, schema
 * object types, file dialogs and LDIF work. Some groups are parallel, where an array index or int
 * code lines up with a string list, so they have to change together.
 */
package lv.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.FileHandler;

import javax.swing.ImageIcon;

import lv.BuildNumber;
import lv.editors.Editors;
import lv.help.HTMLHelpViewer;
import lv.jndi.UserProps;

/**
 * Every member is static and the class holds no instance state. A static final String or int with
 * a literal or constant-expression initializer is copied into callers at compile time, so changing
 * one means recompiling its users, and reading it does not start class initialization. Touching
 * any other field runs all static initializers below in textual order, including the TreeExec
 * construction.
 */
public class App {
    //  Application properties
    public static Properties                    appProps                        = null ;
    //  Name of configuration file
    public static String                        appPropertyFilePath             = null ;
    //  Application home directory
    public static String                        appDirectory                    = null ;
    /**
     * Directory fields here and below are plain Strings that start null. The DIR_ names hold no
     * separator, so joining a name onto one of these paths needs File.separator added in between.
     */
    public static String                        configDirectory                 = null ;
    public static String                        resourceDirectory               = null ;
    public static String                        otherDirectory                  = null ;

    //  User properties/data files are saved under the user's home directory
    public static String                        userLanguageDirectory           = null ;
    /**
     * These user paths start null, so a read before assignment gets null rather than a usable
     * default path.
     */
    public static String                        userConfigDirectory             = null ;

    /**
     * Nothing in this class derives one user* path from another, so each has to be assigned on its
     * own.
     */
    public static String                        userThemeDirectory              = null ;
    public static String                        userTemplateDirectory           = null ;
    public static String                        userMiscDirectory               = null ;
    public static String                        userSecurityDirectory           = null ;
    public static String                        userProfileDirectory            = null ;
    public static String                        userHelpDirectory               = null ;
    public static String                        userPluginDirectory             = null ;
    public static String                        userSchemaDirectory             = null ;
    /**
     * The three activeTheme* paths start null. DIR_ICONS and DIR_IMAGES below carry the same icons
     * and images names as two of them.
     */
    public static String                        activeThemeDirectory            = null ;
    public static String                        activeThemeIconsDirectory       = null ;
    public static String                        activeThemeImagesDirectory      = null ;
    public static String                        userClientCertsDirectory        = null ;
    public static String                        userCACertsDirectory            = null ;

    public static String                        javaTrustStore                  = null ;    // Value from java.home
    public static String                        userSearchFiltersFile           = null ;

    /**
     * Not final, so it can be reassigned later. It is read from BuildNumber.value once, during
     * App's static initialization.
     */
    public static String                        version                         = BuildNumber.value ;
    /**
     * Starts null, as lastViewer and boss do, so readers must allow for null until the first
     * assignment.
     */
    public static UserProps                     lastUP                          = null ;
    //  Last viewer invoked
    public static Viewer                        lastViewer                      = null ;
    /**
     * Created eagerly during class initialization, so one TreeExec is shared by every caller. An
     * exception from its constructor would surface as ExceptionInInitializerError on the first
     * non-constant use of App.
     */
    public static TreeExec                      treeOps                         = new TreeExec () ;
    public static boolean                       logFile                         = false ;
    /**
     * Typed java.util.logging.FileHandler and starts null, while logFile starts false. A
     * FileHandler keeps its file open until close() is called.
     */
    public static FileHandler                   fh                              = null ;
    /**
     * Starts null. The LV_LANGUAGE key below is stored under the text force.locale.
     */
    public static Locale                        locale                          = null ;

    //  Operating system, one of the OS_ values
    public static int                           os ;
    /**
     * The os field above has no initializer, so until assigned it holds Java's default 0. That
     * value equals OS_WINDOWS, not OS_UNKNOWN, so os alone cannot tell "not yet set" apart from
     * Windows.
     */
    public static final int                     OS_WINDOWS                      =  0 ;
    public static final int                     OS_MAC                          =  1 ;
    /**
     * OS_NAME below is the standard os.name system property key whose value describes the running
     * operating system.
     */
    public static final int                     OS_LINUX_BSD                    =  2 ;
	//  Historical value
    public static final int                     OS_SUN                          =  3 ;
    /**
     * The OS codes run 0 to 4 without gaps, with OS_SUN keeping 3 and OS_UNKNOWN the highest
     * value.
     */
    public static final int                     OS_UNKNOWN                      =  4 ;

	//  Certificate formats
    public static final int                     CF_UNKNOWN                      =  0 ;
    /**
     * CF_UNKNOWN is 0, so a zero-initialized format variable reads as unknown. PEM and DER share
     * their names with the SUFFIX_PEM and SUFFIX_DER file extensions near the end.
     */
    public static final int                     CF_PEM                          =  1 ;
    public static final int                     CF_DER                          =  2 ;

    /**
     * CERT_VIEW and CERT_DECIDE form a separate group from the CF_ formats even though both start
     * at 0, so a value from one group must not be compared with the other.
     */
    public static final int                     CERT_VIEW                       =  0 ;
    public static final int                     CERT_DECIDE                     =  1 ;

    /**
     * As an ArrayList, profileList keeps insertion order and allows duplicates and nulls. Profile
     * file names use LV_PROFILE_SUFFIX below.
     */
    public static List<Properties>              profileList                     = new ArrayList<Properties> () ;
    /**
     * Every List and Map here is unsynchronized. Only the Hashtable treeIcons and the Properties
     * objects lock internally, so updates from several threads need outside coordination.
     */
    public static List<String>                  qcList                          = new ArrayList<String> () ;

    /**
     * Keys match exactly, case included, unlike nameToObject. A second put with the same OID
     * replaces the earlier ObjDef, and HashMap also permits a null key.
     */
    public static HashMap<String,ObjDef>        oidToObject                     = new HashMap<String,ObjDef> () ;
    /**
     * Maps an OID string straight to a name string, so this lookup needs no ObjDef.
     */
    public static HashMap<String,String>        oidToName                       = new HashMap<String,String> () ;

    /**
     * Built with String.CASE_INSENSITIVE_ORDER, so "cn" and "CN" are one key: putting the second
     * replaces the value of the first, and get with either casing finds it. Iteration follows that
     * case-insensitive alphabetical order, and a null key throws NullPointerException because the
     * comparator cannot compare it.
     */
    public static TreeMap<String,ObjDef>        nameToObject                    = new TreeMap<String,ObjDef> (String.CASE_INSENSITIVE_ORDER) ;
    /**
     * binaryToObject, needBinary, syntaxToObject and pseudoObjects are separate case-sensitive
     * HashMaps to ObjDef, so an entry put into one is not visible through another.
     */
    public static HashMap<String,ObjDef>        binaryToObject                  = new HashMap<String,ObjDef> () ;

    public static HashMap<String,ObjDef>        needBinary                      = new HashMap<String,ObjDef> () ;

    public static HashMap<String,ObjDef>        syntaxToObject                  = new HashMap<String,ObjDef> () ;

    public static HashMap<String,ObjDef>        pseudoObjects                   = new HashMap<String,ObjDef> () ;

    /**
     * Plain ArrayLists of strings. Unlike nameToObject they keep insertion order and neither fold
     * case nor drop duplicates.
     */
    public static ArrayList<String>             objectClasses                   = new ArrayList<String>  () ;
    public static ArrayList<String>             attributeNames                  = new ArrayList<String>  () ;
    public static ArrayList<String>             ldapSyntaxes                    = new ArrayList<String>  () ;
    public static ArrayList<String>             matchilgrules                   = new ArrayList<String>  () ;

    /**
     * searchFilters and returnAttrs start empty, but bookmarkList below starts null, so only the
     * first two can be added to at once.
     */
    public static ArrayList<String>             searchFilters                   = new ArrayList<String>  () ;
    public static ArrayList<String>             returnAttrs                     = new ArrayList<String>  () ;

    //  -------------------- Properties --------------------

	//  Return attributes properties
    public static Properties                    returnAttProperties             = null ;
    //  Search filter properties
    public static Properties                    searchFilterProperties          = null ;
    //  Bookmarks
    public static Properties                    bookmarkProperties              = null ;
    //  Current bookmarks
    public static ArrayList<String>             bookmarkList                    = null ;

    //  Tree node icons
    public static Hashtable<String,ImageIcon>   treeIcons                       = new Hashtable<String, ImageIcon> (16) ;

    //  -------------------- Editors --------------------

    //  Editors loaded from plugins
    public static List<Editors>                 pluginEditors                   = new ArrayList<Editors> () ;

    /**
     * Fully qualified class names stored as strings, so the compiler does not check them, and
     * renaming or moving any of these editor classes has to be mirrored here. The array reference
     * is final, but its 13 elements can still be overwritten by any caller.
     */
    public static final String                  residentEditors []              =
    {
        "lv.editors.TimeEditor",
        "lv.editors.BooleanEditor",
        "lv.editors.PostalEditor",
        "lv.editors.BigStringEditor",
        "lv.editors.BinaryEditor",
        "lv.editors.AudioEditor",
        "lv.editors.JPEGEditor" ,
        "lv.editors.CertEditor",
        "lv.editors.PWEditor",
        "lv.editors.ReplEditor",
        "lv.editors.GroupEditor",
        "lv.editors.HTMLEntryEditor",
        "lv.editors.TableEntryEditor" 
    } ;

    /**
     * Five java.awt.Color values built from packed RGB ints, of which the third, fourth and fifth
     * are identical. The array is not final, so a change by one caller shows for all.
     */
    public static Color                            treeColors []                   = {
        new Color (0xF7F9FF), new Color (0xEEFFFF), new Color (0xEEFFEE), new Color (0xEEFFEE), new Color (0xEEFFEE) } ;

    /**
     * Dimension is mutable and these fields are not final, so setting width or height on the
     * shared object alters it everywhere. The 320 width matches CONFIG_DEFAULT_TREEWIDTH.
     */
    public static Dimension                     DIT_PANEL_SIZE                    = new Dimension (320, 100) ;
    /**
     * The preferred size above, 320 by 100, meets this 100 by 100 minimum in both dimensions.
     */
    public static Dimension                     DIT_PANEL_MIN_SIZE                = new Dimension (100, 100) ;

    //  For drag + drop
    public static DataFlavor                    flavor                          = null ;
    /**
     * Length one, and its single slot stays null until a DataFlavor is stored there, just as
     * flavor stays null.
     */
    public static DataFlavor []                 flavors                         = new DataFlavor [1] ;

    /**
     * userPrompt and ldapsPrompt have no initializer, so both start false, like schemaRead and
     * javaEight.
     */
    public static boolean                       userPrompt ;
    public static boolean                       ldapsPrompt ;
	//  Whether the schema has been read
    public static boolean                       schemaRead                      = false ;
    public static HTMLHelpViewer                helpViewer                      = null ;

    public static boolean                       javaEight                       = false ;

    /**
     * uLaF and rLaF are two separate, initially empty Properties. Like any Properties they throw
     * NullPointerException on a null key or value.
     */
    public static Properties                    uLaF                            = new Properties () ;
    public static Properties                    rLaF                            = new Properties () ;

    //  Main frame
    public static LDAPviewer                    boss                            = null ;

    //  Return attribute choices and their search values
    public static final String                  ATTR_ALL_USER                   = "All-User (*)" ;
    /**
     * Each label shows its search value in parentheses for display, and the bare values sit in
     * attribRev.
     */
    public static final String                  ATTR_ALL_OPS                    = "All-Ops (+)" ;
    public static final String                  ATTR_ALL_BOTH                   = "All-Attrs (* +)" ;
    /**
     * attribFwd and attribRev must keep the same length and order, because index i in one pairs
     * with index i in the other. For example, index 2 turns "All-Attrs (* +)" into "* +".
     */
    public static final String                  attribFwd []                    = { ATTR_ALL_USER, ATTR_ALL_OPS, ATTR_ALL_BOTH } ;
    /**
     * In LDAP attribute requests, * asks for all user attributes, + for all operational ones, and
     * "* +" for both.
     */
    public static final String                  attribRev []                    = { "*", "+", "* +" } ;
    /**
     * The entries equal LV_LDAPv3, LV_LDAPSv3, LV_LDAPv2 and LV_DSMLv2 but are written as
     * literals, so changing one of those constants leaves this array as it is.
     */
    public static final String                  ldapProtocol []                 = { "LDAPv3", "LDAPSv3", "LDAPv2", "DSMLv2" } ;
    /**
     * Six combinations, indexed 0 to 5, of anonymous or user+password access with or without TLS
     * and a client certificate.
     */
    public static final String                  securityFwd []                  =
    {
        "Anonymous",
        "User+Password",
        "TLS+Anonymous",
        "TLS+Client+Anonymous",
        "TLS+User+Password",
        "TLS+Client+User+Password"
    } ;
    /**
     * Indices match TREE_SORT_NONE, TREE_SORT_ASCEND and TREE_SORT_DESCEND (0, 1, 2), and each
     * text equals its LV_SORT_ constant, so treeSort[TREE_SORT_DESCEND] is "Descend".
     */
    public static final String                  treeSort []                     = { "None", "Ascend", "Descend" } ;
    //  Configuration keys
    public static final String                  LV_WIDTH                        = "width" ;
    /**
     * These keys name entries in a flat Properties file. With Properties.getProperty(LV_WIDTH,
     * CONFIG_DEFAULT_WIDTH), a missing key yields "1000".
     */
    public static final String                  LV_HEIGHT                       = "height" ;
    /**
     * Dotted keys such as log.file are single flat keys in a Properties file, not nested sections.
     */
    public static final String                  LV_LOGLEVEL                     = "loglevel" ;
    public static final String                  LV_LOG_FILE                     = "log.file" ;
    public static final String                  LV_PROTOCOL                     = "protocol" ;
    /**
     * CONFIG_DEFAULT_PORT 389 and CONFIG_DEFAULT_LDAPS_PORT 636 are the well-known LDAP and LDAPS
     * ports.
     */
    public static final String                  LV_PORT                         = "port" ;
    public static final String                  LV_ACCESS                       = "security" ;
    public static final String                  LV_RECENT                       = "recent" ;
    public static final String                  LV_REFERRAL                     = "referral" ;
    public static final String                  LV_DEREF                        = "alias" ;
    public static final String                  LV_TIMEOUT                      = "timeout" ;
    public static final String                  LV_PAGESIZE                     = "pagesize" ;
    public static final String                  LV_SAVEPASSWORD                 = "savepw" ;
    public static final String                  LV_ATTRIBUTES                   = "attributes" ;
    public static final String                  LV_SORT                         = "treesort" ;
    public static final String                  LV_READ_ONLY                    = "readonly" ;
    public static final String                  LV_WINDOWS                      = "windows" ;
    /**
     * Window geometry is spread over five keys: xpos, ypos, width, height and treewidth.
     */
    public static final String                  LV_XPOS                         = "xpos" ;
    public static final String                  LV_YPOS                         = "ypos" ;
    public static final String                  LV_TREEWIDTH                    = "treewidth" ;
    public static final String                  LV_GUI                          = "gui" ;
    public static final String                  LV_BUTTONBAR                    = "buttonbar" ;
    public static final String                  LV_SEARCHBAR                    = "searchbar" ;
    public static final String                  LV_ROOTDSE                      = "rootdse" ;
    public static final String                  LV_CONFIG_DIT                   = "configdit" ;
    public static final String                  LV_PROMPT                       = "prompt" ;
    public static final String                  LV_IMAGE_DIR                    = "image.dir" ;
    public static final String                  LV_AUDIO_DIR                    = "audio.dir" ;
    public static final String                  LV_LDIF_DIR                     = "ldif.dir" ;
    public static final String                  LV_CERT_DIR                     = "cert.dir" ;
    public static final String                  LV_BINARY_DIR                   = "binary.dir" ;
    public static final String                  LV_LANGUAGE                     = "force.locale" ;

	//  Theme to load icons from
    public static final String                  LV_THEME                        = "theme" ;
    //  0 == both, 1 == HTML only, 2 == table only
    public static final String                  LV_EDITING_VIEWS                = "views" ;
    public static final String                  LV_CA_CERTS_KS                  = "user.cacerts" ;
    /**
     * The constant's name and its key text differ, since LV_LDAPS_PROMPT is stored under
     * ldaps.port. Search by the text when tracing this key in a file.
     */
    public static final String                  LV_LDAPS_PROMPT                 = "ldaps.port" ;
    public static final String                  LV_TLS_TYPE                     = "tls.type" ;
    public static final String                  LV_TLS_TRACE                    = "tls.trace" ;
    public static final String                  LV_CLIENT_KS                    = "client.keystore" ;

    //  Configuration defaults
    public static final String                  CONFIG_DEFAULT_RECENT           = "5" ;
    /**
     * Defaults are Strings because Properties stores text, so callers parse them;
     * Integer.parseInt(CONFIG_DEFAULT_PORT) gives 389.
     */
    public static final String                  CONFIG_DEFAULT_PORT             = "389" ;
    public static final String                  CONFIG_DEFAULT_LDAPS_PORT       = "636" ;
    public static final String                  CONFIG_DEFAULT_PAGESIZE         = "0" ;
    public static final String                  CONFIG_DEFAULT_TIMEOUT          = "0" ;
    /**
     * The default window is 1000 by 700. With CONFIG_DEFAULT_TREEWIDTH at 320, that leaves 680 of
     * the width beside the tree.
     */
    public static final String                  CONFIG_DEFAULT_WIDTH            = "1000" ;
    public static final String                  CONFIG_DEFAULT_HEIGHT           = "700" ;
    public static final String                  CONFIG_DEFAULT_TREEWIDTH        = "320" ;

    //  Log levels
    public static final String                  LV_LOG_SEVERE                   = "SEVERE" ;
    /**
     * SEVERE, WARNING and INFO match java.util.logging.Level names, so Level.parse accepts them.
     * TRACE is not a Level name, and Level.parse throws IllegalArgumentException for it.
     */
    public static final String                  LV_LOG_WARNING                  = "WARNING" ;
    public static final String                  LV_LOG_INFO                     = "INFO" ;
    public static final String                  LV_LOG_TRACE                    = "TRACE" ;

    //  Protocols
    public static final String                  LV_DSMLv2                       = "DSMLv2" ;
    /**
     * These protocol names match the entries of ldapProtocol in text.
     */
    public static final String                  LV_LDAPv2                       = "LDAPv2" ;
    public static final String                  LV_LDAPv3                       = "LDAPv3" ;
    public static final String                  LV_LDAPSv3                      = "LDAPSv3" ;
    /**
     * Boolean.parseBoolean ignores case, so "TRUE" parses to true and "FALSE" to false.
     */
    public static final String                  LV_TRUE                         = "TRUE" ;
    public static final String                  LV_FALSE                        = "FALSE" ;
    /**
     * A line feed only, not the platform separator, so text built with it ends lines the same way
     * on every operating system.
     */
    public static final String                  LV_NL                           = "\n" ;
    public static final String                  EMPTY_SPACE                     = "" ;
    /**
     * In LDIF, a line that begins with a single space continues the line before it.
     */
    public static final String                  LDIF_SPACE                      = " " ;

    //  Tree sorting
    public static final String                  LV_SORT_NONE                    = "None" ;
    public static final String                  LV_SORT_ASCEND                  = "Ascend" ;
    public static final String                  LV_SORT_DESCEND                 = "Descend" ;
    //  Referrals
    public static final String                  LV_REF_IGNORE                   = "Ignore" ;
    public static final String                  LV_REF_FOLLOW                   = "Follow" ;
    //  Deref aliases
    public static final String                  LV_DEREF_ALWAYS                 = "Always" ;
    /**
     * Always, Never, Searching and Finding correspond to the four LDAP alias dereferencing modes,
     * and LV_DEREF stores the choice under the key alias.
     */
    public static final String                  LV_DEREF_NEVER                  = "Never" ;
    public static final String                  LV_DEREF_SEARCHING              = "Searching" ;
    public static final String                  LV_DEREF_FINDING                = "Finding" ;

    //  Editor Views
    public static final String                  LV_VIEW_HTML                    = "html" ;
    /**
     * String forms of the editing views, whose int forms are VIEWS_BOTH, VIEWS_HTML_ONLY and
     * VIEWS_TABLE_ONLY.
     */
    public static final String                  LV_VIEW_TABLE                   = "table" ;
    public static final String                  LV_VIEW_BOTH                    = "both" ;
    
    //  TLS verify
    public static final String                  LV_TLS_CHECK                    = "Check" ;
    /**
     * TLS verify choices kept as text, so a comparison with equals is case-sensitive.
     */
    public static final String                  LV_TLS_ANY                      = "Any" ;
    public static final String                  LV_TLS_USER                     = "User" ;
    public static final String                  LV_TLS_KS                       = "KS" ;
    
    //  Editor Views
    public static final int VIEWS_BOTH                                  = 0 ;
    public static final int VIEWS_HTML_ONLY                             = 1 ;
    public static final int VIEWS_TABLE_ONLY                            = 2 ;
    
    /**
     * UP_ codes run 0 to 4 with no gaps and no repeated value.
     */
    public static final int                     UP_SEARCH                       = 0 ;
    public static final int                     UP_OLC                          = 1 ;
    public static final int                     UP_ROOT                         = 2 ;
    public static final int                     UP_USER                         = 3 ;
    public static final int                     UP_SCHEMA                       = 4 ;

    public static final int                     TREE_SORT_NONE                  = 0 ;
    public static final int                     TREE_SORT_ASCEND                = 1 ;
    public static final int                     TREE_SORT_DESCEND               = 2 ;

    /**
     * NO_DIT is 0, so a zero-initialized int reads as no DIT.
     */
    public static final int                     NO_DIT                          = 0 ;
    public static final int                     WORLD_DIT                       = 1 ;

    public static final int                     NODE_EMPTY                      = 0 ;
    public static final int                     NODE_WORLD                      = 1 ;
    public static final int                     NODE_BASE                       = 3 ;
    public static final int                     NODE_ROOTDSE                    = 4 ;

    /**
     * Three tries in total: a counter starting at 0 allows attempts 0, 1 and 2.
     */
    public static final int                     USER_PROMPT_RETRIES             = 3 ;

    //  -------------------- System property and environment names --------------------
    public static final String                  JAVA_HOME_PATH                  = "java.home" ;
    /**
     * user.dir, user.home, java.home and os.name are standard Java system property keys for
     * System.getProperty. APPDATA is an environment variable for System.getenv, and on systems
     * that do not define it getenv returns null.
     */
    public static final String                  APP_PATH                        = "user.dir" ;
    public static final String                  APP_DATA_PATH                   = "APPDATA" ;
    public static final String                  OS_NAME                         = "os.name" ;
    public static final String                  APP_HOME                        = "user.home" ;

	// Control and HTML ID values
    public static final String                  LV_CONTROLID                    = "key" ;
    public static final String                  LV_HTMLID                       = "input" ;

    public static final String                  NAMING_ATTRIBUTE_ID             = "Z" ;
    public static final String                  ESCAPE_OC                       = "!" ;

    // --------------------    Tree panels --------------------
    public static final int                     TREE_DIT                        = 0 ;
    /**
     * Tree panel codes run 0 to 4. TREE_UNKNOWN and TREE_THIS both use -1, which lies below all of
     * them, so they never clash with a panel code but cannot both be case labels in one switch.
     */
    public static final int                     TREE_SEARCH                     = 1 ;
    public static final int                     TREE_SCHEMA                     = 2 ;
    public static final int                     TREE_ROOTDSE                    = 3 ;
    public static final int                     TREE_SECONDARY                  = 4 ;

    /**
     * TREE_DIT through TREE_ROOTDSE fill indices 0 to 3 of an array this long, and
     * TREE_SECONDARY's 4 lies outside that range.
     */
    public static final int                     MAX_PANELS                      = 4 ;

    //  Unusual -1 to use with our switches
    public static final int                     TREE_UNKNOWN                    = -1 ;
    //  Ditto
    public static final int                     TREE_THIS                       = -1 ;

    public static final String                  LV_DUMMY_PROFILE                = "change-name" ;

    /**
     * Includes the leading dot, so "work" becomes "work.profile". The SUFFIX_ certificate
     * extensions near the end leave the dot out.
     */
    public static final String                  LV_PROFILE_SUFFIX               = ".profile" ;

    // --------------------   Application names and icons --------------------
    public static final String                  APP_SHORT_NAME                  = "LV" ;
    public static final String                  APP_NAME                        = "LDAPviewer" ;
    /**
     * Constant expressions built from APP_SHORT_NAME, so APP_ICON_16 is "LV16.png" and is still
     * inlined at compile time.
     */
    public static final String                  APP_ICON_16                     = APP_SHORT_NAME + "16.png" ;
    public static final String                  APP_ICON_24                     = APP_SHORT_NAME + "24.png" ;
    public static final String                  APP_ICON_32                     = APP_SHORT_NAME + "32.png" ;
    public static final String                  APP_ICON_48                     = APP_SHORT_NAME + "48.png" ;

    public static final String                  LV_QUICK_CONNECT                = "Quick Connect" ;

    /**
     * user+, tls+ and client+ each end in a plus sign, while gssapi does not.
     */
    public static final String                  LV_USER_CREDENTIALS             = "user+" ;
    //  TLS negotiation
    public static final String                  LV_TLS_REQ                      = "tls+" ;
    //  Requires client certificate
    public static final String                  LV_CLIENT_REQ                   = "client+" ;
    public static final String                  LV_GSSAPI_REQ                   = "gssapi" ;

	//  Keystore names
    public static final String                  CA_KEYSTORE_NAME                = "cacerts" ;
    /**
     * Keystore base names carry no extension. CA_KEYSTORE_NAME, "cacerts", equals the last segment
     * of JCE_TRUSTED_CA_CERTS.
     */
    public static final String                  CLIENT_KEYSTORE_NAME            = "clientks" ;
    public static final String                  CLIENT_TMP_KEYSTORE_NAME        = "tmpks" ;
    /**
     * Starts with a slash and uses '/' rather than File.separator. The Java runtime keeps its
     * trusted CA store at lib/security/cacerts under the java.home directory.
     */
    public static final String                  JCE_TRUSTED_CA_CERTS            = "/lib/security/cacerts" ;

    //  --------------------    Schema object types --------------------
    public static final int                     OBJ_ATTRIBUTE                   = 0 ;
    /**
     * Schema object codes run 0 to 7, one per kind, with no gaps.
     */
    public static final int                     OBJ_SYNTAX                      = 1 ;
    public static final int                     OBJ_MATCHINGRULE                = 2 ;
    public static final int                     OBJ_MATCHINGRULE_USE            = 3 ;
    public static final int                     OBJ_OBJECTCLASS                 = 4 ;
    public static final int                     OBJ_CONTROL                     = 5 ;
    public static final int                     OBJ_EXTENSION                   = 6 ;
    public static final int                     OBJ_FEATURE                     = 7 ;

    //  --------------------    Java constants --------------------
    public static final int                     LV_NOT_SELECTED                 = -1 ;
    /**
     * The same -1 that List.indexOf and String.indexOf return for a missing item, and that
     * JList.getSelectedIndex returns with nothing selected, so such results compare directly.
     */
    public static final int                     LV_NOT_FOUND                    = -1 ;
    public static final int                     MAX_PASSWORD_LENGTH             = 200 ;

    public static final String                  SERVER_OPENLDAP                 = "OpenLDAProotDSE" ;

    // --------------------    Authentication (when binding) --------------------
    public static final int                     LV_AUTH_SCHEMA                  = 0 ;
    public static final int                     LV_AUTH_JDB                     = 1 ;

    //  --------------------    Configuration files --------------------
    public static final String                  CONFIG_SUFFIX                   = ".conf" ;
    /**
     * DEFAULT and THEME_DEFAULT both hold "default" but are separate constants, so changing one
     * leaves the other alone.
     */
    public static final String                  DEFAULT                         = "default" ;

    //  --------------------    Editors --------------------
    public static final int                     TABLE_EDIT_CLICK_COUNT          = 2 ;
    /**
     * Both click counts are 2, which is a double click.
     */
    public static final int                     HTML_EDIT_CLICK_COUNT           = 2 ;
    public static final String                  NEW_ENTRY                       = "new-entry" ;
    /**
     * DUMMY_PASSWORD is eight asterisks, and the next three texts are each wrapped in parentheses.
     */
    public static final String                  DUMMY_PASSWORD                  = "********" ;
    public static final String                  NON_STRING_DATA                 = "(non string data)" ;
    public static final String                  LONG_STRING                     = "(long string)" ;
    public static final String                  GROUP_EDIT                      = "(group edit)" ;
    /**
     * BINARY_CANCEL_LEN holds 6, the length of "cancel", but is not computed from BINARY_CANCEL,
     * so changing the word means changing the length too.
     */
    public static final String                  BINARY_CANCEL                   = "cancel" ;
    //  Length of BINARY_CANCEL
    public static final int                     BINARY_CANCEL_LEN               = 6 ;
    /**
     * ROW_EDIT_HEIGHT 24 is 8 more than ROW_HEIGHT 16.
     */
    public static final int                     BIG_STRING                      = 80 ;
    public static final int                     ROW_HEIGHT                      = 16 ;
    public static final int                     ROW_EDIT_HEIGHT                 = 24 ;

    // --------------------  HTML levels for Viewer () editors --------------------
    public static final int                     HTML_PLAIN                      = 0 ;
    /**
     * Levels rise in version order from HTML_PLAIN 0 to HTML_5 3, so level >= HTML_4ISH selects
     * HTML_4ISH and HTML_5.
     */
    public static final int                     HTML_3_2                        = 1 ;
    public static final int                     HTML_4ISH                       = 2 ;
    public static final int                     HTML_5                          = 3 ;

    //  Directory names
    public static final String                  DIR_PROFILES                    = "profiles" ;
    /**
     * Each directory name is a single path segment with no separator.
     */
    public static final String                  DIR_CONFIG                      = "config" ;
    public static final String                  DIR_SCHEMAS                     = "schemas" ;
    public static final String                  DIR_HELP                        = "help" ;
    public static final String                  DIR_PLUGINS                     = "plugins" ;
    public static final String                  DIR_FRAGMENTS                   = "fragments" ;
    public static final String                  DIR_INFO                        = "info" ;
    public static final String                  DIR_TEMPLATES                   = "templates" ;

    //  User's language file here
    public static final String                  DIR_LANG                        = "language" ;

	//  Certificates
    public static final String                  DIR_CERTS                       = "security" ;

    //  Themes directory here
    public static final String                  DIR_THEMES                      = "themes" ;

    public static final String                  DIR_MISC                        = "misc" ;
    public static final String                  DIR_ICONS                       = "icons" ;
    public static final String                  DIR_IMAGES                      = "images" ;
    /**
     * APPLE_APP_DATA_PATH below uses File.separator, which is not a compile-time constant. Its
     * value is therefore set during class initialization and reads "Library/Application Support"
     * where the separator is '/'.
     */
    public static final String                  THEME_DEFAULT                   = "default" ;

    //  Application data path on macOS
    public static final String                  APPLE_APP_DATA_PATH             = "Library" + File.separator + "Application Support" ;
    
    /**
     * Built from APP_SHORT_NAME and CONFIG_SUFFIX, giving "LV.conf".
     */
    public static final String                  PROPERTY_APP_CONFIG_FILE        = APP_SHORT_NAME + CONFIG_SUFFIX ;

    /**
     * Unlike the key constants, these file names include their extension.
     */
    public static final String                  PROPERTY_QUICKSEARCH            = "quicksearch.txt" ;
    
    public static final String                  PROPERTY_BOOKMARKS              = "bookmarks.txt" ;
    
    //  Search filter file
    public static final String                  PROPERTY_SEARCH_FILTER          = "sf.filters" ;
    
    //  Recent connections
    public static final String                  PROPERTY_RECENT_CONNECTIONS     = "qc.recent" ;
    
    public static final String                  PROPERTY_SYNCREPL               = "syncrepl.shell" ;
    
    /**
     * ENCODING_DEFAULT and ENCODING_UTF_8 hold the same "UTF-8". Every Java platform must support
     * UTF-8, so a lookup by this name does not throw UnsupportedEncodingException.
     */
    public static final String                  ENCODING_DEFAULT                = "UTF-8" ;  
    public static final String                  ENCODING_UTF_8                  = "UTF-8" ;  
    
    //  Return attributes
    public static final String                  PROPERT_RETURN_ATTRS            = "return_attributes.txt" ;
    /**
     * Same text as LV_SORT_NONE but a separate constant.
     */
    public static final String                  DEFAULT_RETURN_ATTRS            = "None" ;
    
    public static final int                     TRANSLATION_TABLE_SIZE          = 1000 ;

    //  New entry position
    public static final int                     NEW_ENTRY_CHILD                 = 0 ;
    /**
     * OCS_NEW and OCS_CHANGE reuse 0 and 1 but form a separate group from NEW_ENTRY_CHILD and
     * NEW_ENTRY_SIBLING.
     */
    public static final int                     NEW_ENTRY_SIBLING               = 1 ;
    //  Object class editing mode (ocs == object class stuff)
    public static final int                     OCS_NEW                         = 0 ;
    public static final int                     OCS_CHANGE                      = 1 ;

    // --------------------  Copy, Cut, Rename utility enums --------------------
    public static final int                     TREE_COPY                       = 0 ;
    /**
     * TREE_COPY, TREE_CUT and TREE_RENAME take 0 to 2, the same values as the TREE_SORT_ and
     * VIEWS_ codes, so the group has to be known from context.
     */
    public static final int                     TREE_CUT                        = 1 ;
    public static final int                     TREE_RENAME                     = 2 ;

    /**
     * A table entry is 300 by 285, and the attribute editor window at 600 by 500 is twice as wide.
     */
    public static final int                     TABLE_ENTRY_WIDTH               = 300 ;
    public static final int                     TABLE_ENTRY_HEIGHT              = 285 ;

    public static final int                     ATTRIBUTE_EDITOR_WINDOW_WIDTH   = 600 ;
    public static final int                     ATRIBUTE_EDITOR_WINDOW_HEIGHT   = 500 ;
    
    //  ------------------------- LDIF reader/writer -------------------------
    //  LDIF keywords
    public static final String                  DELETEOLDRDN                    = "deleteoldrdn" ;
    /**
     * Change-record keywords of the LDIF format, written in lower case.
     */
    public static final String                  NEWSUPERIOR                     = "newsuperior" ;
    public static final String                  NEWRDN                          = "newrdn" ;
    public static final String                  CHANGETYPE                      = "changetype" ;
    public static final String                  LDIF_ADD                        = "add" ;
    public static final String                  LDIF_MODIFY                     = "modify" ;
    public static final String                  LDIF_DELETE                     = "delete" ;
    public static final String                  LDIF_MODRDN                     = "modrdn" ;
    public static final String                  LDIF_MODDN                      = "moddn" ;
    public static final String                  LDIF_REPLACE                    = "replace" ;
    /**
     * In LDIF, a line holding only "-" ends one change inside a modify record.
     */
    public static final String                  LDIF_SEPARATOR                  = "-" ;
    /**
     * Although it sits among the LDIF names, LICENSE_FILE is just a text file name.
     */
    public static final String                  LICENSE_FILE                    = "license.txt" ;
    //  LDIF export scope
    public static final int                     LDIF_ENTRY                      = 0 ;
    public static final int                     LDIF_TREE                       = 1 ;
    //  LDIF direction
    public static final int                     LDIF_IMPORT                     = 0 ;
    public static final int                     LDIF_EXPORT                     = 1 ;
    /**
     * LDIF_SAVE shares 0 with LDIF_IMPORT and LDIF_ENTRY, so the int alone cannot show which was
     * meant. LDIF_SAVE and LDIF_IMPORT also cannot both be case labels in one switch.
     */
    public static final int                     LDIF_SAVE                       = 0 ;

    //  ------------------------- FileDialog constants -------------------------
    public static final int                     FILE_SUFFIX_ALL                 = 0 ;
    /**
     * File dialog filter codes start with FILE_SUFFIX_ALL at 0.
     */
    public static final int                     FILE_SUFFIX_JPEG                = 1 ;
    public static final int                     FILE_SUFFIX_LDIF                = 2 ;
    public static final int                     FILE_SUFFIX_HTML                = 3 ;
    public static final int                     FILE_SUFFIX_AUDIO               = 4 ;
    public static final int                     FILE_SUFFIX_TXT                 = 5 ;
    public static final int                     FILE_SUFFIX_IMAGES              = 6 ;

    /**
     * The security-related filter codes run from 9 to 13.
     */
    public static final int                     FILE_SUFFIX_CSV                 = 8 ;
    public static final int                     FILE_SUFFIX_All_SECURITY        = 9 ;
    public static final int                     FILE_SUFFIX_CERT                = 10 ;
    public static final int                     FILE_SUFFIX_KEY                 = 11 ;
    public static final int                     FILE_SUFFIX_PKCS12              = 12 ;
    public static final int                     FILE_SUFFIX_KEY_ONLY            = 13 ;
    //  Certificate and key file suffixes
    public static final String                  SUFFIX_PEM                      = "pem" ;
    /**
     * Extensions without a leading dot, such as "pem" and "p12", to be matched against the part of
     * a file name after its last dot.
     */
    public static final String                  SUFFIX_CER                      = "cer" ;
    public static final String                  SUFFIX_CRT                      = "crt" ;
    public static final String                  SUFFIX_DER                      = "der" ;
    public static final String                  SUFFIX_KEY                      = "key" ;
    public static final String                  SUFFIX_P12                      = "p12" ;
    public static final String                  SUFFIX_PFX                      = "pfx" ;
    public static final String                  SUFFIX_P7                       = "p7" ;
    /**
     * SUFFIX_TRANSLATION below includes its dot, as CONFIG_SUFFIX and LV_PROFILE_SUFFIX do, unlike
     * these certificate and key suffixes.
     */
    public static final String                  SUFFIX_P8                       = "p8" ;
	
    
    //  ------------------------- Translations  -------------------------
    public static final String                  SUFFIX_TRANSLATION              = ".trans" ;
}
