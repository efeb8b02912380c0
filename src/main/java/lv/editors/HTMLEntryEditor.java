package lv.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

import lv.app.App;
import lv.app.DataSink;
import lv.app.ObjDef;
import lv.app.Viewer;
import lv.broker.DataBrokerQueryInterface;
import lv.jndi.UserProps;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.pods.AVAInfo;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.DNUtils;
import lv.utils.Translate;
import lv.viewer.EntryDisplay;
import lv.viewer.EntryEditor;
import lv.viewer.SubmitHTMLForm;

/**
 * HTML view of one directory entry. The entry is shown as an HTML form with one text field per
 * value, named so that HTMLFormView.parseData can rebuild the entry: the attribute name, "+" and
 * the value's position, then "Z" for a naming value. The Submit button writes the changes through
 * SubmitHTMLForm and HTMLFormView. Values that cannot be shown as text appear as the placeholders
 * parseData keeps unchanged.
 */
public class HTMLEntryEditor extends JPanel implements DataSink, EntryEditor, Editors {

    /**
     * The entry shown; HTMLFormView builds the submitted entry from a copy of it.
     */
    public Entry currentEntry = null;
    /**
     * Set by HTMLFormView (and by submitTriggered) just before writing an entry. The next entry
     * displayed is the result of that write, so it is not checked for unsaved changes; displayEntry
     * clears the flag.
     */
    public boolean updating = false;

    private Viewer viewer;
    private EntryDisplay entryDisplay = null;
    private SubmitHTMLForm kit;
    private JEditorPane htmlPane;
    private String htmlText = "";
    private DataBrokerQueryInterface dataSource;
    private String title = Translate.get("HTML View");

    /**
     * True while this editor clicks the form's Submit button itself to collect unsaved edits.
     */
    private boolean submitForced = false;
    /**
     * True when that forced submit comes from hiding this view: changes are then handed to the
     * entry display instead of being offered for writing.
     */
    private boolean parkChanges = false;

    public EditorInfo registerObjects() {
        EditorInfo ed = new EditorInfo();
        ed.editorType = EditorInfo.EDITOR_OBJECTCLASS_HTML;
        ed.editorSubType = EditorInfo.EDITOR_ALL;
        return ed;
    }

    public void viewOnly(boolean viewOnly) {
    }

    public void editAttribute(Attr attr, String name, int index) {
    }

    public void editAttribute(TableAttribute av) {
    }

    public void connect() {
    }

    public void disconnect() {
        currentEntry = null;
        dataSource = null;
        showHTML("");
    }

    /**
     * Set the App reference for this Editor. The HTML pane is built here, so this must run before
     * any other method.
     *
     * @param viewer   the main App window class
     */
    public void setViewer(Viewer viewer) {
        this.viewer = viewer;
        entryDisplay = viewer.getAttributeDisplay();

        kit = new SubmitHTMLForm(this, viewer, entryDisplay);
        // Enter in the last text field submits through a plain FormView, not HTMLFormView. With
        // automatic submission off that only fires a hyperlink event (the form's empty action gives
        // no URL) instead of trying to load the action as a page.
        kit.setAutoFormSubmission(false);
        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);
        htmlPane.setEditorKit(kit);

