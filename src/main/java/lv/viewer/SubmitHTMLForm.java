/*
 * Supplies an HTML editor kit whose view factory replaces every submit-type form input with an
 * HTMLFormView. Pressing submit then sends the form data to the entry editor through
 * HTMLFormView.submitData instead of FormView's default handling. One factory is built in the
 * constructor and returned on every getViewFactory call.
 */
package lv.viewer;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import lv.app.Viewer;
import lv.editors.HTMLEntryEditor;

public class SubmitHTMLForm extends HTMLEditorKit {

	private final ViewFactory newDefaultFactory;
	private Viewer viewer;

	public SubmitHTMLForm(HTMLEntryEditor display, Viewer browser, EntryDisplay ed) {
		viewer = browser;
		newDefaultFactory = new SubmitHTMLFactory(display, viewer,ed);
	}

	@Override
	public ViewFactory getViewFactory() {
		return newDefaultFactory;
	}

	public static class SubmitHTMLFactory extends HTMLEditorKit.HTMLFactory {

		private final HTMLEntryEditor templateDisplay;
		private EntryDisplay entryDisplay;
		private Viewer viewer;

		public SubmitHTMLFactory(HTMLEntryEditor display, Viewer browser, EntryDisplay ed) {
			viewer = browser;
			templateDisplay = display;
			entryDisplay =ed;
		}

		@Override
		public View create(Element elem) {
			View v = super.create(elem);
			// Only FormView instances whose type is "submit" are replaced; other inputs keep the
			// default views from HTMLFactory.
			if (v instanceof FormView) {
				final AttributeSet atts = elem.getAttributes();
				String type = (String) atts.getAttribute(HTML.Attribute.TYPE);
				if ("submit".equalsIgnoreCase(type)) {
					v = new HTMLFormView(elem, templateDisplay, viewer,entryDisplay);
				}
			}
			return v;
		}
	}
}
