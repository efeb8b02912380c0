/*
 * Keeps the application's settings in the shared App.appProps Properties object and works out the
 * per-OS directories that the rest of the program reads from App's static fields. Startup needs a
 * fixed order. setPaths fills App.os and the directory fields. setupAppProperties then loads
 * defaults and the LV.conf file from the config directory and derives the theme paths.
 * setAppProperties and setupLogger read the loaded values afterwards. The getters tolerate an
 * unloaded appProps, but setProperty, setAppProperties and setupLogger expect setupAppProperties
 * to have created it.
 */
package lv.app;

import java.io.File;
import java.util.Properties;

import javax.swing.UIManager;

import lv.log.Log;
import lv.utils.StdUtils;

public class Config {

    // =================================================
    // Application Properties
    // =================================================
    // Methods
    // getProperty()
    // getProperty(String, String)
    // setProperty(String, String)
    //
    // Supporting functions and methods
    // setupAppProperties()
    // writePropertyFile()


    public static String getProperty(String key) {
        // Returns null both when the properties are not loaded and when the key is absent, so
        // callers cannot tell these two cases apart.
        if (App.appProps != null && App.appProps.containsKey(key)) return App.appProps.getProperty(key);
        return null;
    }

    /**
     * Example: key absent with defaultValue "5" gives 5; stored "abc" gives 5 through the catch;
     * key absent with defaultValue null gives -1. A non-numeric defaultValue throws, because it is
     * parsed before the try.
     */
    public static int getIntProperty(String key, String defaultValue) {
        int dv = -1;
        if (defaultValue != null) dv = Integer.parseInt(defaultValue);
        try {
            String val = getProperty(key);
            return (val == null ? dv : Integer.parseInt(val));
        } catch (Exception e) {
            return dv;
        }
    }

    /**
     * Unlike the one-argument form, an absent key here also yields defaultValue instead of null.
     */
    public static String getProperty(String key, String defaultValue) {
        if (App.appProps == null) return defaultValue;
        return App.appProps.getProperty(key, defaultValue);
    }


    public static void setProperty(String key, String value) {
        // A null key is ignored; appProps must already exist, so this cannot run before
        // setupAppProperties creates it.
        if (key != null) App.appProps.setProperty(key, value);
    }
    public static void setPaths() {


        // App.os is set first because getAppDirectory, getConfigDirectory and getResourceDirectory
        // all branch on it.
        App.os = StdUtils.getOS();

        // The separator replacement applies only to the literal suffix, not to the java.home value
        // placed before it.
        App.javaTrustStore = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
        UIManager.LookAndFeelInfo[] laf = UIManager.getInstalledLookAndFeels();
        // put LookAndFeel info into list
        for (int i = 0; i < laf.length; i++) {
            // Two reverse maps: uLaF gives the class name for a display name, and rLaF gives the
            // display name for a class name; setUserChangeableDefaults relies on rLaF.
            App.uLaF.setProperty(laf[i].getName(), laf[i].getClassName());
            App.rLaF.setProperty(laf[i].getClassName(), laf[i].getName());
        }

        App.appDirectory = getAppDirectory();
        App.configDirectory = Config.getConfigDirectory("LV");
        // If getConfigDirectory could not create its directory it returns an empty string, and
        // each path built from it then becomes relative to the working directory.
        App.userConfigDirectory = App.configDirectory + "config" + File.separator;
        App.userProfileDirectory = App.configDirectory + "profiles" + File.separator;
        // On Windows and Unix-like systems the resource directory is the same as the config
        // directory; only on Mac does it come from the classpath root.
        App.resourceDirectory = Config.getResourceDirectory("LV");
        App.userTemplateDirectory = App.resourceDirectory + "templates" + File.separator;
        App.userLanguageDirectory = App.resourceDirectory + "language" + File.separator;
        App.userHelpDirectory = App.resourceDirectory + "help" + File.separator;
        App.userPluginDirectory = App.resourceDirectory + "plugins" + File.separator;
        App.userSchemaDirectory = App.resourceDirectory + "schemas" + File.separator;
        App.userThemeDirectory = App.resourceDirectory + "themes" + File.separator;
        App.userMiscDirectory = App.resourceDirectory + "misc" + File.separator;
        App.userSecurityDirectory = App.configDirectory + "security" + File.separator;
        App.userSearchFiltersFile = App.userConfigDirectory + "sf.filters";

        StdUtils.checkAndCreateDirectory(App.userThemeDirectory);
        StdUtils.checkAndCreateDirectory(App.userTemplateDirectory);
        StdUtils.checkAndCreateDirectory(App.userConfigDirectory);
        StdUtils.checkAndCreateDirectory(App.userSecurityDirectory);
        StdUtils.checkAndCreateDirectory(App.userSchemaDirectory);
        StdUtils.checkAndCreateDirectory(App.userPluginDirectory);
        StdUtils.checkAndCreateDirectory(App.userProfileDirectory);
        StdUtils.checkAndCreateDirectory(App.userMiscDirectory);

    }

