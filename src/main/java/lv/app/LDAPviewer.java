package lv.app;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lv.gui.Gn;
import lv.help.HTMLHelpViewer;
import lv.jndi.SchemaOps;
import lv.log.Log;
import lv.search.RetAttrs;
import lv.search.SearchModel;
import lv.utils.ConnectUtils;
import lv.utils.Translate;

/**
 * The application object (App.boss): starts the program, owns the open browser windows and ends
 * the program.
 */
public class LDAPviewer {

    //  Open browser windows, in the order they were opened
    private final List<Viewer> windows = new ArrayList<Viewer>();

    public static void main(String[] args) {
        // The audio editor's JavaFX player needs GTK 3, and one process cannot hold two GTK
        // versions: without this, AWT loads GTK 2 where it is installed and JavaFX cannot start.
        System.setProperty("jdk.gtk.version", "3");
        Config.setPaths();
        Config.setupAppProperties();
        Config.setupLogger();

        // Gn reads its labels through Translate once, when it is first loaded, so the
        // translation must be in place before any menu is built.
        String language = Config.getProperty(App.LV_LANGUAGE, App.DEFAULT);
        if (language.equalsIgnoreCase(App.DEFAULT)) Translate.init(Locale.getDefault());
        else Translate.init(Locale.forLanguageTag(language.replace('_', '-')));

        // The gui property holds the display name; uLaF maps it to the class name.
        String laf = App.uLaF.getProperty(Config.getProperty(App.LV_GUI, ""));
        if (laf == null) laf = UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(laf);
        } catch (Exception e) {
            Log.log.warning("Unable to set look and feel " + laf + ": " + e.getMessage());
        }

        loadTreeIcons();

        // A JVM-local flavour hands the TreeExec object itself to the drop target.
        try {
            App.flavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TreeExec.class.getName());
            App.flavors[0] = App.flavor;
        } catch (ClassNotFoundException e) {
            Log.log.severe("Drag and drop flavour not available: " + e.getMessage());
        }

        // The bookmark, recent connection and search lists must exist before the first MainMenu.
        AddBM.initProperties();
        ConnectUtils.init();
        SearchModel.initProperties();
        RetAttrs.initProperties();
        SchemaOps.readSchemaFiles();

        if (Runtime.version().feature() >= 8) {
            App.javaEight = true;
            App.helpViewer = new HTMLHelpViewer();
        }

        App.boss = new LDAPviewer();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                App.boss.createNewBrowser();
            }
        });
    }

    /**
     * Loads the tree node icons (folder, leaf, alias, referral) of the active theme into
     * App.treeIcons, keyed by their file names; absent files are left out.
     */
    private static void loadTreeIcons() {
        String[] names = { Gn.ICON_TREE_OPEN_16, Gn.ICON_TREE_CLOSED_16, Gn.IMAGE_TREE_LEAF_16, Gn.ICON_ALIAS_16,
                Gn.ICON_REFERRAL_16 };
        for (String name : names) {
            File file = new File(App.activeThemeIconsDirectory + name);
            if (file.isFile()) App.treeIcons.put(name, new ImageIcon(file.getPath()));
        }
    }

    /**
     * Returns the named image of the active theme, or an empty icon (with no image) when the file
     * is absent.
     */
    public static ImageIcon getImageIcon(String name) {
        File file = new File(App.activeThemeImagesDirectory + name);
        if (!file.isFile()) return new ImageIcon();
        return new ImageIcon(file.getPath());
    }

    /**
     * Enables or disables the paste actions of every open window. They are only enabled in
     * connected windows, and Paste Alias never for a cut.
     */
    public void setPasteOptions(boolean enable) {
        for (Viewer viewer : windows) {
            boolean on = enable && viewer.isConnected();
            BR br = viewer.getButtonRegister();
            br.setItemEnabled("PASTE", on);
            br.setItemEnabled("PASTE_ENTRY", on);
            br.setItemEnabled("PASTE_ALIAS", on && !App.treeOps.isCut);
        }
    }

    /**
     * Opens another browser window.
     */
    public void createNewBrowser() {
        Viewer viewer = new Viewer(this);
        windows.add(viewer);
        viewer.setVisible(true);
    }

    /**
     * Called by a window that has been closed; the program ends with the last window.
     */
    void windowClosed(Viewer viewer) {
        windows.remove(viewer);
        if (windows.isEmpty()) exit();
    }

    /**
     * Disconnects every window, saves the application properties (LV.conf), closes the log and
     * ends the program.
     */
    void exit() {
        for (Viewer viewer : new ArrayList<Viewer>(windows)) {
            ConnectUtils.disconnect(viewer);
        }
        Config.writePropertyFile();
        Log.closeLog();
        System.exit(0);
    }
}
