package lv.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.ldap.Entry;
import lv.tree.DITTree;

/**
 * The Options menu's attribute, referral and alias submenus, which change what the directory
 * tree's reads return, and the View menu's button bar and search bar boxes.
 */
class OptionsTest extends ProgramTest {

    static final String ALICE = "uid=alice,ou=People," + LocalDirectory.BASE;
    static final String BRANCH = "ou=opts," + LocalDirectory.BASE;

    /** Chooses the Options item and waits until the Swing thread has run it. */
    static void option(int key) throws Exception {
        menu(key);
        onEdt(() -> { });
    }

    static Entry read(String dn) throws Exception {
        DITTree tree = viewer.trees[0];
        return onEdt(() -> tree.entryRead(dn).resultEntry());
    }

    @Test
    void attributeReferralAndAliasOptions() throws Exception {
        ensureConnected();
        server.add("dn: " + BRANCH, "objectClass: organizationalUnit", "ou: opts");
        server.add("dn: ou=ref," + BRANCH, "objectClass: referral", "objectClass: extensibleObject", "ou: ref",
                "ref: ldap://127.0.0.1:" + server.getListenPort() + "/" + ALICE);
        try {
            option(415); // operational attributes only
            assertNull(read(ALICE).get("mail"));
            assertNotNull(read(ALICE).get("entryUUID"));
            option(414); // user attributes only
            assertNotNull(read(ALICE).get("mail"));
            assertNull(read(ALICE).get("entryUUID"));

            // the local directory does not dereference, so the live setting is looked at
            String[] deref = {"always", "never", "searching", "finding"};
            for (int k = 403; k <= 406; k++) {
                option(k);
                assertEquals(deref[k - 403], onEdt(() -> viewer.trees[0].getDataSource().getLdapContext()
                        .getEnvironment().get("java.naming.ldap.derefAliases")));
            }

            option(401); // ignore (show) referrals: the referral entry itself
            assertTrue(read("ou=ref," + BRANCH).getAllObjectClasses().contains("referral"));
            option(402); // follow: the entry it refers to
            assertNotNull(read("ou=ref," + BRANCH).get("mail"));
        } finally {
            // the profile's settings: Ignore, Always, "* +"
            option(401);
            option(403);
            option(416);
            server.deleteSubtree(BRANCH);
        }
        assertNotNull(read(ALICE).get("mail"));
        assertNotNull(read(ALICE).get("entryUUID"));
    }

    static JCheckBoxMenuItem viewItem(String text) {
        JMenu view = viewer.getMainMenu().viewMenu;
        for (int i = 0; i < view.getItemCount(); i++)
            if (view.getItem(i) != null && text.equals(view.getItem(i).getText())) return (JCheckBoxMenuItem) view.getItem(i);
        throw new AssertionError("no item " + text);
    }

    @Test
    void viewShowsAndHidesTheButtonBarAndTheSearchBar() throws Exception {
        toggle("Show Button Bar", "buttonbar", viewer.buttonBar);
        toggle("Show Search Bar", "searchbar", viewer.searchBar);
    }

    /** Unticks the View box (the bar goes, the setting is false), then ticks it again. */
    static void toggle(String item, String key, java.awt.Component bar) throws Exception {
        JCheckBoxMenuItem box = onEdt(() -> viewItem(item));
        assertTrue(onEdt(bar::isShowing));
        onEdt(() -> box.doClick());
        assertFalse(onEdt(bar::isShowing));
        assertEquals("false", Config.getProperty(key));
        onEdt(() -> box.doClick());
        assertTrue(onEdt(bar::isShowing));
        assertEquals("true", Config.getProperty(key));
    }
}
