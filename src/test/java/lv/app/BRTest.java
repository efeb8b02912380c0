package lv.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class BRTest {

    @Test
    void oneKeyDrivesAllItsComponentsThroughDisconnectedAndConnectedStates() {
        BR br = new BR();
        // The same action in the tool bar, the main menu and the tree's popup menu
        JButton copyButton = new JButton();
        JMenuItem copyItem = new JMenuItem(), copyPopup = new JMenuItem();
        JButton paste = new JButton(), connect = new JButton(), disconnect = new JButton();
        JMenuItem pasteAlias = new JMenuItem();
        br.registerItem("COPY", copyButton);
        br.registerItem("COPY", copyItem);
        br.registerItem("COPY", copyPopup);
        br.registerItem("PASTE", paste);
        br.registerItem("PASTE_ALIAS", pasteAlias);
        br.registerItem("CONNECT", connect);
        br.registerItem("DISCONNECT", disconnect);
        Component[] all = { copyButton, copyItem, copyPopup, paste, pasteAlias, connect, disconnect };

        br.setDisconnectState();
        assertStates(all, false, false, false, false, false, true, false);
        br.setConnectedState();
        assertStates(all, true, true, true, false, false, true, true);
        br.setItemEnabled("COPY", false);
        br.setItemEnabled("PASTE", true);
        br.setItemEnabled("NO_SUCH_KEY", true);
        assertStates(all, false, false, false, true, false, true, true);
    }

    private static void assertStates(Component[] items, boolean... enabled) {
        for (int i = 0; i < items.length; i++)
            assertEquals(enabled[i], items[i].isEnabled(), "item " + i);
    }
}
