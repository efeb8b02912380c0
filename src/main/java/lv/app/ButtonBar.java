/*
 * Builds the main window's toolbar of themed icon buttons and turns each click into a connection,
 * print or tree-editing action. The constructor creates the buttons in display order and gives
 * each a rollover icon, a tooltip and this object as listener. It then registers them under action
 * keys with the Viewer's button register. actionPerformed matches the event source against the
 * button fields and forwards the work to ConnectUtils, the main menu, or the popup tool of the
 * tree that is active at click time. App.activeThemeIconsDirectory must be set before
 * construction, because every icon path is built from it.
 */
package lv.app;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import lv.log.Log;
import lv.utils.ConnectUtils;
import lv.utils.Translate;

public class ButtonBar extends JToolBar implements ActionListener {
    /**
     * The owning window: the button register and main menu are read from it once, the active tree
     * on every click.
     */
    Viewer browser;
    /**
     * Captured once in the constructor, so the Viewer's mainMenu must already exist when this bar
     * is built.
     */
    MainMenu menu;
    JButton connect, reconnect, disconnect, print, cut, copy, paste, pasteEntry, del, delChildren, newChild, newSibling, rename, refresh, pasteAlias;
    /**
     * The button register shared with the Viewer; the constructor sets it before registering and
     * before setDisconnected uses it.
     */
    BR br = null;

