/*
 * Edits one Generalized Time attribute value in a modal dialog. editAttribute records the target,
 * either a TableAttribute or an Attr and value index, and calls editStart. editStart builds the
 * dialog, and showValue parses the stored string with parseTime into the spinner. OK formats the
 * spinner's Date with formatTime and hands it to setStringValue, which writes to the table
 * attribute or keeps it in value. Reset re-reads the stored value, Cancel only closes, and
 * viewOnly(true) makes writes do nothing.
 */
package lv.editors;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.help.Hn;
import lv.jndi.Jn;
import lv.ldap.Attr;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Editor for values of the Generalized Time syntax, such as 20240131235959Z. The time is chosen in
 * a date and time spinner shown in UTC, and OK writes it back as yyyyMMddHHmmss[.fff]Z.
 */
public class TimeEditor implements StringEditors, Editors
{

    /**
     * yyyyMMddHH, then optional minutes and seconds, an optional fraction of the last unit given,
     * and Z, an offset (+hh or +hhmm) or nothing for local time.
     */
    private static final Pattern GENERALIZED_TIME = Pattern.compile(
            "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?(\\d{2})?(?:[.,](\\d+))?(Z|[+-]\\d{2}(?:\\d{2})?)?");
    /**
     * Instant carries no calendar fields, so the formatter needs the UTC zone to format one;
     * "uuuu" is the plain year, so four digits for years 0 to 9999.
     */
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withZone(ZoneOffset.UTC);

    protected CBButton btnOk;
    protected CBButton btnReset;
    protected CBButton btnCancel;
    protected CBButton btnHelp;

    protected JSpinner spinner;
    protected CBPanel display;

    private Viewer viewer;
    private JDialog dg;

    /**
     * When av is set, reads and writes go through it; otherwise the value is read from attr at
     * index and the result is kept in value.
     */
    private TableAttribute av = null;
    private Attr attr = null;
    private String attrName = null;
    private int index = 0;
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
        ed.objectIDs = new String[] {Jn.SYNTAX_GENERALIZED_TIME};
        return ed;
    }

    @Override
    public void editAttribute(Attr attr, String name, int index)
    {
        this.attr = attr;
        attrName = name;
        this.index = index;
        // Clearing av and value keeps an earlier table edit from catching this one's reads and
        // writes, and each edit starts editable.
        value = null;
        av = null;
        viewOnly = false;
        editStart();
    }

    @Override
    public void editAttribute(TableAttribute att)
    {
        av = att;
        attrName = av.getName();
        attr = av.attr;
        // index is left as it was; showValue reads through av in this mode.
        viewOnly = false;
        editStart();
    }

    /**
     * The dialog is modal, so this returns only after OK or Cancel.
     */
    private void editStart()
    {
        dg = new JDialog(viewer);
        dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dg.setTitle(Translate.get("Time Editor: ") + attrName);
        display = new CBPanel();
        JPanel buttonPanel = new JPanel();

        // A SpinnerDateModel with no arguments has no bounds and starts at the current time, which
        // showValue then replaces.
        spinner = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm:ss");
        // The Date underneath is an instant, so the format's zone decides only how it is shown and
        // parsed; UTC here matches what formatTime writes.
        dateEditor.getFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
        spinner.setEditor(dateEditor);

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
                        // In Attr mode nothing is reset; showValue simply reloads attr's value,
                        // dropping spinner changes.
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
                            App.helpViewer.loadURL("file:///" + App.userHelpDirectory + Hn.EDIT_GENERAL_TIME);
                            App.helpViewer.setVisible(true);
                        }
                    }
            );
        }

        display.add(new JLabel(Translate.get("Time (UTC):")));
        display.makeWide();
        display.addln(spinner);
        display.makeLight();
        display.addln(buttonPanel);

        dg.getContentPane().add(display);
        dg.setSize(400, 130);
        // showValue must run before setVisible, since the modal setVisible does not return until
        // the dialog closes.
        showValue();
        StdUtils.center(dg, viewer);
        dg.setVisible(true);
    }

    /**
     * Puts the stored time into the spinner. An empty or unreadable value shows the current time.
     */
    private void showValue()
    {
        String s = null;
        if (av != null)
            s = av.getStringValue();
        else if (attr != null)
            s = attr.getStringValue(index);
        Date d = parseTime(s);
        if (d == null)
        {
            // Only a non-blank unreadable value is logged; null or blank quietly falls back to
            // now.
            if (s != null && !s.trim().isEmpty())
                Log.log.warning("Invalid generalized time for " + attrName + ": " + s);
            d = new Date();
        }
        spinner.setValue(d);
    }

    /**
     * Reads a Generalized Time value, e.g. 20240131235959Z, 202401312359+0100 or
     * 20240131235959.5Z; null if it is not one.
     */
    private static Date parseTime(String s)
    {
        if (s == null)
            return null;
        // matches() needs the whole trimmed string to fit, so trailing text makes it unreadable.
        Matcher m = GENERALIZED_TIME.matcher(s.trim());
        if (!m.matches())
            return null;
        try
        {
            // Missing minutes or seconds count as zero, e.g. 2024013110Z is 10:00:00 UTC.
            int minute = (m.group(5) == null) ? 0 : Integer.parseInt(m.group(5));
            int second = (m.group(6) == null) ? 0 : Integer.parseInt(m.group(6));
            // LocalDateTime.of throws DateTimeException for fields such as month 13 or hour 24,
            // which the catch turns into null.
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), minute, second);
            // The fraction belongs to the last unit given, so 202401311030.5Z is 10:30:30.
            if (m.group(7) != null)
            {
                // Nanoseconds in the last unit given. For 2024013110.25Z the hour unit gives 0.25
                // × 3600000000000 = 900000000000 ns, so the time is 10:15:00.
                long unit = (m.group(6) != null) ? 1000000000L : (m.group(5) != null) ? 60000000000L : 3600000000000L;
                t = t.plusNanos((long) (Double.parseDouble("0." + m.group(7)) * unit));
            }
            ZoneId zone;
            // With no suffix the value is local time, read in the machine's default zone, so the
            // result depends on where the program runs.
            if (m.group(8) == null)
                zone = ZoneId.systemDefault();
            else if (m.group(8).equals("Z"))
                zone = ZoneOffset.UTC;
            else
                zone = ZoneOffset.of(m.group(8));
            return Date.from(t.atZone(zone).toInstant());
        }
        catch (DateTimeException e)
        {
            return null;
        }
    }

    /**
     * Writes the time in UTC, with milliseconds only when there are any: 20240131235959Z or
     * 20240131235959.25Z.
     */
    private static String formatTime(Date d)
    {
        Instant i = d.toInstant();
        String s = UTC_FORMAT.format(i);
        // Date holds only milliseconds, so nothing finer is lost. Trailing zeros are cut: 250 ms
        // gives .25, 5 ms gives .005.
        int millis = i.getNano() / 1000000;
        if (millis != 0)
            s += "." + String.format("%03d", millis).replaceAll("0+$", "");
        return s + "Z";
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
        // In view-only mode the write is dropped without notice, so OK just closes the dialog.
        if (viewOnly)
            return;
        if (av != null)
            av.setStringValue(ns);
        else
            value = ns;
    }

    private void save()
    {
        // A SpinnerDateModel always holds a Date, so the cast holds.
        setStringValue(formatTime((Date) spinner.getValue()));
        quit();
    }

    private void quit()
    {
        // Disposing the modal dialog lets the blocked setVisible in editStart return.
        dg.dispose();
    }

    @Override
    public void viewOnly(boolean viewOnly)
    {
        this.viewOnly = viewOnly;
    }
}
