/*
 * Swing panel that edits an LDAP search filter as a five-column table of group, join, attribute,
 * function and search-value cells. displayFilter parses a filter string through Brackets.parse
 * into rows, and getFilter rebuilds the string by opening and closing join and group brackets
 * around each row's search element. The list rowTypes runs parallel to the table model, so addRow,
 * insertRow, removeRow and clearFilter always change both together. Function and join cells hold
 * translated strings that getIndex maps back to positions in functionArray and joinArray, so those
 * arrays' order must match the int constants.
 */
package lv.search;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import lv.app.App;
import lv.app.ObjDef;
import lv.app.Viewer;
import lv.commons.cbutil.CBPanel;
import lv.editors.TimeEditor;
import lv.gui.Gn;
import lv.ldap.Attr;
import lv.log.Log;
import lv.parse.Brackets;
import lv.parse.Ptr;
import lv.pods.AVAInfo;
import lv.pods.OddsnEnds;
import lv.table.TableAttribute;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class BuildFilterPanel extends CBPanel implements ListSelectionListener
{
	/**
	 * Order matches BEGIN..NOTSIMILAR: each test sits at an even index with its negation right
	 * after it, so adding 1 to a function index negates it, which displayFilter relies on.
	 */
	private static final String functionArray[] = {
		Translate.get("Beginning With"),
		Translate.get("Not Beginning With"),
		Translate.get("Containing"),
		Translate.get("Not Containing"),
		Translate.get("Equal To"),
		Translate.get("Not Equal To"),
		Translate.get("Ending In"),
		Translate.get("Not Ending In"),
		Translate.get("Greater Than or Equal To"),
		Translate.get("Not Greater Than or Equal To"),
		Translate.get("Less Than or Equal To"),
		Translate.get("Not Less Than or Equal To"),
		Translate.get("Present"),
		Translate.get("Not Present"),
		Translate.get("Similar To"),
		Translate.get("Not Similar To")
	};

	/**
	 * Indexes 0..4 match NOTHING, AND, NOT_AND, OR and NOT_OR, and index 0 is the empty choice;
	 * each negated join follows its plain form, so a marker of AND or OR plus 1 gives its
	 * negation.
	 */
	private static final String joinArray[] = {
		"",
		Translate.get("And"),
		Translate.get("Not And"),
		Translate.get("Or"),
		Translate.get("Not Or")
	};

	private static final int BEGIN = 0;
	private static final int NOTBEGIN = 1;
	private static final int CONTAINING = 2;
	private static final int NOTCONTAINING = 3;
	private static final int EQUALS = 4;
	private static final int NOTEQUALS = 5;
	private static final int ENDING = 6;
	private static final int NOTENDING = 7;
	private static final int GREATER = 8;
	private static final int NOTGREATER = 9;
	private static final int LESS = 10;
	private static final int NOTLESS = 11;
	private static final int PRESENT = 12;
	private static final int NOTPRESENT = 13;
	private static final int SIMILAR = 14;
	private static final int NOTSIMILAR = 15;

	/**
	 * Group and join editors offer the same joinArray choices, so both column values are looked up
	 * in joinArray by getFilter.
	 */
	private JComboBox<String> groupCombo = new JComboBox<String>(joinArray);
	private JComboBox<String> joinCombo = new JComboBox<String>(joinArray);
	private JComboBox<String> operandCombo = new JComboBox<String>(functionArray);
	/**
	 * Filled in the constructor from viewer.attributeNames as they are at that moment.
	 */
	private JComboBox<String> attrCombo = null;
	/**
	 * Holds one type per table row (GROUP, JOIN, or Gn.NORMAL_LINE for a plain row), in the same
	 * order as the model, so every add, insert and remove must update both.
	 */
	private List<Integer> rowTypes = new ArrayList<Integer>();
	private DefaultTableModel tm = null;
	private FilterTable table = null;
	/**
	 * Set from the user flag in addEmptyItem and to true by joinFilter; read by isChanged and
	 * cleared by resetChanged.
	 */
	private boolean changed = false;
	/**
	 * Created anew each time checkForSpecialEditor finds the special syntax.
	 */
	private TimeEditor gte;
	private Viewer viewer;
	private JScrollPane scroll = null;

	private final String COL_GROUP = Translate.get("Group");
	private final String COL_JOIN = Translate.get("Join");
	private final String COL_ATTR = Translate.get("Attribute");
	private final String COL_FUNCTION = Translate.get("Function");
	private final String COL_SEARCH = Translate.get("Search Value");

	/**
	 * Column indexes, in the same order as titles and the five-element row arrays.
	 */
	private final int GROUP = 0;
	private final int JOIN = 1;
	private final int ATTR = 2;
	private final int FUNCTION = 3;
	private final int SEARCH = 4;

	private final String EMPTY = "";
	private final String titles[] = {COL_GROUP, COL_JOIN, COL_ATTR, COL_FUNCTION, COL_SEARCH};
	/**
	 * Row templates: a null cell marks a column that the row kind does not use. isFilterValid and
	 * getFilter tell kinds apart this way: a non-null group cell is a group header, otherwise a
	 * non-null join cell is a join row, otherwise a plain search row.
	 */
	private final Object[] JOIN_LINE_DATA = {null, EMPTY, EMPTY, EMPTY, EMPTY};
	private final Object[] GROUP_LINE_DATA = {EMPTY, null, null, null, null};
	private final Object[] NORMAL_LINE_DATA = {null, null, EMPTY, EMPTY, EMPTY};

	private final int TABLE_WIDTH = 500;

	/**
	 * NOT has no joinArray entry; displayFilter uses it only as a parse marker, and addGroup and
	 * addJoin also accept it.
	 */
	private final int NOTHING = 0;
	private final int AND = 1;
	private final int NOT_AND = 2;
	private final int OR = 3;
	private final int NOT_OR = 4;
	private final int NOT = 5;

	/**
	 * Builds the model from titles with no rows, sets a combo editor on every column but the
	 * search column, which keeps the table's default editor, and ends with one empty join row
	 * (changed stays false), so the table starts with a single line.
	 */
	@SuppressWarnings("serial")
	public BuildFilterPanel(Viewer viewer)
	{
		this.viewer = viewer;

		tm = new DefaultTableModel(titles, 0);

		table = new FilterTable(tm)
		{
			@Override
			public String getToolTipText(MouseEvent e)
			{
			    String tip = null;
			    Point p = e.getPoint();
			    int rowIndex = rowAtPoint(p);
			    int colIndex = columnAtPoint(p);
			    int realColumnIndex = convertColumnIndexToModel(colIndex);
				TableModel model = getModel();
			    String c = (String)model.getValueAt(rowIndex,realColumnIndex);

			    // Null cells are the unused columns of the row kind, so they get no tooltip.
			    if (c == null)
			    	return tip;

			    // The search column has no combo editor, so its hint differs from all other
			    // columns.
			    if (realColumnIndex == SEARCH)
			    	tip = Translate.get("Double-click to edit/add search value");
			    else
			    	tip = Translate.get("Click for drop-down menu");

			    return tip;
			}
		};

		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setShowGrid(true);

		TableColumn col = table.getColumnModel().getColumn(GROUP);
		col.setPreferredWidth(50);
		col.setCellEditor(new DefaultCellEditor(groupCombo));
		col.setCellRenderer(new SearchCombo());

		col = table.getColumnModel().getColumn(JOIN);
		col.setPreferredWidth(50);
		col.setCellEditor(new DefaultCellEditor(joinCombo));
		col.setCellRenderer(new SearchCombo());

		col = table.getColumnModel().getColumn(ATTR);
		col.setPreferredWidth(125);
		attrCombo = new JComboBox<String>(viewer.attributeNames.toArray(new String[viewer.attributeNames.size()]));
		col.setCellEditor(new DefaultCellEditor(attrCombo));
		col.setCellRenderer(new SearchCombo());

		col = table.getColumnModel().getColumn(FUNCTION);
		col.setPreferredWidth(125);
		col.setCellEditor(new DefaultCellEditor(operandCombo));
		col.setCellRenderer(new SearchCombo());

		col = table.getColumnModel().getColumn(SEARCH);
		col.setPreferredWidth(175);
		col.setCellRenderer(new SearchCombo());

		makeHeavy();
		scroll = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll);
		makeLight();
		addEmptyItem(JOIN, false);
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
			return;
	}

	/**
	 * Empties the model and rowTypes together so the parallel list stays aligned.
	 */
	public void clearFilter()
	{
		tm.setRowCount(0);
		rowTypes.clear();
	}

	/**
	 * With add false the table is rebuilt. With add true the parsed filter goes under a new group
	 * header with an empty group value, which isFilterValid rejects until an operator is chosen. A
	 * nested part other than "&", "!", "|" or empty returns false, and rows added before it stay
	 * in the table. Unbalanced brackets, which Brackets.parse gives null for, also return false.
	 */
	protected boolean displayFilter(String filter, boolean add)
	{
		Object o[] = null;
		// Starts as JOIN so the first search element after an operator becomes a join row.
		int type = JOIN;

		if  (!add)
			clearFilter();
		else
		{
			o = GROUP_LINE_DATA;
			addRow(GROUP, o);
		}

		LinkedList<Ptr> ll = Brackets.parse(viewer, filter, true, 0, false, false);
		if (ll == null)
			return false;
		Deque<Ptr> stack = new ArrayDeque<Ptr>();
		Ptr lastPtr = null;

		for (Ptr ptr : ll)
		{
			// Markers are reset on every element, so values left from an earlier parse of the same
			// Ptr objects do not leak in.
			ptr.marker = NOTHING;

			if (ptr.nested)
			{
				if (ptr.content.equals("&"))
				{
					ptr.marker = AND;
					type = JOIN;
				}
				else
				if (ptr.content.equals("!"))
					ptr.marker = NOT;
				else
				if (ptr.content.equals("|"))
				{
					ptr.marker = OR;
					type = JOIN;
				}
				else
				{
					// An empty nested part is skipped without changing lastPtr.
					if (!ptr.content.isEmpty())
					{
						Log.log.warning("Invalid operand: " + ptr.content);
						return false;
					}

					continue;
				}

				// An operator that follows a search element, or comes first, pops any operator
				// stacked earlier and emits it as a group header row.
				if (lastPtr == null || lastPtr.marker == NOTHING)
				{
					if (stack.size() != 0)
					{
						Ptr tmpPtr = stack.pop();
						o = GROUP_LINE_DATA.clone();
						o[0] = joinArray[tmpPtr.marker];
						addRow(GROUP, o);
					}
				}
				else
				if (lastPtr.marker == NOT && ptr.marker != NOT)
					ptr.marker++;
				else
					stack.push(lastPtr);
			}
			else
			{
				// Handle search elements
				AVAInfo e = explode(ptr.content);
				OddsnEnds oe = parseExpression(e);

				if (lastPtr != null)
				{
					if (lastPtr.marker == NOT)
					{
						// Make Not operations modify operators
						oe.i1++;
						lastPtr.marker = NOTHING;
					}
				}

				Object o2[] = new Object[5];
				o2[ATTR] = e.attrName;
				o2[FUNCTION] = functionArray[oe.i1];
				o2[SEARCH] = oe.s1;
				o = o2;

				// Only the first element after an operator becomes a join row carrying that
				// operator. type is then Gn.NORMAL_LINE, so the following elements are plain rows.
				if (lastPtr != null && type == JOIN)
					o[JOIN] = joinArray[lastPtr.marker];
				else
				if (type == JOIN)
					o[JOIN] = joinArray[NOTHING];

				addRow(type, o);
				// Later elements become plain rows until the next And or Or sets type back to
				// JOIN.
				type = Gn.NORMAL_LINE;
			}

			lastPtr = ptr;
		}

		return true;
	}

	/**
	 * Maps an operand and value to a function index and the display text, stripping the wildcards
	 * that the function implies. Examples: ">=" gives GREATER; value "ab*" gives BEGIN "ab",
	 * "*ab*" gives CONTAINING "ab", "*ab" gives ENDING "ab", a lone "*" gives PRESENT, and "ab"
	 * gives EQUALS.
	 */
	private OddsnEnds parseExpression(AVAInfo i)
	{
		OddsnEnds oe = new OddsnEnds();

		if (i.operand.length() > 1)
		{
			if (i.operand.equals(">="))
				oe.i1 = GREATER;
			else
			if (i.operand.equals("<="))
				oe.i1 = LESS;
			else
			{
				// Any other two-character operand is taken as a similar filter.
				oe.i1 = SIMILAR;
			}

			oe.s1 = i.attrStringValue;
		}
		else
		{
			// A value of "**" passes the length and startsWith tests, so it yields CONTAINING with
			// an empty text.
			if (i.attrStringValue.endsWith("*"))
			{
				if (i.attrStringValue.length() == 1)
				{
					// We have a present test
					oe.i1 = PRESENT;
					oe.s1 = "*";
				}
				else
				if (i.attrStringValue.startsWith("*"))
				{
					// We have a containing test
					oe.i1 = CONTAINING;
					oe.s1 = i.attrStringValue.substring(1, i.attrStringValue.length() - 1);
				}
				else
				{
					// We have a begins test
					oe.i1 = BEGIN;
					oe.s1 = i.attrStringValue.substring(0, i.attrStringValue.length() - 1);
				}
			}
			else
			if (i.attrStringValue.startsWith("*"))
			{
				// We have an ending test
				oe.i1 = ENDING;
				oe.s1 = i.attrStringValue.substring(1);
			}
			else
			{
				// We have an equals test
				oe.i1 = EQUALS;
				oe.s1 = i.attrStringValue;
			}
		}

		return oe;
	}

	/**
	 * Operand defaults to "="; when the attribute name from explodeRDN ends in ">", "<" or "~",
	 * that character moves into the operand, so a name "age>" becomes "age" with operand ">=".
	 */
	private AVAInfo explode(String s)
	{
		AVAInfo i = DNUtils.explodeRDN(s);

		i.operand = "=";

		if (i.attrName.endsWith(">") ||
			i.attrName.endsWith("<") ||
			i.attrName.endsWith("~"))
		{
			i.operand = i.attrName.substring(i.attrName.length() - 1) + i.operand;
			i.attrName = i.attrName.substring(0, i.attrName.length() - 1);
		}

		return i;
	}

	/**
	 * Skips the leading "(" or, when a "!" appears, "(!(" and cuts at the first operator, so
	 * "(!(cn=ab))" gives "cn"; any exception, such as on a null filter, returns "".
	 */
	protected String getAttributeComboValue(String filter)
	{
		String value = "";

		try
		{
			if (filter.indexOf("!") > -1)
				value = filter.substring(3);
			else
				value = filter.substring(1);
			
			if (value.indexOf(">=") > -1)
				value = value.substring(0, value.indexOf(">="));
			else
				if (value.indexOf("<=") > -1)
					value = value.substring(0, value.indexOf("<="));
				else
					if (value.indexOf("~=") > -1)
						value = value.substring(0, value.indexOf("~="));
					else
						if (value.indexOf("=") > -1)
							value = value.substring(0, value.indexOf("="));

			return value;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Takes the text after "=*" or "=", drops one closing bracket (two when "!" appears) and one
	 * trailing "*", then reverses getSearchElement's escaping. Example: "(cn=*ab*)" gives "ab*)",
	 * then "ab*", then "ab". Any exception returns "".
	 */
	protected String getFilterFieldText(String filter)
	{
		String text = "";

		try
		{
			if (filter.indexOf("=*") > -1)
				text = filter.substring(filter.indexOf("=*") + 2);
			else
				if (filter.indexOf("=") > -1)
					text = filter.substring(filter.indexOf("=") + 1);

			if (filter.indexOf("!") > -1)
				text = text.substring(0, text.length() - 2);
			else
				text = text.substring(0, text.length() - 1);

			if (text.endsWith("*"))
				text = text.substring(0, text.length() - 1);

			// Make any encoded values readable.
			text = text.replace("\\28", "(");
			text = text.replace("\\29", ")");
			text = text.replace("\\2A", "*");
			text = text.replace("\\5c", "\\");

			return text;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Tests run from the most specific pattern to the broadest, so their order matters:
	 * "(cn=*ab*)" is CONTAINING because it has two asterisks, "(cn=*)" has one and so is PRESENT,
	 * "(age>=5)" misses all wildcard tests and is GREATER, and "(cn=ab)" falls through to EQUALS.
	 * A filter with no "=" returns -1.
	 */
	protected int getFunctionPosition(String filter)
	{
		int asteriskCount = getOccurrences(filter, "*");
		boolean containsNot = filter.indexOf("!") > -1;
		boolean endsWithStar = filter.endsWith("*)");
		boolean endsWithStars = filter.endsWith("*))");

		// containing
		if (filter.indexOf("=*") > -1 && !containsNot && endsWithStar && asteriskCount > 1)
			return BuildFilterPanel.CONTAINING;
		else
			// not containing
			if (filter.indexOf("=*") > -1 && containsNot && endsWithStars && asteriskCount > 1)
				return BuildFilterPanel.NOTCONTAINING;
			else
				// present
				if (filter.indexOf("=*)") > -1 && !containsNot)
					return BuildFilterPanel.PRESENT;
				else
					// not present
					if (filter.indexOf("=*))") > -1 && containsNot)
						return BuildFilterPanel.NOTPRESENT;
					else
						// begins with
						if (filter.indexOf("=") > -1 && !containsNot && endsWithStar)
							return BuildFilterPanel.BEGIN;
						else
							// not begins with
							if (filter.indexOf("=") > -1 && containsNot && endsWithStars)
								return BuildFilterPanel.NOTBEGIN;
							else
								// ends with
								if (filter.indexOf("=*") > -1 && !containsNot)
									return BuildFilterPanel.ENDING;
								else
									// not ends with
									if (filter.indexOf("=*") > -1 && containsNot)
										return BuildFilterPanel.NOTENDING;
									else
										// greater than
										if (filter.indexOf(">=") > -1 && !containsNot)
											return BuildFilterPanel.GREATER;
										else
											// not greater than
											if (filter.indexOf(">=") > -1 && containsNot)
												return BuildFilterPanel.NOTGREATER;
											else
												// less than
												if (filter.indexOf("<=") > -1 && !containsNot)
													return BuildFilterPanel.LESS;
												else
													// not less than
													if (filter.indexOf("<=") > -1 && containsNot)
														return BuildFilterPanel.NOTLESS;
													else
														// similar to
														if (filter.indexOf("~=") > -1 && !containsNot)
															return BuildFilterPanel.SIMILAR;
														else
															// not similar to
															if (filter.indexOf("~=") > -1 && containsNot)
																return BuildFilterPanel.NOTSIMILAR;
															else
																// equal
																if (filter.indexOf("=") > -1 && !containsNot)
																	return BuildFilterPanel.EQUALS;
																else
																	// not equal
																	if (filter.indexOf("=") > -1 && containsNot)
																		return BuildFilterPanel.NOTEQUALS;
																	else
																		return -1;
	}

	/**
	 * Each search restarts one character after the last hit, so overlapping matches count: "aaa"
	 * holds "aa" twice.
	 */
	protected int getOccurrences(String string, String substring)
	{
		int pos = -1, count = 0;

		while ((pos = string.indexOf(substring, pos + 1)) != -1)
			count ++ ;

		return count;
	}

	/**
	 * Drops the first two characters and the last, so "(!(cn=a))" becomes "(cn=a)".
	 */
	protected String trimFilter(String filter)
	{
		return filter.substring(2, filter.length() - 1);
	}

	/**
	 * When the attribute's syntax string contains "121.1.24", the value comes from a TimeEditor
	 * seeded with the field text and the field becomes read-only; if reading the editor's value
	 * throws, the field is cleared. Other attributes leave the field editable and focused.
	 */
	protected void checkForSpecialEditor(String attrName, JTextField field)
	{
		if (ObjDef.getObject(attrName).getSyntax().indexOf("121.1.24") > -1)
		{
			gte = new TimeEditor();
			gte.setViewer(viewer);
			Attr att = new Attr(attrName);
			TableAttribute av = new TableAttribute(att, field.getText(), true, false);
			gte.editAttribute(av);

			try
			{
				field.setText(gte.getStringValue());
				field.setEditable(false);
				field.transferFocus();
			}
			catch(Exception e)
			{
				Log.log.log(Level.WARNING, "Problem with getting search filter information from editor: ", e);
				field.setText("");
			}
		}
		else
		{
			field.requestFocus();
			field.setEditable(true);
		}
	}

	/**
	 * Does nothing without a selection; removes the row from the model and from rowTypes at the
	 * same index.
	 */
	protected void removeRow()
	{
		int row = table.getSelectedRow();

		if (row < 0)
			return;

		tm.removeRow(row);
		rowTypes.remove(row);
	}

	/**
	 * changed takes the user flag even when the call then returns early, and each template is
	 * cloned so edits to one row cannot change the shared arrays.
	 */
	public void addEmptyItem(int type, boolean user)
	{
		Object oa[] = null;
		changed = user;

		switch(type)
		{
			case GROUP:
				oa = GROUP_LINE_DATA.clone();
				break;

			case JOIN:
				oa = JOIN_LINE_DATA.clone();
				break;

			case Gn.NORMAL_LINE:
				oa = NORMAL_LINE_DATA.clone();
				break;

			default:
				Log.log.severe("invalid type: " + type);
				return;
		}

		// An empty table takes the row whether or not anything is selected.
		if (rowTypes.size() == 0)
		{
			addRow(type, oa);
			return;
		}

		int row = table.getSelectedRow();

		if (row < 0)
			return;

		// On the last row the new row is appended, and a new group is followed by a join row to
		// serve as its first line; elsewhere contextInsert places it under the selection.
		int pos = addOrInsert(row);

		if (pos == -1)
		{
			addRow(type, oa);
			
			if (type == GROUP)
				addRow(JOIN, JOIN_LINE_DATA);
		}
		else
			contextInsert(type, row, oa);
	}

	/**
	 * Inserts directly below the selected row. A join row is refused here, since one only comes
	 * with a new group or as the first line after a group header.
	 */
	private void contextInsert(int type, int row, Object[] oa)
	{
		if (type == JOIN)
		{
			Log.log.severe("FIRST_LINE!!");
			return;
		}
		
		Object[] ta = null;
		int ct = rowTypes.get(row).intValue();
		
		if (type == Gn.NORMAL_LINE)
		{
			if (ct == Gn.NORMAL_LINE || ct == JOIN)
			{
				insertRow(type, row, oa);
			}
			else
			{
				ta = readRow(row + 1);		// add after first attr of GROUP
				oa[JOIN] = ta[JOIN];
				ta[JOIN] = null;
				rowTypes.set(row + 1, Gn.NORMAL_LINE);
				writeRow(row + 1, ta);
				insertRow(JOIN, row, oa);
			}
		}
		else
		{	
			if (ct == GROUP)
			{
				JOptionPane.showMessageDialog(viewer,
						"Cannot insert Group here. Operation terminated.",
						"Group Insertion Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// A group goes below the selection with a fresh join row after it at row + 2.
			insertRow(type, row, oa);
			insertRow(JOIN, row + 1, JOIN_LINE_DATA);
		}
	}

	/**
	 * Returns a new array of the five cells, so callers can change it without touching the model
	 * until writeRow.
	 */
	private Object[] readRow(int row)
	{
		Object ta[] = new Object[5];
		
		for (int i = 0; i < titles.length; i++)
			ta[i] = tm.getValueAt(row, i);
		
		return ta;
	}
	
	private void writeRow(int row, Object ta[])
	{
		for (int i = 0; i < titles.length; i++)
			tm.setValueAt(ta[i], row, i);
	}
	
	/**
	 * Returns -1 when row is the last one, meaning append; otherwise the row itself, meaning
	 * insert after it.
	 */
	private int addOrInsert(int row)
	{
		int rows = rowTypes.size() - 1;
		if (row == rows)
			return -1;
		
		return row;
	}
	
	private void addRow(int type, Object[] oa)
	{
		tm.addRow(oa);
		rowTypes.add(type);
	}
	
	/**
	 * Inserts after index, at index + 1, in the model and rowTypes alike.
	 */
	private void insertRow(int type, int index, Object[] oa)
	{
		tm.insertRow(index + 1, oa);
		rowTypes.add(index + 1, type);
	}
	
	/**
	 * Lets the user pick a saved filter name and appends that filter under a new group header
	 * whose operator is empty until chosen; changed is set to true whatever displayFilter returns.
	 */
	protected void joinFilter()
	{
		if (App.searchFilters.size() == 0)
		{
			StdUtils.info(viewer, Translate.get("There are no filters available to load."),
					Translate.get("Nothing to Load"));
			return;
		}

		String s[] = new String[App.searchFilters.size()];
		JComboBox<String> loadCombo = new JComboBox<String>(App.searchFilters.toArray(s));
		loadCombo.setPreferredSize(new Dimension(140, 20));
		int response = JOptionPane.showConfirmDialog(this, loadCombo,
				Translate.get("Select Filter"), JOptionPane.OK_CANCEL_OPTION);

		if (response != JOptionPane.OK_OPTION)
			return;
		
		String filterName = (String)loadCombo.getSelectedItem();

		if (filterName != null)
		{
			String filter = SearchModel.getFilter(filterName);
			displayFilter(filter, true);
			changed = true;
		}
	}

	/**
	 * Any open cell edit is committed first so its text is checked. Fails on a group header with
	 * an empty operator, on an empty join value unless the table has only one row, and on an empty
	 * attribute, function or search value; with prompt the message gives the 1-based line.
	 */
	protected boolean isFilterValid(boolean prompt)
	{
		int rc = tm.getRowCount();
		String hdr = Translate.get("Build Filter Error");
		String partOne = Translate.get("The column ");
		String partTwo = Translate.get(" must have a value. Line = ");
		String col = null;
		Object oa[] = null;
		
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		
		for (int i = 0; i < rc; i++)
		{
			oa = readRow(i);

			// Check for GROUP
			if (oa[GROUP] != null)
			{
				if (((String)oa[GROUP]).isEmpty())
				{
					if (prompt)
					StdUtils.info(viewer, partOne + COL_GROUP + partTwo + (i + 1), hdr);
					return false;
				}
			}
			else
			{ // check for JOIN
				if (oa[JOIN] != null &&	
					((String)oa[JOIN]).isEmpty() && rc != 1)
				{
					if (prompt)
					StdUtils.info(viewer, partOne + COL_JOIN + partTwo + (i + 1), hdr);
					return false;
				}

				// now check ATTR, FUNC and SEARCH
				if (((String)oa[ATTR]).isEmpty())
					col = COL_ATTR;
				else
					if (((String)oa[FUNCTION]).isEmpty())
						col = COL_FUNCTION;

				// Checked after the other two, so an empty search value is the column reported
				// when several are empty.
				if (((String)oa[SEARCH]).isEmpty())
					col = COL_SEARCH;

				if (col != null)
				{
					if (prompt)
					StdUtils.info(viewer, partOne + col + partTwo + (i + 1), hdr);
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * Groups wrap outward: a group header first closes the open joins, innermost first (a second
	 * join row in a group nests in the first), then wraps everything built so far in the previous
	 * header's operator. Example: rows [join And, cn Equal To a], [sn Equal To b], [group Or],
	 * [join And, o Equal To x] give "(|(&(cn=a)(sn=b))(&(o=x)))". A join of "" adds no wrapper,
	 * so its elements are only concatenated.
	 */
	protected String getFilter()
	{
		StringBuffer sb = new StringBuffer();
		String ts = null;
		Ptr groupPtr = null;
		Ptr joinPtr = null;
		Deque<Ptr> joins = new ArrayDeque<Ptr>();
		Object o[] = null;

		// A single row with an empty attribute and function, like the table's starting row, gives
		// an empty filter.
		if (tm.getRowCount() == 1)
		{
			o = readRow(0);
			if (((String)o[ATTR]).equals(EMPTY) &&
				((String)o[FUNCTION]).equals(EMPTY) &&
				((String)o[ATTR]).equals(EMPTY))
				return "";
		}
		
		// Commits any open cell edit so its text is read below.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		
		for (int i = 0; i < tm.getRowCount(); i++)
		{
			o = readRow(i);
			// Check if we have a GRP_HEADER
			if (o[GROUP] != null)
			{
				// A new group header first closes every open join, innermost first, then wraps all
				// text so far in the previous header's operator.
				while (!joins.isEmpty())
					addJoinEnd(sb, joins.pop().marker);

				if (groupPtr != null)
					addGroup(sb, groupPtr.marker);

				groupPtr = new Ptr();
				groupPtr.marker = getIndex(joinArray, (String)o[GROUP]);
				// A group text that is not in joinArray makes the whole filter "".
				if (groupPtr.marker == -1)
					return "";
			}
			else
			{
				if (o[JOIN] != null) // Check if we have a JOIN_HEADER
				{
					joinPtr = new Ptr();
					joinPtr.marker = getIndex(joinArray, (String)o[JOIN]);
					if (joinPtr.marker == -1)
						return "";
					// Pushed so a later join row nests inside this one and is closed first.
					joins.push(joinPtr);
					addJoin(sb, joinPtr.marker);
					ts = getSearchElement(o);
					sb.append(ts);					
				}
				else					// Must be a Search element.
				{
					ts = getSearchElement(o);
					sb.append(ts);
				}
			}
		}

		// Closes joins and the last group still open at the end of the rows.
		while (!joins.isEmpty())
			addJoinEnd(sb, joins.pop().marker);

		if (groupPtr != null)
			addGroup(sb, groupPtr.marker);

		return sb.toString();
	}

	/**
	 * Escapes the search text and wraps it for the chosen function; negated functions add an outer
	 * "(!...)". Example: attr cn, text "ab", Beginning With gives "(cn=ab*)". An unknown function
	 * text gives "".
	 */
	protected String getSearchElement(Object[] oa)
	{
		String attr = (String)oa[ATTR];
		String text = (String)oa[SEARCH];
		int index = getIndex(functionArray, (String)oa[FUNCTION]);

		if (index == -1)
			return "";

		// Escape characters that are special in LDAP filters.
		text = text.replace("\\", "\\5c");
		text = text.replace("(", "\\28");
		text = text.replace(")", "\\29");
		text = text.replace("*", "\\2A");

		switch (index)
		{
			case BuildFilterPanel.BEGIN:
				return "(" + attr + "=" + text + "*)";

			case BuildFilterPanel.CONTAINING:
				return "(" + attr + "=*" + text + "*)";

			case BuildFilterPanel.PRESENT:
				return "(" + attr + "=*)";

			case BuildFilterPanel.EQUALS:
				return "(" + attr + "=" + text + ")";

			case BuildFilterPanel.ENDING:
				return "(" + attr + "=*" + text + ")";

			case BuildFilterPanel.GREATER:
				return "(" + attr + ">=" + text + ")";

			case BuildFilterPanel.LESS:
				return "(" + attr + "<=" + text + ")";

			case BuildFilterPanel.SIMILAR:
				return "(" + attr + "~=" + text + ")";

			case BuildFilterPanel.NOTBEGIN:
				return "(!(" + attr + "=" + text + "*))";

			case BuildFilterPanel.NOTCONTAINING:
				return "(!(" + attr + "=*" + text + "*))";

			case BuildFilterPanel.NOTPRESENT:
				return "(!(" + attr + "=*))";

			case BuildFilterPanel.NOTEQUALS:
				return "(!(" + attr + "=" + text + "))";

			case BuildFilterPanel.NOTENDING:
				return "(!(" + attr + "=*" + text + "))";

			case BuildFilterPanel.NOTGREATER:
				return "(!(" + attr + ">=" + text + "))";

			case BuildFilterPanel.NOTLESS:
				return "(!(" + attr + "<=" + text + "))";

			case BuildFilterPanel.NOTSIMILAR:
				return "(!(" + attr + "~=" + text + "))";

			default:
				return "";
		}
	}

	/**
	 * Wraps the whole buffer by adding an opening at the front and a matching close at the end;
	 * NOTHING adds nothing.
	 */
	private void addGroup(StringBuffer sb, int function)
	{
		switch(function)
		{
			case NOTHING:
				break;

			case AND:
				sb.append(")");
				sb.insert(0, "(&");
				break;

			case NOT_AND:
				sb.append("))");
				sb.insert(0, "(!(&");
				break;

			case OR:
				sb.append(")");
				sb.insert(0, "(|");
				break;

			case NOT_OR:
				sb.append("))");
				sb.insert(0, "(!(|");
				break;

			case NOT:
				sb.append(")");
				sb.insert(0, "(!");
				break;

			default:
				Log.log.severe("Invalid Search Type: " + function);
		}
	}

	/**
	 * Opens only; addJoinEnd must later append the matching one or two closing brackets for the
	 * same marker.
	 */
	private void addJoin(StringBuffer sb, int function)
	{
		switch(function)
		{
			case NOTHING:
				break;

			case AND:
				sb.append("(&");
				break;

			case NOT_AND:
				sb.append("(!(&");
				break;

			case OR:
				sb.append("(|");
				break;

			case NOT_OR:
				sb.append("(!(|");
				break;

			case NOT:
				sb.append("(!");
				break;

			default:
				Log.log.severe("Invalid Search Type: " + function);
		}
	}

	private void addJoinEnd(StringBuffer sb, int function)
	{
		switch(function)
		{
			case NOTHING:
				break;

			case AND:
			case OR:
			case NOT:
				sb.append(")");
				break;

			case NOT_AND:
			case NOT_OR:
				sb.append("))");
				break;

			default:
				Log.log.severe("Invalid Search Type: " + function);
		}
	}

	/**
	 * Linear search by equality; a value not found is logged and gives -1, which callers turn into
	 * an empty result.
	 */
	private int getIndex(String sa[], String val)
	{
		for (int i = 0; i < sa.length; i++)
			if (val.equals(sa[i]))
				return i;

		Log.log.severe("Not Found " + val);
		return -1;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void resetChanged()
	{
		changed = false;
	}
}