    public ButtonBar(Viewer browser) {
        this.browser = browser;
        setFloatable(false);
        menu = browser.mainMenu;
        setSize(750, 20);

        // Buttons are added in display order, and the addSeparator calls split them into
        // connect/print, clipboard, delete, create/rename and refresh groups.
        add(connect = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "link-intact-2x.png")));
        add(disconnect = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "link-broken-2x.png")));
        add(print = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "print-2x.png")));

        addSeparator();
        add(cut = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "cut-2x.png")));
        add(copy = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "copy-2x.png")));
        add(paste = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "paste-2x.png")));
        add(pasteEntry = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "paste-entry-2x.png")));
        add(pasteAlias = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "paste-alias-2x.png")));
        addSeparator();
        add(del = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "delete-2x.png")));
        add(delChildren = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "delete-children-2x.png")));
        addSeparator();
        add(newChild = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "child-2x.png")));
        add(newSibling = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "sibling-2x.png")));
        add(rename = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "loop-circular-2x.png")));
        addSeparator();
        add(refresh = new JButton(new ImageIcon(App.activeThemeIconsDirectory + "reload-2x.png")));


        // These rollover icons take effect only because the loop below turns rollover on for each
        // JButton.
        connect.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "link-intact-rollover-2x.png"));
        disconnect.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "link-broken-off-2x.png"));
        print.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "print-off-2x.png"));
        cut.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "cut-off-2x.png"));
        copy.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "copy-off-2x.png"));
        paste.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "paste-off-2x.png"));
        pasteEntry.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "paste-entry-off-2x.png"));
        pasteAlias.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "paste-alias-off-2x.png"));
        del.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "delete-off-2x.png"));
        delChildren.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "delete-children-off-2x.png"));
        newChild.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "child-off-2x.png"));
        newSibling.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "sibling-off-2x.png"));
        rename.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "loop-circular-off-2x.png"));
        refresh.setRolloverIcon(new ImageIcon(App.activeThemeIconsDirectory + "reload-off-2x.png"));

        // getComponents also returns the separators, so only JButton children get the listener,
        // rollover flag and size; every button therefore reports its clicks to actionPerformed.
        Component[] buttons = this.getComponents();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] instanceof JButton) {
                JButton temp = (JButton) buttons[i];
                temp.addActionListener(this);
                temp.setRolloverEnabled(true);
                temp.setSize(16, 16);
            }
        }
        // Each tooltip text goes through Translate.get, so what the user sees depends on the
        // translation in use.
        connect.setToolTipText(Translate.get("Connect to an LDAP Server."));
        disconnect.setToolTipText(Translate.get("Disconnect from an LDAP Server."));
        print.setToolTipText(Translate.get("Print the current Entry (in table or HTML format depending on its current display format)."));
        cut.setToolTipText(Translate.get("Cut the current selected Entry (and its chidren). Only actioned when pasted to a new location."));
        copy.setToolTipText(Translate.get("Copy the currently selected entry (and any children). Only actioned when pasted to a new location."));
        paste.setToolTipText(Translate.get("Paste a previously Cut or Copied Entry (or Branch) as a child (and children if branch) of the currently selected Entry."));
        pasteEntry.setToolTipText(Translate.get("Paste a previously Cut or Copied Entry as a child of the currently selected Entry."));
        pasteAlias.setToolTipText(Translate.get("Paste an Alias of a previously copied Entry as a child of the currently selected entry."));
        del.setToolTipText(Translate.get("Delete the currently selected entry (and any children)."));
        delChildren.setToolTipText(Translate.get("Delete only the children of the currently selected entry."));
        newChild.setToolTipText(Translate.get("Create a new Child Entry at the currently selected Entry."));
        newSibling.setToolTipText(Translate.get("Create a new Sibling Entry at the currently selected Entry."));
        rename.setToolTipText(Translate.get("Rename the currently selected entry."));
        refresh.setToolTipText(Translate.get("Refresh the currently selected entry."));

        // Each button is registered under an action key; del and delChildren both use the DELETE
        // key.
        br = browser.getButtonRegister();
        br.registerItem("PASTE", paste);
        br.registerItem("PASTE_ENTRY", pasteEntry);
        br.registerItem("PASTE_ALIAS", pasteAlias);
        br.registerItem("COPY", copy);
        br.registerItem("CUT", cut);
        br.registerItem("CONNECT", connect);
        br.registerItem("DISCONNECT", disconnect);
        br.registerItem("PRINT", print);
        br.registerItem("DELETE", del);
        br.registerItem("DELETE", delChildren);
        br.registerItem("CHILD", newChild);
        br.registerItem("SIBLING", newSibling);
        br.registerItem("RENAME", rename);
        br.registerItem("REFRESH", refresh);

        // Runs only after registration, so the register already holds every button when it applies
        // the disconnected state, and the bar starts out in that state.
        setDisconnected();
        setMargin(new Insets(2, 0, 2, 0)); // top, left, bottom, right
        doLayout();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Buttons are told apart by object identity with the stored fields, so each branch matches
        // exactly one button.
        if (e.getSource() == connect) {
            ConnectUtils.connect(browser, "");
        } else if (e.getSource() == disconnect) {
            ConnectUtils.disconnect(browser);
        } else if (e.getSource() == print) {
            menu.print();
        } else if (e.getSource() == cut) {
            // Each editing branch fetches the active tree again on every click, so the action
            // applies to whichever tree the Viewer reports as active at that moment.
            browser.getActiveTree().getPopupTool().cut();
        } else if (e.getSource() == copy) {
            browser.getActiveTree().getPopupTool().copy();
        } else if (e.getSource() == paste) {
            // paste(false) and paste(true) differ only in the flag: the tooltips describe false as
            // pasting the whole branch and true as pasting the single entry.
            browser.getActiveTree().getPopupTool().paste(false);
        } else if (e.getSource() == pasteEntry) {
            browser.getActiveTree().getPopupTool().paste(true);
        } else if (e.getSource() == pasteAlias) {
            browser.getActiveTree().getPopupTool().pasteAlias();
        } else if (e.getSource() == del) {
            // delete(false) goes with the tooltip for removing the entry and its children,
            // delete(true) with the one for removing only the children.
            browser.getActiveTree().getPopupTool().delete(false);
        } else if (e.getSource() == delChildren) {
            browser.getActiveTree().getPopupTool().delete(true);
        } else if (e.getSource() == newChild) {
            // 0 = new child entry
            browser.getActiveTree().getPopupTool().newEntry(App.NEW_ENTRY_CHILD);
        } else if (e.getSource() == newSibling) {
            // 1 = new sibling entry
            browser.getActiveTree().getPopupTool().newEntry(App.NEW_ENTRY_SIBLING);
        } else if (e.getSource() == rename) {
            browser.getActiveTree().getPopupTool().rename();
        } else if (e.getSource() == refresh) {
            browser.getActiveTree().getPopupTool().refresh();
        } else {
            // Reached only for a source that matches none of the fields above; the event is logged
            // at warning level and otherwise ignored.
            Log.log.warning("error - unknown option in ButtonBar: " + e.getSource().toString());
        }
    }

    /**
     * Delegates to the register obtained from the Viewer, so br must already be set; the
     * constructor sets it before its own call here.
     */
    public void setDisconnected() {
        br.setDisconnectState();
    }
}
