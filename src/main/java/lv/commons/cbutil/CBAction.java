package lv.commons.cbutil;

import javax.swing.AbstractAction;

/**
 * An action that remembers the key code (a KeyEvent.VK_ value) it was bound to, so one
 * subclass can serve several key bindings and tell them apart with getKey().
 */
public abstract class CBAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final int key;

	/**
	 * @param key the key code this action is bound to
	 */
	public CBAction(int key) {
		this.key = key;
	}

	/**
	 * @return the key code given to the constructor
	 */
	public int getKey() {
		return key;
	}
}
