/*
 * Shows a modal Swing dialog for editing one password attribute value, taken either from a
 * TableAttribute or from an Attr at a given index. startEdit builds the dialog, loads the current
 * value into the first field and calls selectMethod, which picks the scheme from a leading
 * "{SCHEME}" tag. Pressing OK or Enter calls savePassword: the two fields must match, salted
 * schemes get a fresh 8-byte salt, encodePW hashes or encodes the text according to the selected
 * combo index, and setValue stores the result. The combo's selected index also serves as the
 * scheme code that every encoding method switches on.
 */
package lv.editors;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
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
import lv.utils.Base64;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class PWEditor implements BinaryEditors, Editors
{
    public static final String S_MD5 = "MD5";
    public static final String S_SHA = "SHA";
    public static final String S_SSHA = "SSHA";
    public static final String S_SMD5 = "SMD5";
    public static final String S_CRYPT = "CRYPT";

    protected JTextField oldPwd;
    protected JTextField newPwd;
    protected CBButton btnOK;
    protected CBButton btnCancel;
    protected CBButton btnHelp;
    protected CBPanel display;
    protected JLabel oldLabel;
    protected JLabel newLabel;
    protected JComboBox<Object> comboType;


    /**
     * These codes are positions in comboType, so they must follow the order in which startEdit
     * adds the items; codes 2 to 6 exist only when the attribute has the syntax checked in
     * startEdit.
     */
    private final int UNKNOWN = 0;
    private final int PLAIN = 1;
    private final int MD5 = 2;
    private final int SMD5 = 3;
    private final int SHA = 4;
    private final int SSHA = 5;
    private final int CRYPT = 6;

    /**
     * Holds the last selected combo index, which is PLAIN by default; startEdit selects it first,
     * before selectMethod overrides it from the loaded value.
     */
    protected int crypt = 1;
    private Viewer viewer;
    private JDialog dg;

    private TableAttribute av = null;
    private Attr attr = null;
    private String attrName = null;

    /**
     * Holds the result when there is no TableAttribute; Cancel sets it to the bytes of
     * App.BINARY_CANCEL.
     */
    private byte[] bytes = null;
    private String bytesString = null;
    private boolean viewOnly = false;

    private int attrIndex = 0;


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
        // The first entry is a syntax OID, which startEdit and selectMethod test again before
        // offering the hash schemes; the second is an attribute name.
        ed.objectIDs = new String[] {"1.3.6.1.4.1.1466.115.121.1.40", "olcRootPW"};
        return ed;
    }

    public JDialog getDialog()
    {
        return dg;
    }

    @Override
    public void editAttribute(Attr attr, String name, int index)
    {
        this.attr =  attr;
        attrName = name;
        // Clears any result from an earlier edit, so getValue returns only what this dialog
        // produces.
        bytes = null;
        av = null;
        viewOnly = false;
        attrIndex = index;
        startEdit();
    }


    @Override
    public void editAttribute(TableAttribute av)
    {
        this.av =  av;
        attrName = av.getName();
        // Keeps attr so that startEdit and selectMethod can check the syntax, even though the
        // value itself is read through av.
        attr = av.attr;
        viewOnly = false;
        startEdit();
    }

    private void startEdit()
    {
        dg = new JDialog(viewer);
        // The dialog is modal, so setVisible at the end of startEdit blocks until quit disposes
        // it, and the caller can read getValue afterwards.
        dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dg.setTitle(Translate.get("Password Editor") + " " + attrName);
        display = new CBPanel();
        JPanel buttonPanel = new JPanel();

        oldPwd = new JTextField();
        newPwd = new JTextField();
        oldPwd.setBackground(Color.white);
        newPwd.setBackground(Color.white);
        oldLabel = new JLabel(Translate.get("Enter Password") + ":");
        newLabel = new JLabel(Translate.get("Re-enter Password") + ":");

        btnOK = new CBButton(Translate.get("OK"), Translate.get("Click here to keep the changes."));
        buttonPanel.add(btnOK);
        btnOK.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        savePassword();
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

                        // Puts the cancel marker in bytes so the caller can tell an abandoned edit
                        // from a saved one when there is no TableAttribute; with av set, getValue
                        // ignores this field.
                        bytes = App.BINARY_CANCEL.getBytes();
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
                            App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-password.html");
                            App.helpViewer.setVisible(true);
                        }

                    }
            );
        }


        comboType = new JComboBox<>();
        comboType.addItem(Translate.get("Unknown"));
        comboType.addItem(Translate.get("Plain"));
        // Only values with this syntax get the hashing choices; any other attribute can be marked
        // only as Unknown or Plain.
        if (attr != null && attr.getObject().getSyntax().equalsIgnoreCase("1.3.6.1.4.1.1466.115.121.1.40"))
        {
            comboType.addItem(Translate.get("MD5"));
            comboType.addItem(Translate.get("SMD5"));
            comboType.addItem(Translate.get("SHA"));
            comboType.addItem(Translate.get("SSHA"));
            comboType.addItem(Translate.get("CRYPT"));
        }
        comboType.setEditable(false);
        comboType.setSelectedIndex(crypt);

        // The listener is added after the initial selection, so from then on every selection
        // change, including the one selectMethod makes, is copied into crypt.
        comboType.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        crypt = comboType.getSelectedIndex();
                    }
                }
        );

        display.makeHeavy();
        display.addln(oldLabel);
        display.addln(oldPwd);
        display.addln(newLabel);
        display.addln(newPwd);
        display.add(comboType);
        display.addln(new JLabel(" "));
        display.makeLight();
        display.addln(buttonPanel);

        // Enter and Escape are bound for the whole window, so they work whichever field has focus.
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ENTER"), "enter");
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ESCAPE"), "escape");

        display.getActionMap().put("enter", new MyAction(KeyEvent.VK_ENTER));
        display.getActionMap().put("escape", new MyAction(KeyEvent.VK_ESCAPE));



        dg.setSize(300, 170);
        dg.getContentPane().add(display);
        // A missing value is shown as an empty string; if the UTF-8 decoding fails, the field is
        // also left empty and a warning is logged.
        bytes = getValueToBeEdited();
        if (bytes == null)
            bytesString = "";
        else
        {
            try
            {
                bytesString = new String(bytes, "UTF-8");
            } catch (Exception e)
            {
                Log.log.warning("Error UTF-8 conversion. " + e.getMessage());
                bytesString = "";
            }
        }
        selectMethod(bytesString);
        // The stored value, which may be an already hashed "{SSHA}..." string, goes into the first
        // field only; the second field stays empty so the user has to type the password again.
        oldPwd.setText(bytesString);
        StdUtils.center(dg, viewer);
        dg.setVisible(true);
    }

    /**
     * Maps a stored value to a combo index: "{ssha}Xy" gives SSHA because the tag is compared
     * without case, "{abc" with no closing brace gives UNKNOWN, "{FOO}x" gives UNKNOWN, and
     * "secret" gives PLAIN.
     */
    private void selectMethod(String s)
    {
        // Maybe check the syntax of the attribute and present a plain edit.
        if (attr != null && !attr.getObject().getSyntax().equalsIgnoreCase("1.3.6.1.4.1.1466.115.121.1.40"))
        {
            comboType.setSelectedIndex(PLAIN);
            return;
        }
        // Try to find out what kind of encryption it is.
        if (s.startsWith("{") && !s.isEmpty())
        {
            // Searching from index 1 finds the first closing brace after the opening one; the text
            // between them is the scheme name.
            int pos = s.indexOf("}", 1);
            if (pos == -1)
            {
                comboType.setSelectedIndex(UNKNOWN);
                return;
            }
            String key = s.substring(1, pos);
            if (key.equalsIgnoreCase("CRYPT"))
            {
                comboType.setSelectedIndex(CRYPT);
            } else if (key.equalsIgnoreCase("SHA"))
            {
                comboType.setSelectedIndex(SHA);
            } else if (key.equalsIgnoreCase("SSHA"))
            {
                comboType.setSelectedIndex(SSHA);
            } else if (key.equalsIgnoreCase("MD5"))
            {
                comboType.setSelectedIndex(MD5);
            } else if (key.equalsIgnoreCase("SMD5"))
            {
                comboType.setSelectedIndex(SMD5);
            } else
            {
                comboType.setSelectedIndex(UNKNOWN);
            }
            return;
        } else
        {
            // No {scheme} prefix, so treat the value as plain text.
            comboType.setSelectedIndex(PLAIN);
        }
    }

    /**
     * Routes the Escape and Enter key bindings to the same quit and savePassword paths that the
     * buttons use.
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
                savePassword();

        }
    }

    @Override
    public void setValue(byte[] b)
    {
        // In view-only mode nothing is written; both editAttribute overloads reset this flag to
        // false.
        if (viewOnly)
            return;
        if (av != null)
            av.setValue(b);
        else
            bytes = b;
    }


    /**
     * Prefers the TableAttribute value and otherwise reads the Attr at attrIndex; it returns null
     * when neither is set.
     */
    public byte[] getValueToBeEdited()
    {
        if (av != null)
            return av.getValue();
        else if (attr != null)
            return attr.getValue(attrIndex);
        return null;
    }

    // The dialog return the value.
    @Override
    public byte[] getValue()
    {
        // With a TableAttribute, the value lives in av, which setValue has already updated, so the
        // local field is not used.
        if (av != null)
            return av.getValue();
        else
            return bytes;
    }


    /**
     * Turns the password into its UTF-8 bytes unchanged; if that fails, it logs a warning and
     * returns an empty array.
     */
    private byte[] plainEncode(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Log.log.log(Level.WARNING, "Unexpected error encoding password ", e);
            return new byte[0];
        }
    }


    /**
     * Builds "{SCHEME}" followed by the Base64 text of digest(password UTF-8 bytes, then salt),
     * and then the salt bytes appended to the digest. "SHA" is the JCA name for SHA-1, so SSHA
     * encodes 20 + 8 = 28 bytes and SMD5 encodes 16 + 8 = 24 bytes. It returns null for SSHA or
     * SMD5 without a salt and for any other type.
     */
    protected byte[] digestEncode(String s, int type, byte[] salt)
    {
        try
        {
            StringBuffer hexString = new StringBuffer();
            MessageDigest md;
            if (type == SSHA && salt != null)
            {
                md = MessageDigest.getInstance("SHA");
                hexString.append("{SSHA}");
            } else if (type == SHA)
            {
                md = MessageDigest.getInstance("SHA");
                hexString.append("{SHA}");
            } else if (type == SMD5 && salt != null)
            {
                md = MessageDigest.getInstance("MD5");
                hexString.append("{SMD5}");
            } else if (type == MD5)
            {
                md = MessageDigest.getInstance("MD5");
                hexString.append("{MD5}");
            } else
                return null;

            md.reset();
            md.update(s.getBytes("UTF-8"));
            if (salt != null)
            {
                md.update(salt);
                byte[] buff = md.digest();
                // Appending the salt after the digest is the layout passwordVerify relies on when
                // it reads the salt back from offset 16 for SMD5 or offset 20 for SSHA.
                byte[] new_buf = new byte[buff.length + salt.length];
                for (int x = 0; x < buff.length; x++)
                    new_buf[x] = buff[x];
                for (int x = buff.length; x < new_buf.length; x++)
                    new_buf[x] = salt[x - buff.length];
                hexString.append(Base64.binaryToString(new_buf, 500, ""));
            } else
            {
                byte[] buff = md.digest();
                hexString.append(Base64.binaryToString(buff, 500, ""));
            }

            return hexString.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Log.log.log(Level.WARNING, "Unexpected error encoding password ", e);
            return new byte[0];
        } catch (NoSuchAlgorithmException e)
        {
            Log.log.log(Level.WARNING, "Unexpected error encoding password ", e);
            return new byte[0];
        }
    }

    /**
     * Returns null for null or empty text. Any index without its own case, such as UNKNOWN or
     * CRYPT, falls back to plain encoding, although savePassword rejects those two before it gets
     * here.
     */
    protected byte[] encodePW(String s, byte[] salt)
    {
        if (s == null || s.isEmpty())
            return null;
        switch (comboType.getSelectedIndex())
        {
            case PLAIN:
                return plainEncode(s);
            case MD5:
                return digestEncode(s, MD5, null);
            case SMD5:
                return digestEncode(s, SMD5, salt);
            case SHA:
                return digestEncode(s, SHA, null);
            case SSHA:
                return digestEncode(s, SSHA, salt);
            default:
                return plainEncode(s);
        }
    }


    // We use oldPwd.getText() because we have a verify box that ensures
    // that the password text entered is the same in the oldPwd and newPwd.
    protected void savePassword()
    {
        // UNKNOWN and CRYPT have no encoder here, so the save stops with an error and the dialog
        // stays open.
        int type = comboType.getSelectedIndex();
        if (type == UNKNOWN || type == CRYPT)
        {
            StdUtils.error(viewer, Translate.get("Unsupported Encryption Type. Operation Terminated."), Translate.get("Password Error"));
            return;
        }
        if (passwordConfirm())
        {
            byte[] salt = null;
            // Salted schemes get a new random 8-byte salt on each save, so saving the same
            // password twice produces different stored values.
            if (comboType.getSelectedIndex() == SSHA || comboType.getSelectedIndex() == SMD5)
            {
                try
                {
                    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                    salt = new byte[8];
                    random.nextBytes(salt);
                } catch (NoSuchAlgorithmException e)
                {
                    Log.log.log(Level.WARNING, "Unexpected error encoding password ", e);
                    // If no salt can be generated, nothing is stored and the dialog stays open.
                    return;
                }
            }
            setValue(encodePW(oldPwd.getText(), salt));
            quit();
        }
    }

    /**
     * Checks a plain candidate npw against a stored value opw by encoding npw the same way and
     * comparing the strings. For "{SSHA}" the 6-character tag is removed, the rest is decoded, and
     * with 28 decoded bytes the salt is bytes 20 to 27. If decoding fails or leaves no salt bytes,
     * npw stays plain text and is compared as it is.
     */
    protected boolean passwordVerify(String opw, String npw)
    {
        if (opw.startsWith("{MD5}"))
        {
            npw = new String(digestEncode(npw, MD5, null));
        } else if (opw.startsWith("{SMD5}"))
        {
            byte[] tmp = Base64.stringToBinary(opw.substring(6));
            if (tmp != null)
            {
                int len = tmp.length - 16;
                if (len > 0)
                {
                    byte[] salt = new byte[len];
                    for (int x = 0; x < len; x++)
                        salt[x] = tmp[x + 16];
                    npw = new String(digestEncode(npw, SMD5, salt));
                }
            }
        } else if (opw.startsWith("{SHA}"))
        {
            npw = new String(digestEncode(npw, SHA, null));
        } else if (opw.startsWith("{SSHA}"))
        {
            byte[] tmp = Base64.stringToBinary(opw.substring(6));
            if (tmp != null)
            {
                int len = tmp.length - 20;
                if (len > 0)
                {
                    byte[] salt = new byte[len];
                    for (int x = 0; x < len; x++)
                        salt[x] = tmp[x + 20];
                    npw = new String(digestEncode(npw, SSHA, salt));
                }
            }
        } else
            npw = new String(plainEncode(npw));


        if (npw.equals(opw))
            return true;
        else
            return false;
    }


    /**
     * Two identical fields pass, including two empty ones; in that case encodePW then returns null
     * and null is stored. After a mismatch, the second field is cleared so the user has to retype
     * it.
     */
    protected boolean passwordConfirm()
    {
        if (newPwd.getText().equals(oldPwd.getText()))
            return true;

        else if (newPwd.getText().equals(""))
        {
            JOptionPane.showMessageDialog(display, Translate.get("Empty password field, please fill in both fields"), Translate.get("Warning message"), JOptionPane.INFORMATION_MESSAGE);
            newPwd.setText("");
            return false;

        } else
        {
            JOptionPane.showMessageDialog(display, Translate.get("Password typed incorrectly, please try again"), Translate.get("Warning message"), JOptionPane.INFORMATION_MESSAGE);
            newPwd.setText("");
            return false;
        }
    }

    /**
     * Disposing the dialog ends the modal setVisible call in startEdit.
     */
    protected void quit()
    {
        dg.dispose();
    }

    @Override
    public void viewOnly(boolean viewOnly)
    {
        this.viewOnly = viewOnly;
    }

}
