package lv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SwingUtilsTest {

    @Test
    void descendantsAreFoundAtAnyDepthOnHiddenTabsAndBySubclass() {
        // ConnectDialog.saveDialog collects the profile's fields this way, its password field included
        JTextField host = new JTextField();
        JPasswordField password = new JPasswordField();
        JComboBox<String> attributes = new JComboBox<>();
        attributes.setEditable(true);
        JPanel details = new JPanel(), options = new JPanel();
        details.add(host);
        details.add(password);
        options.add(attributes);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Details", details);
        tabs.addTab("Options", options);
        JPanel root = new JPanel();
        root.add(tabs);

        List<JTextField> fields = SwingUtils.getDescendantsOfType(JTextField.class, root);
        assertEquals(List.of(host, password, attributes.getEditor().getEditorComponent()), fields);
        assertEquals(List.of(attributes), SwingUtils.getDescendantsOfType(JComboBox.class, root));
    }
}
