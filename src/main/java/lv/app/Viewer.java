package lv.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lv.broker.DataBroker;
import lv.broker.DataQuery;
import lv.broker.JDB;
import lv.broker.SchemaDataBroker;
import lv.commons.cbutil.CBButton;
import lv.editors.Editors;
import lv.gui.Gn;
import lv.jndi.Jn;
import lv.jndi.UserProps;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.pods.Msg;
import lv.search.SearchExecute;
import lv.tree.DITTree;
import lv.utils.ConnectUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;
import lv.viewer.EntryDisplay;
import lv.viewer.EntryEditor;

/**
 * One browser window: menu, button bar, quick search bar, the five trees (directory, search
 * results, schema, root DSE, secondary) in tabs beside the entry view, and a status line. It
 * holds the connection properties and brokers of its connection and is the registry of its
 * editors.
 */
@SuppressWarnings("serial")
public class Viewer extends JFrame {

    //  Schema names of the connected server; SchemaOps refills them on every connect
    public ArrayList<String> objectClasses = new ArrayList<String>();
    public ArrayList<String> attributeNames = new ArrayList<String>();
    public ArrayList<String> ldapSyntaxes = new ArrayList<String>();
    public ArrayList<String> matchingRules = new ArrayList<String>();

    //  One tree per App.TREE_ type, the index being the type
    public DITTree[] trees = new DITTree[App.MAX_PANELS + 1];
    public LDAPviewer parent;
    public MainMenu mainMenu;
    public ButtonBar buttonBar;
    public JToolBar searchBar;
    public EntryDisplay mainViewer;
    public ViewObject viewObject;

    private BR br;
    private JDB jndiBroker;
    //  Share the connection of jndiBroker; rootBroker and olcBroker have their own
    private JDB searchBroker;
    private SchemaDataBroker schemaBroker;
    private JDB rootBroker = null;
    private JDB olcBroker = null;

    private UserProps userProps = null;
    private UserProps searchProps = null;
    private UserProps rootProps = null;
    private UserProps olcProps = null;
    private UserProps schemaProps = null;

    //  The tab of trees[i] is panels[i]; the secondary tab is only shown while its tree is connected
    private JScrollPane[] panels = new JScrollPane[App.MAX_PANELS + 1];
    private JTabbedPane treeTabPane;
    private JSplitPane splitPane;
    private JLabel status;
    private JTextField searchText;

    //  Editors loaded from App.residentEditors and App.pluginEditors, with their registrations
    private List<Editors> editors = new ArrayList<Editors>();
    private List<EditorInfo> editorInfos = new ArrayList<EditorInfo>();

    //  The tree blocked by the running LDIF operation, null when none runs
    private DITTree ldifTree = null;

