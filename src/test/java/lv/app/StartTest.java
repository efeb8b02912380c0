package lv.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;

class StartTest extends ProgramTest {

    @Test
    void startOpensTheMainWindow() throws Exception {
        assertNotNull(viewer.getJMenuBar());
        assertTrue(viewer.searchBar.isVisible());
        assertTrue(viewer.buttonBar.isShowing());
        assertEquals(4, viewer.getTreeTabPane().getTabCount());
        assertTrue(viewer.mainViewer.isShowing());
    }

    @Test
    void connectShowsTheBaseEntryAndItsChildren() throws Exception {
        connect(profile("test"));
        assertTrue(viewer.isConnected());
        TreeNode base = waitFor(() -> {
            TreeNode root = (TreeNode) viewer.trees[0].getModel().getRoot();
            return root.getChildCount() > 0 && root.getChildAt(0).getChildCount() >= 3 ? root.getChildAt(0) : null;
        });
        assertEquals(LocalDirectory.BASE, base.toString());
        assertEquals(LocalDirectory.BASE, viewer.getUserProps().baseDN);
    }
}