        setLayout(new BorderLayout());
        add(new JScrollPane(htmlPane), BorderLayout.CENTER);
    }

    /**
     * Each page gets a new document, so nothing of the previous form is left behind.
     */
    private void showHTML(String html) {
        htmlText = html;
        htmlPane.setDocument(kit.createDefaultDocument());
        htmlPane.setText(html);
        htmlPane.setCaretPosition(0);
    }

    //////////////////////////////////////////////////////////////////////////
    //                         DATADISPLAYER METHODS                        //
    //////////////////////////////////////////////////////////////////////////

    public void displayEntry(Entry entry, DataBrokerQueryInterface ds, UserProps up) {
        dataSource = ds;
        updating = false;
        currentEntry = entry;
        if (entry == null) {
            showHTML("");
            return;
        }
        showHTML(getEntryHTML(entry));
    }

    /**
     * The page for an entry. Schema objects show their definition. Other entries list the
     * mandatory attributes first (bold), then the other attributes present, then the optional ones
     * still absent, as the table editor does. Naming values are blue.
     */
    private String getEntryHTML(Entry entry) {
        if (entry.isObjDef()) {
            ObjDef obj = ObjDef.getObject(entry.getDN());
            if (obj != null)
                return getObjHTML(obj, App.HTML_4ISH, entry);
        }
        boolean newEntry = entry.getStatus() == Entry.NEW;
        boolean editable = entry.isModifiable();
        List<String> must = entry.getMust();

        // An existing entry's naming values come from its RDN. A new entry's DN is still that of
        // its parent, so its first mandatory attribute (other than objectClass) names it.
        AVAInfo[] naming = new AVAInfo[0];
        String namingAttr = null;
        if (newEntry) {
            for (String name : must) {
                if (!name.equalsIgnoreCase("objectClass")) {
                    namingAttr = name;
                    break;
                }
            }
        } else {
            naming = DNUtils.getRDNAVAs(entry.getDN(), viewer.getActiveTree().getRootNode());
        }

        StringBuilder html = new StringBuilder(getHead(entry.getDN(), App.HTML_4ISH));
        html.append("<body><h1>");
        if (newEntry)
            html.append(escape(Translate.get("New Entry under ") + entry.getDN()));
        else
            html.append(escape(entry.getDN()));
        html.append("</h1>\n");
        if (editable)
            html.append("<form action=\"\">\n");
        html.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">\n");

        TreeSet<String> done = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (String name : must) {
            if (done.add(name))
                addRow(html, entry, name, true, editable, naming, name.equalsIgnoreCase(namingAttr));
        }
        for (Attr attr : entry) {
            if (done.add(attr.getID()))
                addRow(html, entry, attr.getID(), false, editable, naming, attr.getID().equalsIgnoreCase(namingAttr));
        }
        for (String name : entry.getMay()) {
            if (done.add(name))
                addRow(html, entry, name, false, editable, naming, name.equalsIgnoreCase(namingAttr));
        }
        html.append("</table>\n");

        if (editable) {
            if (newEntry)
                html.append("<input type=\"hidden\" name=\"").append(App.NEW_ENTRY).append("\" value=\"")
                    .append(escape(entry.getDN())).append("\">\n");
            html.append("<p><input type=\"submit\" name=\"Submit\" value=\"")
                .append(escape(Translate.get("Submit"))).append("\"></p>\n</form>\n");
        }
        html.append("</body></html>");
        return html.toString();
    }

    /**
     * One table row for an attribute: its name, then a text field per value, plus an empty field
     * for a further value when the attribute is multi-valued or has no value yet. Field names are
     * the attribute name, "+" and the position, then "Z" for naming values; the position keeps a
     * name ending in Z from being read as a naming mark.
     * Attributes the user cannot change (objectClass, operational, binary) are shown as text, and
     * so is an attribute mixing placeholders with plain values, because parseData rebuilds an
     * attribute from the first plain value it meets. Text rows are not submitted, so those
     * attributes keep their values. Absent attributes that cannot be edited are left out.
     */
    private void addRow(StringBuilder html, Entry entry, String name, boolean mandatory, boolean editable,
                        AVAInfo[] naming, boolean namingAttr) {
        Attr attr = entry.get(name);
        if (attr == null)
            attr = new Attr(name);
        int size = attr.size();
        boolean groupEdit = size > 0 && viewer.isGroupEdit(name);

        String[] shown = new String[size];
        boolean[] namingValue = new boolean[size];
        int placeholders = 0;
        boolean isNaming = namingAttr;
        for (int i = 0; i < size; i++) {
            Object value = null;
            try {
                value = attr.get(i);
            } catch (Exception e) {
                // an unreadable value is shown empty
            }
            shown[i] = getDisplayValue(attr, value, groupEdit);
            if (isPlaceholder(shown[i]))
                placeholders++;
            namingValue[i] = namingAttr || isNamingValue(naming, name, value);
            isNaming |= namingValue[i];
        }
        boolean field = editable && !attr.isObjectClass() && attr.isModifiable() && !attr.isOperational()
                && !attr.isBinary() && (placeholders == 0 || placeholders == size);
        if (!field && size == 0)
            return;

        html.append("<tr><td");
        if (isNaming)
            html.append(" class=\"naming\"");
        else if (mandatory)
            html.append(" class=\"must\"");
        html.append(">").append(escape(name)).append("</td><td>");
        for (int i = 0; i < size; i++) {
            if (i > 0)
                html.append("<br>");
            if (field)
                appendField(html, name, i, namingValue[i], shown[i]);
            else
                html.append(escape(shown[i]));
        }
        if (field && (size == 0 || !attr.isSingleValued())) {
            if (size > 0)
                html.append("<br>");
            appendField(html, name, size, namingAttr, "");
        }
        html.append("</td></tr>\n");
    }

    private static void appendField(StringBuilder html, String name, int index, boolean naming, String value) {
        html.append("<input type=\"text\" size=\"60\" name=\"").append(escape(name)).append("+").append(index);
        if (naming)
            html.append(App.NAMING_ATTRIBUTE_ID);
        html.append("\" value=\"").append(escape(value)).append("\">");
    }

    /**
     * The text shown for a value: the value itself, or the placeholder for a group edited
     * attribute, a password, binary data or a string longer than App.BIG_STRING.
     */
    private static String getDisplayValue(Attr attr, Object value, boolean groupEdit) {
        if (value == null)
            return "";
        if (groupEdit)
            return App.GROUP_EDIT;
        if (attr.isPW())
            return App.DUMMY_PASSWORD;
        if (attr.isBinary() || !(value instanceof String))
            return App.NON_STRING_DATA;
        String s = (String) value;
        if (s.length() > App.BIG_STRING)
            return App.LONG_STRING;
        return s;
    }

    private static boolean isPlaceholder(String shown) {
        return shown.equals(App.GROUP_EDIT) || shown.equals(App.DUMMY_PASSWORD)
                || shown.equals(App.NON_STRING_DATA) || shown.equals(App.LONG_STRING);
    }

    /**
     * As in the table editor: names match ignoring case, values exactly.
     */
    private static boolean isNamingValue(AVAInfo[] naming, String name, Object value) {
        if (value == null)
            return false;
        for (AVAInfo r : naming) {
            if (r != null && r.attrName.equalsIgnoreCase(name) && value.toString().equals(r.attrStringValue))
                return true;
        }
        return false;
    }

    /**
     * The start of a page, up to the body. From App.HTML_4ISH on it carries the style sheet.
     */
    private static String getHead(String title, int level) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(title)).append("</title>");
        if (level >= App.HTML_4ISH) {
            html.append("<style type=\"text/css\">\n")
                .append("body {font-family: sans-serif; font-size: 11pt; color: black; background-color: white}\n")
                .append("h1 {font-size: 13pt}\n")
                .append(".must {font-weight: bold}\n")
                .append(".naming {font-weight: bold; color: blue}\n")
                .append(".key {font-weight: bold}\n")
                .append("</style>");
        }
        return html.append("</head>\n").toString();
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A page describing a schema object: its type and name as the heading, then one row per
     * property of ObjDef.getObjectProperties. A property without a value list is a heading or a
     * flag and spans the row.
     *
     * @param obj the schema object
     * @param level the HTML level (App.HTML_PLAIN to App.HTML_5); from App.HTML_4ISH on the page
     *              carries a style sheet
     * @param entry the schema tree entry the object is shown for, whose DN heads the page; null
     *              when the object is shown on its own
     */
    public static String getObjHTML(ObjDef obj, int level, Entry entry) {
        String name = (obj.name != null) ? obj.name : (obj.desc != null) ? obj.desc : obj.oid;
        StringBuilder html = new StringBuilder(getHead(name, level));
        html.append("<body>");
        if (entry != null)
            html.append("<p>").append(escape(entry.getDN())).append("</p>");
        html.append("<h1>").append(escape(obj.toString() + ": " + name)).append("</h1>\n");
        html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n");
        for (Map.Entry<String, List<String>> property : obj.getObjectProperties().entrySet()) {
            List<String> values = property.getValue();
            if (values == null) {
                html.append("<tr><td colspan=\"2\" class=\"key\">").append(escape(property.getKey())).append("</td></tr>\n");
                continue;
            }
            html.append("<tr><td class=\"key\">").append(escape(property.getKey())).append("</td><td>");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0)
                    html.append("<br>");
                html.append(escape(values.get(i)));
            }
            html.append("</td></tr>\n");
        }
        html.append("</table></body></html>");
        return html.toString();
    }

    /**
     * A page for a name or OID that the schema does not define.
     */
    public static String getObjHTML(String name, int level) {
        return getHead(name, level) + "<body><h1>" + escape(name) + "</h1><p>"
                + escape(Translate.get("This name or OID is not defined in the schema.")) + "</p></body></html>";
    }

    /**
     * The source of the page shown, as it was generated.
     */
    public String getHTMLText() {
        return htmlText;
    }

    ////////////////////////////////////////////////////////////////////////
    //                    FORM SUBMIT (HTMLFormView)                      //
    ////////////////////////////////////////////////////////////////////////

    public boolean wasSubmitForced() {
        return submitForced;
    }

    /**
     * Clicks the form's Submit button to collect the edits made in the form; HTMLFormView then
     * calls submitTriggered. A page without a form (no entry, or a read-only one) has nothing to
     * collect.
     */
    private void forceSubmit(boolean park) {
        JButton submit = findButton(htmlPane);
        if (submit == null)
            return;
        submitForced = true;
        parkChanges = park;
        try {
            submit.doClick(0);
        } finally {
            submitForced = false;
            parkChanges = false;
        }
    }

    /**
     * The Submit button is the only button in the form, and the form components sit in the
     * editor pane.
     */
    private static JButton findButton(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton)
                return (JButton) child;
            if (child instanceof Container) {
                JButton b = findButton((Container) child);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Receives the entry HTMLFormView built from a forced submit. Unchanged entries need nothing.
     * When this view is being hidden the changes are kept in the entry display, marked updated,
     * so the other view shows and checks them, as TableEntryEditor.setVisible does. Otherwise
     * another entry is about to be shown, and the user is asked whether to write the changes or
     * discard them, as the table editor asks.
     */
    public void submitTriggered(Entry entry, boolean changed) {
        if (!changed)
            return;
        if (parkChanges) {
            entry.setUpdated(true);
            entryDisplay.setCurrentEntry(entry);
            currentEntry = entryDisplay.getCurrentEntry();
            return;
        }
        String save = Translate.get("Write Changes to Directory");
        String discard = Translate.get("Discard");
        int result = JOptionPane.showOptionDialog(viewer,
            Translate.get("Submit Changes to the Directory?"),
            Translate.get("Save Data"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            new Object[]{ save, discard},
            save);
        // YES_OPTION is 0, the index of "Write Changes"; Discard or closing the dialog restores
        // the original entry.
        if (result != JOptionPane.YES_OPTION) {
            entryDisplay.setCurrentEntry(new Entry(entryDisplay.getOriginalEntry()));
            currentEntry = entryDisplay.getCurrentEntry();
            return;
        }
        updating = true;
        viewer.getActiveTree().modifyEntry(entryDisplay.getOriginalEntry(), entry);
    }

    ////////////////////////////////////////////////////////////////////////
    //                      DATASINK METHODS                              //
    ////////////////////////////////////////////////////////////////////////

    public JComponent getDisplayComponent() {
        validate();
        repaint();
        return this;
    }

    public Component getPrintComponent() {
        return htmlPane;
    }

    public boolean isUnique() { return false; }
    public String getName() { return title; }

    /**
     * There is no image for this tab.
     */
    public ImageIcon getIcon() {
        return null;
    }

    public String getToolTip() {
        return Translate.get("The HTML view shows the entry as a form: edit the fields and click Submit to write the changes.");
    }

    public DataSink getDataSink() {
        return this;
    }

    public boolean canCreateEntry() { return true; }

    ////////////////////////////////////////////////////////////////////////
    //                        EDITORS METHODS                             //
    ////////////////////////////////////////////////////////////////////////

    public void registerComponents(JMenuBar menu, JToolBar buttons, JTree tree, JPopupMenu treeMenu, Viewer viewer) {
        this.viewer = viewer;
    }

    public void unload() {
    }
    public ImageIcon getTreeIcon(String rdn) {
        return null;
    }
    public JPopupMenu getPopupMenu(String rdn) {
        return null;
    }
    public boolean hideSubEntries(String rdn) {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    //                          OTHER METHODS                             //
    ////////////////////////////////////////////////////////////////////////

    /**
     * On hiding (another tab selected), edits made in the form are kept in the entry display.
     */
    public void setVisible(boolean state) {
        super.setVisible(state);
        if (!state && !updating && currentEntry != null)
            forceSubmit(true);
    }

    /**
     * Called before another entry replaces this one. Not after this editor's own write, whose
     * result is the entry coming, and not without a data source to write to.
     */
    public void checkForUnsavedChanges() {
        if (updating || currentEntry == null || dataSource == null)
            return;
        forceSubmit(false);
    }
}