    public Viewer(LDAPviewer parent) {
        super(App.APP_NAME);
        this.parent = parent;

        br = new BR();
        jndiBroker = new JDB(this);
        searchBroker = new JDB(this, jndiBroker);
        schemaBroker = new SchemaDataBroker(jndiBroker);
        viewObject = new ViewObject(this);
        // MainMenu installs itself as the menu bar but does not set this field; ButtonBar reads it.
        mainMenu = new MainMenu(this);
        buttonBar = new ButtonBar(this);
        searchBar = makeSearchBar();

        // Same mapping as Config.setAppProperties, so its setViews call changes nothing here.
        String views = Config.getProperty(App.LV_EDITING_VIEWS, App.LV_VIEW_BOTH);
        int v = App.VIEWS_TABLE_ONLY;
        if (views.equals(App.LV_VIEW_BOTH)) v = App.VIEWS_BOTH;
        else if (views.equals(App.LV_VIEW_HTML)) v = App.VIEWS_HTML_ONLY;
        mainViewer = new EntryDisplay(this, v);
        loadEditors();
        mainViewer.init();

        String[] names = { Translate.get("DIT"), Translate.get("Search Results"), Translate.get("Schema"),
                Translate.get("Root DSE"), Translate.get("Secondary DIT") };
        for (int i = 0; i < trees.length; i++) {
            trees[i] = new DITTree(this, names[i], i);
            trees[i].registerDataSink(mainViewer);
            trees[i].setBackground(App.treeColors[i]);
            panels[i] = new JScrollPane(trees[i]);
        }

        status = new JLabel(" ");
        status.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        treeTabPane = new JTabbedPane();
        treeTabPane.setMinimumSize(App.DIT_PANEL_MIN_SIZE);
        treeTabPane.setPreferredSize(App.DIT_PANEL_SIZE);
        for (int i = 0; i < App.TREE_SECONDARY; i++) {
            treeTabPane.addTab(trees[i].getName(), panels[i]);
        }
        treeTabPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                DITTree tree = getActiveTree();
                showStatus(tree.getLastMsg());
                // The schema and root DSE trees can be neither searched nor bookmarked.
                mainMenu.setBMSState(tree.getType() != App.TREE_SCHEMA && tree.getType() != App.TREE_ROOTDSE);
                tree.refreshEditorPane();
            }
        });

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeTabPane, mainViewer);
        splitPane.setDividerLocation(Config.getIntProperty(App.LV_TREEWIDTH, App.CONFIG_DEFAULT_TREEWIDTH));

        JPanel bars = new JPanel(new BorderLayout());
        bars.add(buttonBar, BorderLayout.NORTH);
        bars.add(searchBar, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(bars, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);

        Config.setAppProperties(this);

        buttonBar.setVisible("true".equalsIgnoreCase(Config.getProperty(App.LV_BUTTONBAR)));
        searchBar.setVisible(!"false".equals(Config.getProperty(App.LV_SEARCHBAR)));
        // Items registered after the button bar (popup menus, quick search) start disabled too.
        br.setDisconnectState();

        List<Image> icons = new ArrayList<Image>();
        for (String name : new String[] { App.APP_ICON_16, App.APP_ICON_24, App.APP_ICON_32, App.APP_ICON_48 }) {
            Image image = LDAPviewer.getImageIcon(name).getImage();
            if (image != null) icons.add(image);
        }
        setIconImages(icons);

        setSize(Config.getIntProperty(App.LV_WIDTH, App.CONFIG_DEFAULT_WIDTH),
                Config.getIntProperty(App.LV_HEIGHT, App.CONFIG_DEFAULT_HEIGHT));
        if (Config.getProperty(App.LV_XPOS) == null || Config.getProperty(App.LV_YPOS) == null) setLocationRelativeTo(null);
        else setLocation(Config.getIntProperty(App.LV_XPOS, "0"), Config.getIntProperty(App.LV_YPOS, "0"));

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
    }

    /**
     * The quick search bar: the typed filter is searched in the subtree below the entry selected
     * in the active tree (the directory tree while the search results show), and the results go to
     * the search results tree.
     */
    private JToolBar makeSearchBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        final CBButton button = new CBButton(Gn.QUICK_SEARCH, Gn.QUICK_SEARCH_TOOLTIP);
        searchText = new JTextField(30);
        bar.add(button);
        bar.add(searchText);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String dn = (getActiveTreeIndex() == App.TREE_SEARCH ? trees[App.TREE_DIT] : getActiveTree()).getCurrentDN();
                SearchExecute.run(trees[App.TREE_SEARCH], dn, searchText.getText(), Jn.SEARCH_SUBTREE, getSearchProps());
                treeTabPane.setSelectedComponent(getPanel(App.TREE_SEARCH));
            }
        });
        // Enter in the text field searches like the button, and like it only while connected.
        searchText.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                button.doClick();
            }
        });
        br.registerItem("SEARCH", button);
        return bar;
    }

    /**
     * Loads the resident editors by class name, and registers them and the plugin editors.
     * Names of editors that are not in this build are skipped.
     */
    private void loadEditors() {
        List<Editors> loaded = new ArrayList<Editors>();
        for (String name : App.residentEditors) {
            try {
                loaded.add((Editors) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                Log.log.info("Editor not available: " + name);
            } catch (Exception e) {
                Log.log.warning("Unable to load editor " + name + ": " + e);
            }
        }
        loaded.addAll(App.pluginEditors);
        for (Editors ed : loaded) {
            ed.setViewer(this);
            editors.add(ed);
            editorInfos.add(ed.registerObjects());
        }
    }

    /**
     * The first editor with the given type and subtype, or null.
     */
    private Editors findEditor(int type, int subType) {
        for (int i = 0; i < editors.size(); i++) {
            EditorInfo info = editorInfos.get(i);
            if (info.editorType == type && info.editorSubType == subType) return editors.get(i);
        }
        return null;
    }

    /**
     * The attribute editor (specific or group) registered for the name or OID, or null.
     */
    private Editors findAttributeEditor(String id) {
        for (int i = 0; i < editors.size(); i++) {
            EditorInfo info = editorInfos.get(i);
            boolean attributeEditor = (info.editorType == EditorInfo.EDITOR_ATTRIBUTE && info.editorSubType == EditorInfo.EDITOR_SPECIFIC)
                    || info.editorType == EditorInfo.EDITOR_ATTRIBUTE_GROUP;
            if (!attributeEditor || info.objectIDs == null) continue;
            for (String oid : info.objectIDs) {
                if (oid.equalsIgnoreCase(id)) return editors.get(i);
            }
        }
        return null;
    }

    public BR getButtonRegister() {
        return br;
    }

    public MainMenu getMainMenu() {
        return mainMenu;
    }

    /**
     * The tree of the selected tab.
     */
    public DITTree getActiveTree() {
        Component selected = treeTabPane.getSelectedComponent();
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] == selected) return trees[i];
        }
        return trees[App.TREE_DIT];
    }

    /**
     * The type of the active tree, which is also its index in trees.
     */
    public int getActiveTreeIndex() {
        return getActiveTree().getType();
    }

    public DITTree getTree(int i) {
        return trees[i];
    }

    public JTabbedPane getTreeTabPane() {
        return treeTabPane;
    }

    /**
     * The tab component holding trees[i].
     */
    public Component getPanel(int i) {
        return panels[i];
    }

    public JDB getJndiBroker() {
        return jndiBroker;
    }

    public DataBroker getSearchBroker() {
        return searchBroker;
    }

    /**
     * The main connection properties; null while no connection is set up.
     */
    public UserProps getUserProps() {
        return userProps;
    }

    public UserProps getSearchProps() {
        return searchProps;
    }

    /**
     * Every connection set-up starts here, so properties of an earlier, unfinished set-up are
     * dropped.
     */
    public void setUserProps(UserProps up) {
        userProps = up;
        up.treeSource = App.TREE_DIT;
        rootProps = null;
        olcProps = null;
    }

    public void setSearchProps(UserProps up) {
        searchProps = up;
        up.treeSource = App.TREE_SEARCH;
    }

    public void setRootProps(UserProps up) {
        rootProps = up;
        up.treeSource = App.TREE_ROOTDSE;
    }

    public void setOLCProps(UserProps up) {
        olcProps = up;
        up.treeSource = App.TREE_SECONDARY;
    }

    public void setSchemaProps(UserProps up) {
        schemaProps = up;
        up.treeSource = App.TREE_SCHEMA;
    }

    public boolean isConnected() {
        return userProps != null && jndiBroker.getLdapContext() != null;
    }

    /**
     * Clears the window for a new connection; the properties just set are kept.
     */
    public void preConnectionSetup() {
        for (DITTree tree : trees) {
            tree.disconnectTree(null);
        }
        treeTabPane.remove(panels[App.TREE_SECONDARY]);
        objectClasses.clear();
        attributeNames.clear();
        ldapSyntaxes.clear();
        matchingRules.clear();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setStatus(new Msg(Translate.get("Connecting to ") + userProps.getURL()), App.TREE_DIT);
    }

    /**
     * Wires the trees to the brokers of the new connection and shows the base DNs. The root DSE
     * and secondary trees open their own connections; a failure there is reported and leaves
     * that tree empty.
     * @return false when the directory tree cannot be set up
     */
    public boolean postConnectionSetup(DataQuery result) {
        setCursor(Cursor.getDefaultCursor());
        // A connect replaces the context and SchemaOps of jndiBroker, so they are shared again.
        searchBroker.registerDirectoryConnection(jndiBroker);
        schemaBroker.registerDirectoryConnection(jndiBroker);

        DITTree tree = trees[App.TREE_DIT];
        tree.registerDataSource(jndiBroker);
        tree.connectTree(userProps);
        if (userProps.discoverDITs) {
            Object[] dits = jndiBroker.discoverDITs(userProps);
            if (dits == null) {
                StdUtils.errorLog(this, Translate.get("Unable to discover the DITs of ") + userProps.getURL(), true);
                return false;
            }
            for (Object dit : dits) {
                tree.setBaseDN(dit.toString());
            }
        } else {
            tree.setBaseDN(userProps.baseDN);
        }

        trees[App.TREE_SEARCH].registerDataSource(searchBroker);
        trees[App.TREE_SEARCH].connectTree(searchProps);

        trees[App.TREE_SCHEMA].registerDataSource(schemaBroker);
        trees[App.TREE_SCHEMA].connectTree(schemaProps);
        String schemaRoot = jndiBroker.getSchemaRoot();
        if (schemaRoot != null) trees[App.TREE_SCHEMA].setBaseDN(schemaRoot);

        if (rootProps != null) {
            rootBroker = connectBroker(rootProps);
            if (rootBroker != null) {
                trees[App.TREE_ROOTDSE].registerDataSource(rootBroker);
                trees[App.TREE_ROOTDSE].connectTree(rootProps);
                trees[App.TREE_ROOTDSE].setBaseDN("");
            }
        }

        if (olcProps != null) {
            olcBroker = connectBroker(olcProps);
            if (olcBroker != null) {
                DITTree olcTree = trees[App.TREE_SECONDARY];
                treeTabPane.addTab(olcTree.getName(), panels[App.TREE_SECONDARY]);
                olcTree.registerDataSource(olcBroker);
                olcTree.connectTree(olcProps);
                olcTree.setBaseDN(olcProps.baseDN);
                olcTree.expandRootDN();
            }
        }

        mainMenu.setConnectedState(true);
        br.setConnectedState();
        setTitle(App.APP_NAME + " - " + userProps.profileName + " (" + userProps.getURL() + ")");
        setStatus(new Msg(Translate.get("Connected to ") + userProps.getURL()), App.TREE_DIT);
        tree.expandRootDN();
        return true;
    }

    /**
     * A broker with its own connection for the given properties, or null (reported) on failure.
     */
    private JDB connectBroker(UserProps up) {
        JDB broker = new JDB(this);
        DataQuery result = broker.connect(up);
        if (result.hasException()) {
            StdUtils.errorLog(this, Translate.get("Open Connection Error: ") + up.getURL() + " " + up.baseDN,
                    result.getException(), true, up.treeSource);
            broker.disconnect();
            return null;
        }
        return broker;
    }

    /**
     * Drops the connection and clears the window. Safe to call when nothing is connected.
     */
    public void disconnect() {
        for (DITTree tree : trees) {
            tree.disconnectTree(null);
        }
        treeTabPane.remove(panels[App.TREE_SECONDARY]);

        jndiBroker.disconnect();
        // The search and schema brokers share the closed connection, so they drop it too.
        searchBroker.registerDirectoryConnection(jndiBroker);
        schemaBroker.registerDirectoryConnection(jndiBroker);
        if (rootBroker != null) rootBroker.disconnect();
        if (olcBroker != null) olcBroker.disconnect();
        rootBroker = null;
        olcBroker = null;

        for (UserProps up : new UserProps[] { userProps, searchProps, rootProps, olcProps, schemaProps }) {
            if (up != null) up.clearPasswords();
        }
        userProps = null;
        searchProps = null;
        rootProps = null;
        olcProps = null;
        schemaProps = null;

        objectClasses.clear();
        attributeNames.clear();
        ldapSyntaxes.clear();
        matchingRules.clear();

        mainMenu.setConnectedState(false);
        buttonBar.setDisconnected();
        setCursor(Cursor.getDefaultCursor());
        setTitle(App.APP_NAME);
        showStatus(new Msg(Translate.get("Disconnected")));
    }

    /**
     * Closes this window after disconnecting it; closing the last window ends the program.
     */
    public void closeWindow() {
        ConnectUtils.disconnect(this);
        storeGeometry();
        dispose();
        parent.windowClosed(this);
    }

    /**
     * Ends the program: the geometry of this window is saved with the application properties.
     */
    public void shutdown() {
        storeGeometry();
        parent.exit();
    }

    private void storeGeometry() {
        Config.setProperty(App.LV_WIDTH, String.valueOf(getWidth()));
        Config.setProperty(App.LV_HEIGHT, String.valueOf(getHeight()));
        Config.setProperty(App.LV_XPOS, String.valueOf(getX()));
        Config.setProperty(App.LV_YPOS, String.valueOf(getY()));
        Config.setProperty(App.LV_TREEWIDTH, String.valueOf(splitPane.getDividerLocation()));
    }

    /**
     * Records the message as the last one of the tree, and shows it if that tree is active.
     */
    public void setStatus(Msg msg, int treeIndex) {
        trees[treeIndex].setLastMsg(msg.msg, msg.color);
        if (treeIndex == getActiveTreeIndex()) showStatus(msg);
    }

    /**
     * As setStatus, in the error colour.
     */
    public void setBadStatus(String msg, int treeIndex) {
        setStatus(new Msg(msg, Color.RED), treeIndex);
    }

    private void showStatus(Msg msg) {
        status.setText(msg.msg == null || msg.msg.isEmpty() ? " " : msg.msg);
        status.setForeground(msg.color == null ? Color.BLACK : msg.color);
    }

    /**
     * Views of the entry: 0 both, 1 HTML only, 2 table only.
     */
    public void setViews(int views) {
        mainViewer.changeViews(views);
    }

    public EntryDisplay getAttributeDisplay() {
        return mainViewer;
    }

    /**
     * The object class editor showing entries as HTML.
     */
    public EntryEditor getHTMLEditor() {
        return (EntryEditor) findEditor(EditorInfo.EDITOR_OBJECTCLASS_HTML, EditorInfo.EDITOR_ALL);
    }

    /**
     * The object class editor showing entries as a table.
     */
    public EntryEditor getTableEditor() {
        return (EntryEditor) findEditor(EditorInfo.EDITOR_OBJECTCLASS_TABLE, EditorInfo.EDITOR_ALL);
    }

    public Editors getStringEditor() {
        return findEditor(EditorInfo.EDITOR_ATTRIBUTE, EditorInfo.EDITOR_STRING);
    }

    public Editors getBinaryEditor() {
        return findEditor(EditorInfo.EDITOR_ATTRIBUTE, EditorInfo.EDITOR_BINARY);
    }

    /**
     * The editor registered for the attribute name, else for its syntax; null if none.
     */
    public Editors getNamedEditor(String attributeName) {
        Editors ed = findAttributeEditor(attributeName);
        if (ed != null) return ed;
        ObjDef obj = ObjDef.getObject(attributeName);
        if (obj == null || obj.getSyntax() == null) return null;
        return findAttributeEditor(obj.getSyntax());
    }

    /**
     * The object class editor of the given type registered for one of the object classes; null
     * if none.
     */
    public Editors getNamedEditor(int editorType, List<String> objectClasses) {
        for (int i = 0; i < editors.size(); i++) {
            EditorInfo info = editorInfos.get(i);
            if (info.editorType != editorType || info.objectIDs == null) continue;
            for (String oid : info.objectIDs) {
                for (String oc : objectClasses) {
                    if (oid.equalsIgnoreCase(oc)) return editors.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Whether the attribute is edited as a group.
     */
    public boolean isGroupEdit(String attributeName) {
        Editors ed = getNamedEditor(attributeName);
        if (ed == null) return false;
        return editorInfos.get(editors.indexOf(ed)).editorType == EditorInfo.EDITOR_ATTRIBUTE_GROUP;
    }

    /**
     * Blocks the tree of an LDIF operation (import: the directory tree, export: the active tree)
     * and the other LDIF actions until stopLdifOperation.
     */
    public void startLdifOperation(String msg, int type) {
        ldifTree = type == App.LDIF_IMPORT ? trees[App.TREE_DIT] : getActiveTree();
        ldifTree.startLdifOperation(type);
        br.setItemEnabled("LDIF", false);
        setStatus(new Msg(msg), ldifTree.getType());
    }

    /**
     * Blocks the directory tree again for the second pass of an import.
     */
    public void startLdifImport(int entryCount) {
        startLdifOperation(Translate.get("Importing ") + entryCount + Translate.get(" entries"), App.LDIF_IMPORT);
    }

    /**
     * Unblocks the tree of the LDIF operation; a second call only shows the message.
     * @param msg shown when not null
     */
    public void stopLdifOperation(Msg msg, int type) {
        int treeIndex = getActiveTreeIndex();
        if (ldifTree != null) {
            treeIndex = ldifTree.getType();
            DITTree tree = ldifTree;
            ldifTree = null;
            tree.stopLdifOperation(type);
            br.setItemEnabled("LDIF", true);
        }
        if (msg != null) setStatus(msg, treeIndex);
    }
}
