/*
 * Shows a modal Swing dialog for editing a postal-address string, taken either from a
 * TableAttribute or from an Attr at a given index. The stored form separates lines with '$'.
 * editStart turns each '$' into a newline for the text area, and save turns newlines back into '$'
 * before setStringValue writes the result to the TableAttribute or to the local value field. The
 * dialog also offers Reset, Copy and Paste through the system clipboard, and binds Enter and
 * Escape to save and quit.
 */
package lv.editors;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBAction;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.ldap.Attr;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class PostalEditor implements StringEditors, Editors
{


    protected CBButton btnOk;
    protected CBButton btnReset;
    protected CBButton btnCancel;
    protected CBButton btnHelp;
    protected CBButton btnCopy;
    protected CBButton btnPaste;

    protected JTextArea area;
    protected CBPanel display;

    private Viewer viewer;
    private JDialog dg;

    private TableAttribute av = null;
    private Attr attr = null;
    private String attrName = null;
    private int index = 0;
    /**
     * Holds the result when there is no TableAttribute; editAttribute(Attr, ...) resets it to
     * null, so after Cancel getStringValue returns null on that path.
     */
    private String value = null;
    private boolean viewOnly = false;
    /**
     * Every instance shares the platform's system clipboard, so Copy and Paste work with other
     * applications.
     */
    private Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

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
        // Only this one syntax OID is registered, so the editor handles attributes of that syntax
        // alone.
        ed.objectIDs = new String[] {"1.3.6.1.4.1.1466.115.121.1.41"};
        return ed;
    }

    @Override
    public void editAttribute(Attr attr, String name, int index)
    {

        this.attr =  attr;
        attrName = name;
        this.index = index;
        value  = null;
        av = null;
        viewOnly = false;
        editStart();
    }

    @Override
    public void editAttribute(TableAttribute att)
    {
        av =  att;
        attrName = av.getName();
        attr = av.attr;
        viewOnly = false;
        editStart();
    }

    private void editStart()
    {
        dg = new JDialog(viewer);
        dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dg.setTitle(Translate.get("Address Editor: ") + attrName);
        display = new CBPanel();
        JPanel buttonPanel = new JPanel();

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
                        // With a TableAttribute, av.reset() runs before the area is reloaded, so
                        // the area then shows the value that reset() leaves behind. Otherwise the
                        // Attr value is read again, and with neither present the area is cleared.
                        if (av != null)
                        {
                            av.reset();
                            area.setText(stringToArea(av.getStringValue()));
                        } else if (attr != null)
                            area.setText(stringToArea(attr.getStringValue(index)));
                        else
                            area.setText("");
                    }
                }
        );

        btnCopy = new CBButton(Translate.get("Copy"), Translate.get("Copy selected text to clipboard"));
        buttonPanel.add(btnCopy);
        btnCopy.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Copies only the selected text, not the whole area.
                        clip.setContents(new StringSelection(area.getSelectedText()), null);
                    }
                }
        );

        btnPaste = new CBButton(Translate.get("Paste"), Translate.get("Paste from clipboard"));
        buttonPanel.add(btnPaste);
        btnPaste.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        try
                        {
                            // Inserts clipboard text at the caret; if the clipboard holds no text
                            // or cannot be read, the failure is logged and the area is left
                            // unchanged.
                            area.insert((String) clip.getData(DataFlavor.stringFlavor), area.getCaretPosition());
                        } catch (Exception ex)
                        {
                            Log.log.warning("Paste error: " + ex.getMessage());
                        }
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

        if(App.javaEight)
        {
            btnHelp = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
            buttonPanel.add(btnHelp);
            btnHelp.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-postal.html");
                            App.helpViewer.setVisible(true);
                        }

                    }
            );
        }

        area = new JTextArea("");
        JScrollPane scrollPane = new JScrollPane(area);
        scrollPane.setPreferredSize(new Dimension(310, 60));


        display.makeHeavy();
        display.addln(scrollPane);
        display.makeLight();
        display.add(buttonPanel);
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ENTER"), "enter");
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ESCAPE"), "escape");

        display.getActionMap().put("enter", new MyAction(KeyEvent.VK_ENTER));
        display.getActionMap().put("escape", new MyAction(KeyEvent.VK_ESCAPE));


        dg.getContentPane().add(display);
        dg.setSize(400, 200);
        // With neither a TableAttribute nor an Attr, the area starts empty.
        if (av != null)
            area.setText(stringToArea(av.getStringValue()));
        else if (attr != null)
            area.setText(stringToArea(attr.getStringValue(index)));
        StdUtils.center(dg, viewer);
        dg.setVisible(true);
    }

    /**
     * Routes the Escape and Enter key bindings to the same quit and save paths that the buttons
     * use.
     */
    private class MyAction extends CBAction
    {
        public MyAction(int key)
        {
            super(key);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (getKey() == KeyEvent.VK_ESCAPE)
                quit();
            else if (getKey() == KeyEvent.VK_ENTER)
                save();
        }
    }



    @Override
    public String getStringValue()
    {
        // With a TableAttribute, the value lives in av, which setStringValue has already updated,
        // so the local field is not used.
        if (av != null)
            return av.getStringValue();
        else
            return value;
    }

    // Address lines are stored separated by '$'; show each on its own line for editing.
    private String stringToArea(String ns)
    {
        // For example, "1 Main St$Springfield" is shown as two lines, "1 Main St" and
        // "Springfield".
        return ns.replace('$', '\n');
    }


    @Override
    public void setStringValue(String ns)
    {
        // In view-only mode the edit is dropped; both editAttribute overloads reset this flag to
        // false.
        if (viewOnly)
            return;
        if (av != null)
            av.setStringValue(ns);
        else
            value = ns;
    }

    /**
     * Reverses stringToArea: the two lines "1 Main St" and "Springfield" become "1 Main
     * St$Springfield". The result is stored before the dialog closes.
     */
    private void save()
    {
        String ns = area.getText();
        ns = ns.replace('\n', '$');
        setStringValue(ns);
        quit();
    }

    /**
     * Disposing the dialog ends the modal setVisible call in editStart, so the caller can then
     * read getStringValue.
     */
    private void quit()
    {
        dg.dispose();
    }

    @Override
    public void viewOnly(boolean viewOnly)
    {
        this.viewOnly = viewOnly;
    }
}
