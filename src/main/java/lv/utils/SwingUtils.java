package lv.utils;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Swing component tree helpers.
 */
public final class SwingUtils {

	private SwingUtils() {
	}

	/**
	 * Every component below root (at any depth) that is an instance of type, subclasses
	 * included, in the order the tree is walked.
	 * @param type the class to look for
	 * @param root the container to search, such as a dialog
	 * @return the matching components
	 */
	public static <T extends Component> List<T> getDescendantsOfType(Class<T> type, Container root) {
		List<T> found = new ArrayList<>();
		collect(type, root, found);
		return found;
	}

	private static <T extends Component> void collect(Class<T> type, Container parent, List<T> found) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				collect(type, (Container) c, found);
		}
	}
}
