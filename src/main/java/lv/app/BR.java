package lv.app;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Button register of one browser window. Toolbar buttons, menu items and popup menu items that
 * do the same job are registered under one key, so they are enabled and disabled together.
 */
public class BR {

	private final Map<String, List<Component>> items = new HashMap<>();

	public BR() {
	}

	/**
	 * Adds a component under a key; a key can hold any number of components.
	 * @param key the key, such as "PASTE"
	 * @param item the button or menu item
	 */
	public void registerItem(String key, Component item) {
		List<Component> list = items.get(key);
		if (list == null)
			items.put(key, list = new ArrayList<>());
		list.add(item);
	}

	/**
	 * Enables or disables every component under a key. An unknown key does nothing.
	 * @param key the key
	 * @param enabled the new state
	 */
	public void setItemEnabled(String key, boolean enabled) {
		List<Component> list = items.get(key);
		if (list == null)
			return;
		for (Component c : list)
			c.setEnabled(enabled);
	}

	/**
	 * State of a window without a connection: everything disabled except CONNECT.
	 */
	public void setDisconnectState() {
		for (String key : items.keySet())
			setItemEnabled(key, false);
		setItemEnabled("CONNECT", true);
	}

	/**
	 * State of a window that has just connected: everything enabled except the PASTE keys,
	 * which stay disabled until something has been cut or copied.
	 */
	public void setConnectedState() {
		for (String key : items.keySet())
			setItemEnabled(key, !key.startsWith("PASTE"));
	}
}