    public static void setupAppProperties() {

        // set defaults for the app properties
        String configFileName = "LV.conf";
        // Relies on setPaths having run, since both this file path and the theme paths below come
        // from directories that setPaths assigns.
        App.appPropertyFilePath = App.userConfigDirectory + configFileName;

        App.appProps = new Properties();
        // A fresh Properties object is filled with defaults before the file is read, so keys
        // missing from LV.conf keep these values.
        setUserChangeableDefaults();
        // set non-user defaults
        setProperty("readonly", "FALSE");
        setProperty("treewidth", "320");
        setProperty("force.locale", "default");
        setProperty("theme", "default");
        setProperty("buttonbar", "TRUE");
        setProperty("searchbar", "TRUE");
        setProperty("width", "1000");
        setProperty("height", "700");


        // The image, audio, LDIF, binary and certificate directory settings all start at the
        // config directory.
        setProperty("image.dir", App.configDirectory);
        setProperty("audio.dir", App.configDirectory);
        setProperty("ldif.dir", App.configDirectory);
        setProperty("binary.dir", App.configDirectory);
        setProperty("cert.dir", App.configDirectory);

        setProperty("option.ssl.protocol", "any");

        // Read  file and populate the appProps object with values
        if (!StdUtils.readPropertyFile(App.appPropertyFilePath, App.appProps)) {
            // When the read reports failure, the current defaults are written out as LV.conf.
            writePropertyFile();   // if file cannot be read, write the default property file
        }

        // Theme paths are derived only after the file is read, so a theme saved in LV.conf wins
        // over the default; ButtonBar builds its icon paths from activeThemeIconsDirectory.
        String theme = getProperty("theme");
        App.activeThemeDirectory = App.userThemeDirectory + theme + File.separator;
        App.activeThemeIconsDirectory = App.activeThemeDirectory + "icons" + File.separator;
        App.activeThemeImagesDirectory = App.activeThemeDirectory + "images" + File.separator;

        StdUtils.checkAndCreateDirectory(App.activeThemeDirectory);
        StdUtils.checkAndCreateDirectory(App.activeThemeIconsDirectory);
        StdUtils.checkAndCreateDirectory(App.activeThemeImagesDirectory);

        Log.checkLogFile();
    }

    /**
     * Set user changeable defaults
     * includes the non-persistent options
     */
    public static void setUserChangeableDefaults() {
        // Covers only the user-adjustable options; the window size, theme, read-only flag and
        // directory settings are set by setupAppProperties after this call.
        setProperty("protocol", "LDAPv3");
        setProperty("port", "389");
        setProperty("security", "Anonymous");
        setProperty("pagesize", "0");
        setProperty("timeout", "0");
        setProperty("referral", "Ignore");
        setProperty("alias", "Always");
        setProperty("savepw", "FALSE");
        setProperty("attributes", "* +");
        setProperty("rootdse", "FALSE");
        setProperty("configdit", "FALSE");
        setProperty("treesort", "None");
        setProperty("ldaps.port", "TRUE");
        setProperty("tls.type", "Check");
        setProperty("tls.trace", "FALSE");

        // set current LaF
        String laf = UIManager.getSystemLookAndFeelClassName();
        // Stores the display name, not the class name, looked up through the rLaF map that
        // setPaths fills, so setPaths must run first.
        setProperty("gui", App.rLaF.getProperty(laf));  // preferred LaF

        setProperty("recent", "5");
        setProperty("prompt", "FALSE");
        setProperty("views", "both");
        setProperty("loglevel", "WARNING");   // warning / debug
        setProperty("log.file", "FALSE");
    }


