/*
 * Shows a modal dialog with two radio buttons for a value of the Boolean syntax
 * (Jn.SYNTAX_BOOLEAN, as registerObjects declares) and writes back App.LV_TRUE or App.LV_FALSE.
 * Both editAttribute overloads fill the shared fields av, attr and index, then call editStart,
 * which builds the dialog and blocks until it closes. showValue reads the current value through
 * those fields. save writes the chosen spelling through setStringValue. With a TableAttribute the
 * value is read and written through it; otherwise the result stays in the value field for
 * getStringValue.
 */
package lv.editors;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.help.Hn;
import lv.jndi.Jn;
import lv.ldap.Attr;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Editor for values of the Boolean syntax: the value is chosen as TRUE or FALSE, so only the two
 * spellings the syntax allows can be written.
 */
public class BooleanEditor implements StringEditors, Editors
{

    protected CBButton btnOk;
    protected CBButton btnReset;
    protected CBButton btnCancel;
    protected CBButton btnHelp;

    protected JRadioButton btnTrue;
    protected JRadioButton btnFalse;
    protected ButtonGroup group;
    protected CBPanel display;

    private Viewer viewer;
    private JDialog dg;

    /**
     * When non-null, av takes precedence over attr in showValue, getStringValue and
     * setStringValue.
     */
    private TableAttribute av = null;
    private Attr attr = null;
    private String attrName = null;
    private int index = 0;
    /**
     * Holds the result only for edits started through the three-argument overload; it stays null
     * unless OK writes a choice.
     */
    private String value = null;
    private boolean viewOnly = false;

    @Override
    public void setViewer(Viewer viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public EditorInfo registerObjects()
    {
        EditorInfo ed = new EditorInfo();
        ed.editorType = EditorInfo.EDITOR_ATTRIBUTE;
        ed.editorSubType = EditorInfo.EDITOR_SPECIFIC;
        ed.objectIDs = new String[] {Jn.SYNTAX_BOOLEAN};
        return ed;
    }

    @Override
    public void editAttribute(Attr attr, String name, int index)
    {
        this.attr = attr;
        attrName = name;
        this.index = index;
        value = null;
        // Clearing av stops reads and writes from going to the TableAttribute of an earlier edit.
        av = null;
        viewOnly = false;
        editStart();
    }

    @Override
    public void editAttribute(TableAttribute att)
    {
        av = att;
        attrName = av.getName();
        // attr is filled too, but av is non-null here, so every read and write goes through av.
        attr = av.attr;
        viewOnly = false;
        editStart();
    }

    /**
     * The dialog is modal, so this returns only after OK or Cancel.
     */
    private void editStart()
    {
        // A new dialog, panel and buttons are built on each edit, replacing those of the previous
        // call.
        dg = new JDialog(viewer);
        dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dg.setTitle(Translate.get("Boolean Editor: ") + attrName);
        display = new CBPanel();
        JPanel buttonPanel = new JPanel();

        btnTrue = new JRadioButton(App.LV_TRUE);
        btnFalse = new JRadioButton(App.LV_FALSE);
        // The group keeps at most one button selected, and showValue's clearSelection can leave
        // neither selected.
        group = new ButtonGroup();
        group.add(btnTrue);
        group.add(btnFalse);

        btnOk = new CBButton(Translate.get("OK"), Translate.get("Click here to make the changes (remember to click Submit in the table editor)."));
        buttonPanel.add(btnOk);
        btnOk.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        save();
                    }
                }
        );
        btnReset = new CBButton(Translate.get("Reset"), Translate.get("Click here to reset your changes."));
        buttonPanel.add(btnReset);
        btnReset.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Reset first restores the table attribute's value. Without av, nothing
                        // has been written before OK, so reading attr.getStringValue(index) again
                        // restores the original selection.
                        if (av != null)
                            av.reset();
                        showValue();
                    }
                }
        );
        btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Click here to exit."));
        buttonPanel.add(btnCancel);
        btnCancel.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        quit();
                    }
                }
        );

        // The Help button is added only when App.javaEight is set.
        if (App.javaEight)
        {
            btnHelp = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
            buttonPanel.add(btnHelp);
            btnHelp.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            App.helpViewer.loadURL("file:///" + App.userHelpDirectory + Hn.EDIT_BOOLEAN);
                            App.helpViewer.setVisible(true);
                        }
                    }
            );
        }

        display.add(btnTrue);
        display.addln(btnFalse);
        display.addln(buttonPanel);

        dg.getContentPane().add(display);
        dg.setSize(350, 120);
        // showValue must run before setVisible, because setVisible blocks on the modal dialog
        // until it is disposed.
        showValue();
        StdUtils.center(dg, viewer);
        dg.setVisible(true);
    }

    /**
     * Selects the button of the stored value, in any case; with no value or another one neither
     * button is selected.
     */
    private void showValue()
    {
        String s = null;
        if (av != null)
            s = av.getStringValue();
        else if (attr != null)
            s = attr.getStringValue(index);
        group.clearSelection();
        // A stored value that differs from App.LV_TRUE only in case still selects btnTrue. OK then
        // rewrites it with App.LV_TRUE's exact spelling.
        if (App.LV_TRUE.equalsIgnoreCase(s))
            btnTrue.setSelected(true);
        else if (App.LV_FALSE.equalsIgnoreCase(s))
            btnFalse.setSelected(true);
    }

    @Override
    public String getStringValue()
    {
        if (av != null)
            return av.getStringValue();
        else
            return value;
    }

    @Override
    public void setStringValue(String ns)
    {
        // In view-only mode OK still closes the dialog but writes nothing. Both editAttribute
        // overloads clear this flag.
        if (viewOnly)
            return;
        if (av != null)
            av.setStringValue(ns);
        else
            value = ns;
    }

    /**
     * With neither button selected nothing is written, as with Cancel.
     */
    private void save()
    {
        if (btnTrue.isSelected())
            setStringValue(App.LV_TRUE);
        else if (btnFalse.isSelected())
            setStringValue(App.LV_FALSE);
        quit();
    }

    private void quit()
    {
        // Disposing the modal dialog makes setVisible return, so editStart and editAttribute
        // return to their caller.
        dg.dispose();
    }

    @Override
    public void viewOnly(boolean viewOnly)
    {
        this.viewOnly = viewOnly;
    }
}