    public static void setAppProperties(Viewer viewer) {

        // Any value other than FALSE, compared without regard to case, turns prompting on; the
        // ldaps.port check below follows the same rule.
        if (App.appProps.getProperty("prompt").equalsIgnoreCase("FALSE")) App.userPrompt = false;
        else App.userPrompt = true;

        if (App.appProps.getProperty("ldaps.port").equalsIgnoreCase("FALSE")) App.ldapsPrompt = false;
        else App.ldapsPrompt = true;

        // 0 = both views, 1 = HTML view only, 2 = table view only
        String ts = App.appProps.getProperty("views", "both");
        // Any value other than both or html, including a misspelling, falls through to the
        // table-only view.
        if (ts.equals("both")) viewer.setViews(App.VIEWS_BOTH);
        else if (ts.equals("html")) viewer.setViews(App.VIEWS_HTML_ONLY);
        else viewer.setViews(App.VIEWS_TABLE_ONLY);


        Log.checkLogFile();
    }

    public static void writePropertyFile() {
        StdUtils.writePropertyFile(App.appPropertyFilePath, App.appProps, "# The Application property file is written to OS specific user directory \n");
    }


    public static void setupLogger() {
        // WARNING is the fallback if the key is missing from appProps.
        String loglevel = App.appProps.getProperty("loglevel", "WARNING");
        Log.setLogLevel(loglevel);
    }


    public static String getConfigDirectory(String appName) {

        String dir = null;
        // Example on a Unix-like system with appName LV: the user home directory, then LV, then a
        // trailing separator.
        if (App.os == App.OS_WINDOWS) {
            Log.log.info("On Windows");
            dir = System.getenv("APPDATA") + File.separator + appName + File.separator;
        } else if (App.os == App.OS_MAC) {
            Log.log.info("On Mac");
            dir = System.getProperty("user.home") + File.separator + App.APPLE_APP_DATA_PATH + File.separator + appName + File.separator;
        } else {
            Log.log.info("On *nix");
            dir = System.getProperty("user.home") + File.separator + appName + File.separator;
        }
        // On failure the empty string is returned after logging, so callers that append subpaths
        // get relative paths instead of a null.
        if (!StdUtils.checkAndCreateWorkingDirectory(dir)) {
            Log.log.severe(dir + " cannot be created. Create manually and set read/write permissions");
            return "";
        }
        return dir;
    }


    // This directory is where resources such as themes, templates are located (data files)
    public static String getResourceDirectory(String appName) {

        String dir = null;
        if (App.os == App.OS_WINDOWS) {
            dir = System.getenv("APPDATA") + File.separator + appName + File.separator;
        } else if (App.os == App.OS_MAC) {
            try {
                // On Mac the path of the classpath root resource is used; if that lookup throws,
                // the literal text Invalid directory is returned in place of a path.
                dir = ClassLoader.getSystemClassLoader().getResource(".").getPath();
            } catch (Exception e) {
                Log.log.severe("error in get resource" + e.getMessage());
                dir = "Invalid directory";
            }
        } else {
            dir = System.getProperty("user.home") + File.separator + appName + File.separator;
        }
        return dir;
    }

    /**
     * Mac uses the same classpath-root lookup as getResourceDirectory; other systems use the
     * working directory with a trailing separator.
     */
    private static String getAppDirectory() {

        String dir = null;
        if (App.os == App.OS_MAC) {
            try {
                dir = ClassLoader.getSystemClassLoader().getResource(".").getPath();
            } catch (Exception e) {
                Log.log.severe("error in get resource" + e.getMessage());
                dir = "Invalid directory";
            }
        } else {
            dir = System.getProperty("user.dir") + File.separator;
        }
        return dir;
    }

}
