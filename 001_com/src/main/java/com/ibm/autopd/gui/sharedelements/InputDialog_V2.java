/*
 * Builds a modal Swing dialog that collects values for a Vector of FieldTask entries and writes
 * the entered values back into those FieldTasks when OK is pressed. Callers set the fields, the
 * prompt and optional flags (bundle, doSkip, noCancel), then call showDialog or showme. showme
 * creates a component for each field by its type string, lays them out in a GridBagLayout under
 * the prompt, adds the buttons, and blocks in show() until a handler hides the dialog. Afterwards
 * okPressed and isPressed_Skip report how it closed. Text goes through LanguageSupport, and
 * orientation follows the default locale's language.
 */
package com.ibm.autopd.gui.sharedelements;

import com.ibm.autopd.anttasks.FieldTask;
import com.ibm.autopd.gui.AutoPDGUI;
import com.ibm.autopd.gui.BrowseRootActionListener;
import com.ibm.autopd.utils.LanguageSupport;
import com.ibm.autopd.utils.sharedelements.HyperLinkBreakObject;
import com.ibm.autopd.utils.sharedelements.HyperLinkTextUtils;

import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/** A simple modal dialog that allows FieldItems to be input **/
public class InputDialog_V2 extends JDialog {

	/** SerialVersionUID **/
	private static final long serialVersionUID = 1L;

	/** The prompt shown at the top of the dialog **/
	protected FieldTask prompt;

	/** The password fields to put on the dialog **/
	protected JTextField[] jpasswords;

	/** The JTextFields to put on the dialog **/
	protected JTextField[] jtextfields;

	/** The text areas to put on the dialog **/
	protected JTextArea[] jtextareas;
	
	/** The scroll panes wrapping the text areas **/
	protected JScrollPane[] jscrollpanes;

	/** The JCombo boxes to put on the dialog **/
	protected JComboBox[] jcomboboxes;

	/** The prompt width **/
	protected int promptWidth = 1;

	/** Whether we should put a skip button **/
	boolean doSkip;

	/** The pressed_OK boolean **/
	boolean pressed_OK = false;

	/** Has the skip button been pressed **/
	boolean pressed_Skip = false;

	/** whether we have a cancel button **/
	boolean noCancel;

	/** whether the current field starts on a new line **/
	boolean startNewLine; 
	
	/**
	 * showme overwrites this from each textarea field's own setting and reads it right away, so
	 * after showme it holds the last textarea's value.
	 */
	boolean wordWrap; //if the text should be wrapped or not
	
	/** The OK Button **/
	protected JButton okButton;

	/** The Cancel Button **/
	protected JButton cancelButton;

	/** The Skip Button **/
	protected JButton skipButton;

	/** The vector of FieldTasks **/
	protected Vector fields;
	
	/** The bundle **/
	private String bundle;
	
	/**
	 * Maximum line length handed to HyperLinkTextUtils.breakLabel when splitting label fields into
	 * lines. It defaults to 40; the AutoPDGUI constructors raise it to 80 or to a positive caller
	 * value.
	 */
	private int GUILINELENGTH = 40;
	
	/**
	 * Column and row counts for text components. They are instance fields that showme never
	 * resets, so a field with width or height of 0 or less inherits the last positive value, even
	 * one from an earlier call.
	 */
	private int id_width = 20;
	private int id_height = 5;
	
	/**
	 * Returns true if the user has pressed OK.
	 *@return true if the user pressed OK
	 **/
	public boolean okPressed() {
		return pressed_OK;
	}

	/** Constructs a blank dialog thats modal **/
	public InputDialog_V2(JFrame f, String title) {
		// Passing true makes the dialog modal, which is why show() in showme blocks the caller
		// until hide() runs.
		super(f, title, true);
		if (title == null) {
			// bundle is always null at this point because setBundle cannot have run yet, so the
			// default title is translated without a dialog bundle.
			this.setTitle(LanguageSupport.getTranslatedStr("AutoPD_Input_Dialog", bundle));
		}
	}

	/** Constructs a blank dialog thats modal **/
	public InputDialog_V2(JFrame f) {
		this(f, null);

	}

	/** Constructs a blank dialog thats modal **/
	public InputDialog_V2(AutoPDGUI pdgui) {
		// Delegates first, so the field initializer for GUILINELENGTH has already run and the 80
		// set here is kept.
		this(pdgui.getFrame(), null);
		GUILINELENGTH = 80;
	}
	
	/** Constructs a blank dialog that is modal. GUILINELENGTH is defined by value **/
	public InputDialog_V2(AutoPDGUI pdgui, int guilinelength, String title) {
		this(pdgui.getFrame(), title);
		// Zero or a negative length keeps the default of 40.
		if (guilinelength > 0) {
			GUILINELENGTH = guilinelength;
		}
	}
	
	/** Constructs a blank dialog thats modal without a parent frame **/
	public InputDialog_V2() {
		this(null, null);
	}

	/** Sets the Fields of the dialog **/
	public void setFields(Vector fields) {
		this.fields = fields;
	}

	/** Sets the prompt for the dialog **/
	public void setPrompt(FieldTask prompt) {
		this.prompt = prompt;
	}

	/**
	 * Initializes Dialog
	 */
	protected void dialogInit() {
		// JDialog's constructor calls this before this class's field initializers run, so bundle
		// is still null here. okButton, cancelButton and skipButton must keep having no
		// initializers, or those initializers would overwrite the buttons made here.
		String okStr = LanguageSupport.getTranslatedStr("OK", bundle);
		String cancelStr = LanguageSupport.getTranslatedStr("Cancel", bundle);
		String skipStr = LanguageSupport.getTranslatedStr("Skip", bundle);

		okButton = new JButton(okStr);
		okButton.getAccessibleContext().setAccessibleName(okStr);
		okButton.getAccessibleContext().setAccessibleDescription(okStr);

		cancelButton = new JButton(cancelStr);
		cancelButton.getAccessibleContext().setAccessibleName(cancelStr);
		cancelButton.getAccessibleContext().setAccessibleDescription(cancelStr);

		skipButton = new JButton(skipStr);
		skipButton.getAccessibleContext().setAccessibleName(skipStr);
		skipButton.getAccessibleContext().setAccessibleDescription(skipStr);

		// The superclass sets up the root pane, so setDefaultButton must come after it; the
		// default button lets Enter in the dialog activate OK.
		super.dialogInit();

		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Show the dialog and return response as boolean.
	 * @return A boolean indicating whether the user presses OK.
	 */
	public boolean showDialog() {
		// showme returns only after a handler hides the modal dialog, so okPressed then reflects
		// the final choice.
		showme();
		return this.okPressed();
	}

	/**
	 * Translates a message using the given bundle, or the dialog's bundle if none is given
	 *
	 */
	String getTranslatedFieldTaskStr(String mesgText, String resBundle) {
		// A field's own bundle wins; without one the dialog bundle is used, which may itself be
		// null.
		if (resBundle != null) {
			return LanguageSupport.getTranslatedStr(mesgText, resBundle);
		} else {
			return LanguageSupport.getTranslatedStr(mesgText, getBundle());
		}
	}
	/**
	 * Translates each entry in order, keeping positions, so index k of the result matches index k
	 * of the input. Null or empty input yields an empty array, so a combo box built from it is
	 * empty rather than failing.
	 */
	String[] getTranslatedFieldTaskStrs(String[] mesgText, String resBundle) {
		String[] messages = null;
		if (resBundle != null) {
			resBundle = resBundle;
		}else {			resBundle = getBundle();
		}
		if (mesgText != null && mesgText.length > 0) {
			messages = new String[mesgText.length];
			for (int i=0; i<mesgText.length; i++) {
				messages[i] = getTranslatedFieldTaskStr(mesgText[i],resBundle);
			}
		}else {
		messages = new String[0];
		}
	
		return messages;
	}
	public void showme() {
		String t = new String();
		// Every array is indexed by the field's position in the Vector; only the slot for the
		// matching type is filled and the rest stay null, so later code must check the type before
		// using a slot.
		jtextfields = new JTextField[fields.size()];
		jtextareas = new JTextArea[fields.size()];
		jscrollpanes = new JScrollPane[fields.size()];
		jpasswords = new JPasswordField[fields.size()];
		JLabel[] labels = new JLabel[fields.size()];

		JButton[] buttons = new JButton[fields.size()];
		JFileChooser[] fcs = new JFileChooser[fields.size()];
		jcomboboxes = new JComboBox[fields.size()];
		BrowseRootActionListener[] listeners = new BrowseRootActionListener[fields
				.size()];
		// First pass builds components for each field; the second loop below places them.
		for (int i = 0; i < fields.size(); i++) {
			FieldTask field = (FieldTask) fields.elementAt(i);
			int id_width_sep = field.getWidth();
			int id_height_sep = field.getHeight();
			
			// Example: a first field with width 30 then a second with width 0 gives both a
			// 30-column component, because id_width keeps 30.
			if (id_width_sep > 0) {
				id_width = id_width_sep;
			}
			if (id_height_sep > 0) {
				id_height = id_height_sep;
			}
			
			// Type names are compared ignoring case; a field of any other type gets no component
			// here.
			if ("plaintext".equalsIgnoreCase(field.getType())) {
				String label = getTranslatedFieldTaskStr(field.getLabel(),field.getBundle());
				labels[i] = new JLabel(label, getSwingConstantOrientation());
				jtextfields[i] = new JTextField(field.getInitialValue(), id_width);

				labels[i].setLabelFor(jtextfields[i]);

				// Set Accessibility Name
				if (field.getAccessibilityName() != null)
					jtextfields[i].getAccessibleContext()
							.setAccessibleName(
									getTranslatedFieldTaskStr(
											field.getAccessibilityName(),
											field.getBundle()));
				else
					jtextfields[i].getAccessibleContext().setAccessibleName(
							label);

				// Set Accessibility Description
				if (field.getAccessibilityDesc() != null)
					jtextfields[i]
							.getAccessibleContext()
							.setAccessibleDescription(
									getTranslatedFieldTaskStr(
											field.getAccessibilityDesc(),
											field.getBundle()));
				else
					jtextfields[i].getAccessibleContext()
							.setAccessibleDescription(label);
			}else if ("textarea".equalsIgnoreCase(field.getType())) {
				String label = getTranslatedFieldTaskStr(field.getLabel(),field.getBundle());
				labels[i] = new JLabel(label, getSwingConstantOrientation());
				// id_height is the row count and id_width the column count of the text area.
				jtextareas[i] = new JTextArea(field.getInitialValue(), id_height, id_width);
				// Lines always wrap; wrapping at word boundaries rather than at any character
				// happens only when the field asks for it.
				jtextareas[i].setLineWrap(true);
				wordWrap = field.getWordWrap();
				if(wordWrap) {
					jtextareas[i].setWrapStyleWord(true);
				}
				labels[i].setLabelFor(jtextareas[i]);

				// Set Accessibility Name
				if (field.getAccessibilityName() != null)
					jtextareas[i].getAccessibleContext()
							.setAccessibleName(
									getTranslatedFieldTaskStr(
											field.getAccessibilityName(),
											field.getBundle()));
				else
					jtextareas[i].getAccessibleContext().setAccessibleName(
							label);

				// Set Accessibility Description
				if (field.getAccessibilityDesc() != null)
					jtextareas[i]
							.getAccessibleContext()
							.setAccessibleDescription(
									getTranslatedFieldTaskStr(
											field.getAccessibilityDesc(),
											field.getBundle()));
				else
					jtextareas[i].getAccessibleContext()
							.setAccessibleDescription(label);
				
				// Add scroll pane for the textarea
				jscrollpanes[i] = new JScrollPane(jtextareas[i]);
			}
				
			else if ("selectlist".equalsIgnoreCase(field.getType())) {
				String label = getTranslatedFieldTaskStr(field.getLabel(),field.getBundle());
				labels[i] = new JLabel(label, getSwingConstantOrientation());
				// The visible items are translated, so the selection index, not the text, links
				// them back to the field's own list.
				jcomboboxes[i] = new JComboBox(getTranslatedFieldTaskStrs(field.getListDetailsItems(),field.getBundle()));

				// new String fails with a NullPointerException on a null initial value, so select
				// lists need one. The untranslated items go into a throwaway combo only to find
				// the matching index; if several match the last wins, and if none match the combo
				// keeps its default selection.
				String initItem = new String(field.getInitialValue());
				JComboBox internal = new JComboBox(field.getListDetailsItems());
				for (int k = 0; k < internal.getItemCount(); k++) {
					if (((String) internal.getItemAt(k)).compareTo(initItem) == 0) {
						jcomboboxes[i].setSelectedIndex(k);
					}
				}

				// Set Accessibility Name
				if (field.getAccessibilityName() != null)
					jcomboboxes[i]
							.getAccessibleContext()
							.setAccessibleName(
									getTranslatedFieldTaskStr(
											field.getAccessibilityName(),
											field.getBundle()));
				else
					jcomboboxes[i].getAccessibleContext().setAccessibleName(
							label);

				// Set Accessibility Description
				if (field.getAccessibilityDesc() != null)
					jcomboboxes[i]
							.getAccessibleContext()
							.setAccessibleDescription(
									getTranslatedFieldTaskStr(
											field.getAccessibilityDesc(),
											field.getBundle()));
				else
					jcomboboxes[i].getAccessibleContext()
							.setAccessibleDescription(label);
			} else if ("editableselectlist".equalsIgnoreCase(field.getType())) {
				String label = getTranslatedFieldTaskStr(field.getLabel(),field.getBundle());
				labels[i] = new JLabel(label, getSwingConstantOrientation());
				jcomboboxes[i] = new JComboBox(getTranslatedFieldTaskStrs(field.getListDetailsItems(),field.getBundle()));
				// Editable, so the user may type a value that is in neither list.
				jcomboboxes[i].setEditable(true);
				String initItem = new String(field.getInitialValue());
				JComboBox internal = new JComboBox(field.getListDetailsItems());
				for (int k = 0; k < internal.getItemCount(); k++) {
					if (((String) internal.getItemAt(k)).compareTo(initItem) == 0) {
						jcomboboxes[i].setSelectedIndex(k);
					}
				}

				// Set Accessibility Name
				if (field.getAccessibilityName() != null)
					jcomboboxes[i]
							.getAccessibleContext()
							.setAccessibleName(
									getTranslatedFieldTaskStr(
											field.getAccessibilityName(),
											field.getBundle()));
				else
					jcomboboxes[i].getAccessibleContext().setAccessibleName(
							label);

				// Set Accessibility Description
				if (field.getAccessibilityDesc() != null)
					jcomboboxes[i]
							.getAccessibleContext()
							.setAccessibleDescription(
									getTranslatedFieldTaskStr(
											field.getAccessibilityDesc(),
											field.getBundle()));
				else
					jcomboboxes[i].getAccessibleContext()
							.setAccessibleDescription(label);
			} else if ("filebrowser".equalsIgnoreCase(field.getType())) {
				promptWidth = 3;
				String label = getTranslatedFieldTaskStr(field.getLabel(),
						field.getBundle());
				labels[i] = new JLabel(label,
						getSwingConstantOrientation());
				jtextfields[i] = new JTextField(field.getInitialValue(), id_width);
				// The Browse label uses the dialog bundle, not the field's.
				String browseStr = LanguageSupport.getTranslatedStr("Browse",
						bundle);
				buttons[i] = new JButton(browseStr);

				labels[i].setLabelFor(jtextfields[i]);

				// Set Accessibility Name
				if (field.getAccessibilityName() != null)
					jtextfields[i]
							.getAccessibleContext()
							.setAccessibleName(
									getTranslatedFieldTaskStr(
											field.getAccessibilityName(),
											field.getBundle()));
				else
					jtextfields[i].getAccessibleContext().setAccessibleName(
							label);

				// Set Accessibility Description
				if (field.getAccessibilityDesc() != null)
					jtextfields[i]
							.getAccessibleContext()
							.setAccessibleDescription(
									getTranslatedFieldTaskStr(
											field.getAccessibilityDesc(),
											field.getBundle()));
				else
					jtextfields[i].getAccessibleContext()
							.setAccessibleDescription(label);

				buttons[i].getAccessibleContext().setAccessibleName(
						browseStr);
				buttons[i].getAccessibleContext().setAccessibleDescription(
						browseStr);
				// Set up JFileChooser
				fcs[i] = new JFileChooser(new File(File.separator));
				// The chooser starts at the file-system root given by File.separator and accepts
				// both files and directories.
				fcs[i].setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				// The parent is passed only when it is a JFrame. A dialog built without a frame is
				// owned by a shared hidden frame, so null is passed instead.
				listeners[i] = new BrowseRootActionListener(
						(this.getParent() instanceof JFrame) ? (JFrame) this.getParent() : null,
						fcs[i], jtextfields[i], null);
				// Pressing Browse runs the listener built with this field's chooser and text
				// field.
				buttons[i].addActionListener(listeners[i]);
			} else if ("password".equalsIgnoreCase(field.getType())) {
				String stringValue = LanguageSupport.getTranslatedStr(
						field.getLabel(), field.getBundle());
				String label = getTranslatedFieldTaskStr(field.getLabel(),
						field.getBundle());
				labels[i] = new JLabel(label, getSwingConstantOrientation());
				// The password field always starts empty; the field's initial value is not copied
				// into it.
				jpasswords[i] = new JPasswordField(id_width);

				labels[i].setLabelFor(jpasswords[i]);

				// Set Accessibility Name
				if (field.getAccessibilityName() != null)
					jpasswords[i]
							.getAccessibleContext()
							.setAccessibleName(field.getAccessibilityName());
				else
					jpasswords[i].getAccessibleContext().setAccessibleName(
							label);

				// Set Accessibility Description
				if (field.getAccessibilityDesc() != null)
					jpasswords[i]
							.getAccessibleContext()
							.setAccessibleDescription(
									getTranslatedFieldTaskStr(
											field.getAccessibilityDesc(),
											field.getBundle()));
				else
					jpasswords[i].getAccessibleContext()
							.setAccessibleDescription(label);

			} else if ("label".equalsIgnoreCase(field.getType())) {
				// Label fields get only a JLabel; the layout pass splits its text into hyperlink
				// panels.
				String label = getTranslatedFieldTaskStr(field.getLabel(),field.getBundle());
				labels[i] = new JLabel(label, getSwingConstantOrientation());

			}
		}

		// Escape and Enter Key Listener
		KeyAdapter keyListener = new KeyAdapter() {
			// Shared by the dialog and by each input and button, so it reacts wherever focus is.
			public void keyPressed(KeyEvent ke) {

				// Escape from any listened component, or Enter on Cancel, closes without the
				// confirmation that clicking Cancel shows and without storing any values.
				if (ke.getKeyCode() == KeyEvent.VK_ESCAPE
						|| (ke.getSource() == cancelButton && ke.getKeyCode() == KeyEvent.VK_ENTER)) {
					pressed_OK = false;
					hide();
				}

				// Enter on OK or Skip only sets the flag here; values are copied to the FieldTasks
				// only in the action listener below.
				if (ke.getSource() == okButton
						&& ke.getKeyCode() == KeyEvent.VK_ENTER) {
					pressed_OK = true;
				}

				if (ke.getSource() == skipButton
						&& ke.getKeyCode() == KeyEvent.VK_ENTER) {
					pressed_Skip = true;
				}
			}
		};
		// Registered on the dialog as well, so Escape also works when focus is on none of the
		// listened components.
		this.addKeyListener(keyListener);

		// Create an ActionListener for the JButton
		ActionListener a1 = new ActionListener() {
			// Anonymous class starts here
			public void actionPerformed(ActionEvent ae) {

				// Text fields fire this on Enter, and buttons on a click, so the source decides
				// which case applies.
				Object opt = ae.getSource();
				// A TextField was probably hit, so we transfer focus
				if (opt instanceof JTextField) {
					((JTextField) opt).transferFocus();
				} else if (opt instanceof JPasswordField) {
					((JPasswordField) opt).transferFocus();
				} else {
					// Any button other than OK clears pressed_OK, so Skip and Cancel both report
					// false from okPressed.
					pressed_OK = (opt == okButton);
					// Check if ok has been pressed then setValues to fields
					if (pressed_OK) {
						// jtextfields has one slot for each field, so i walks every field and only
						// input types write back a value; label fields are left unchanged.
						for (int i = 0; i < jtextfields.length; i++) {
							FieldTask field = (FieldTask) fields.elementAt(i);
							if (field.getType().equalsIgnoreCase("plaintext")
									|| field.getType().equalsIgnoreCase(
											"filebrowser")) {
								field.setValue(jtextfields[i].getText());
							}else if (field.getType().equalsIgnoreCase("textarea")) {
								field.setValue(jtextareas[i].getText());
							} else if (field.getType().equalsIgnoreCase(
									"selectlist")) {
								// Maps the selected position back to the field's untranslated
								// list, so the stored value is not the translated text shown.
								String value = field.getListItems()[jcomboboxes[i]
										.getSelectedIndex()];
								field.setValue(value);
							} else if (field.getType().equalsIgnoreCase(
									"editableselectlist")) {
								// Stores the shown text, which is either a translated item or
								// whatever the user typed.
								String value = (String) jcomboboxes[i]
										.getSelectedItem();
								field.setValue(value);
							} else if (field.getType().equalsIgnoreCase(
									"password")) {
								field.setValue(jpasswords[i].getText());
							}
						}
						hide();
					}
					// Skip closes without writing any values back.
					if (opt == skipButton) {
						pressed_Skip = true;
						hide();
					}
					// Give option to confirm cancel action
					if (opt == cancelButton) {
						// The first option is Yes, and showOptionDialog returns the chosen index,
						// so choosing Yes gives 0, the value of YES_OPTION. Choosing No or closing
						// the confirmation leaves the input dialog open.
						String[] options = new String[2];
						options[0] = LanguageSupport.getTranslatedStr("AutoPD_Core_Yes","autopdcore");
						options[1] = LanguageSupport.getTranslatedStr("AutoPD_Core_No","autopdcore");
						String quit = LanguageSupport.getTranslatedStr("QUIT_KEY_ACCESSIBLE_DESCRIPTION","autopdtoolstrings");
						int result = JOptionPane.showOptionDialog(
								InputDialog_V2.this,	LanguageSupport.getTranslatedStr("Console_Are_you_sure","autopdcore"), 
								quit,
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.INFORMATION_MESSAGE, null,options,
								LanguageSupport.getTranslatedStr("AutoPD_Core_Yes","autopdcore"));
							if (result == JOptionPane.YES_OPTION){
								hide();
							}
					}
				}
			}
		};

		// One GridBagConstraints object is reused for every component, so settings such as weightx
		// and weighty carry over from one field to the next unless reset.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel tpanel = new JPanel(gridbag);
		tpanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

		// Add the prompt
		String promptStr = prompt.getLabel();
		// The prompt spans columns 0 and 1 of row 0 with 20 pixels of space below it; prompt must
		// have been set before showme.
		JLabel promptLabel = new JLabel(getTranslatedFieldTaskStr(promptStr,prompt.getBundle()),
                getSwingConstantOrientation());
		c.gridwidth = 2;
		c.gridy = 0;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 20, 0); // padding
		gridbag.setConstraints(promptLabel, c);
		tpanel.add(promptLabel);

		// Set Accessibility Name
		if (prompt.getAccessibilityName() != null)
			tpanel.getAccessibleContext().setAccessibleName(
					getTranslatedFieldTaskStr(prompt.getAccessibilityName(),
							prompt.getBundle()));
		else
			tpanel.getAccessibleContext().setAccessibleName(prompt.getLabel());

		// Set Accessibility Description
		if (prompt.getAccessibilityDesc() != null)
			tpanel.getAccessibleContext().setAccessibleDescription(
					getTranslatedFieldTaskStr(prompt.getAccessibilityDesc(),
							prompt.getBundle()));
		else
			tpanel.getAccessibleContext().setAccessibleDescription(
					prompt.getLabel());

		// Counts the extra grid rows used so far, beyond one for each field, so each field starts
		// below everything placed before it.
		int lineNo = 0;
		// Add the components
		for (int i = 0; i < fields.size(); i++) {
			FieldTask field = (FieldTask) fields.elementAt(i);
			// Overwrites the startNewLine field for each field, so its setter's value is not used
			// here.
			startNewLine = field.getStartNewLine();
			if (field.getType().equalsIgnoreCase("label")) {
				c.gridwidth = 2;
			} else {
				c.gridwidth = 2;
			}
			c.gridx = 0;
			// Example: field 0 puts its label at row 1 and bumps lineNo to 1; a control not on a
			// new line then sits at column 1, row 2. Field 1 then starts its label at row 1+1+1=3.
			c.gridy = 1 + i + lineNo;
			c.insets = new Insets(0, 0, 5, 0); // padding
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.CENTER;
			// Every non-label field puts its label on its own row and takes one extra row for it.
			if (!field.getType().equalsIgnoreCase("label")) {
				c.gridwidth = 2;
				c.gridx = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				gridbag.setConstraints(labels[i], c);
				tpanel.add(labels[i]);

				c.gridwidth = GridBagConstraints.REMAINDER;
				c.gridx = 0;
				c.gridy = 2 + i + lineNo;
				c.insets = new Insets(0, 0, 10, 0); // padding
				++lineNo;
			}

			if (field.getType().equalsIgnoreCase("password")) {

				// On a new line the control starts at column 0 one row further down and takes
				// another extra row; otherwise it sits in column 1 of the row just below the
				// label.
				if (startNewLine) {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 0;
					c.gridy = 2 + i + lineNo;
					++lineNo;
				} else {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 1;
					c.gridy = 1 + i + lineNo;
				}
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1;
				gridbag.setConstraints(jpasswords[i], c);
				jpasswords[i].addActionListener(a1);
				jpasswords[i].addKeyListener(keyListener);
				tpanel.add(jpasswords[i]);

			} else if (field.getType().equalsIgnoreCase("filebrowser")) {

				// The text field spans two columns on a new line but one otherwise; in both cases
				// the Browse button lands in column 2 of that same row because lineNo has already
				// been advanced.
				if (startNewLine) {
					c.gridwidth = 2;
					c.gridx = 0;
					c.gridy = 2 + i + lineNo;
					++lineNo;
				} else {
					c.gridwidth = 1;
					c.gridx = 1;
					c.gridy = 1 + i + lineNo;
				}
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1;
				gridbag.setConstraints(jtextfields[i], c);
				jtextfields[i].addActionListener(a1);
				jtextfields[i].addKeyListener(keyListener);
				tpanel.add(jtextfields[i]);

				c.fill = GridBagConstraints.NONE;
				c.gridx = 2;
				c.gridy = 1 + i + lineNo;
				c.gridwidth = 1;
				c.weightx = 1;
				c.anchor = GridBagConstraints.WEST;
				gridbag.setConstraints(buttons[i], c);
				tpanel.add(buttons[i]);
			} else if (field.getType().equalsIgnoreCase("textarea")) {
				// Example: a text area with 5 rows adds 5 to lineNo, leaving room below it; fill
				// BOTH and weighty 1 let it take extra space when the dialog grows.
				if (startNewLine) {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 0;
					c.gridy = 2 + i + lineNo;
					c.fill = GridBagConstraints.BOTH;
					lineNo = lineNo + jtextareas[i].getRows();
				} else {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 1;
					c.gridy = 1 + i + lineNo;
					c.fill = GridBagConstraints.BOTH;
				}
				c.weightx = 1;
				c.weighty = 1;
				gridbag.setConstraints(jscrollpanes[i], c);
				tpanel.add(jscrollpanes[i]);
			} else if (field.getType().equalsIgnoreCase("selectlist")
					|| field.getType().equalsIgnoreCase("editableselectlist")) {
				// The combo box sits in a FlowLayout panel aligned to the reading direction, with
				// a 5-pixel strut after it.
				JPanel newpanel = new JPanel();
				newpanel.setLayout(new FlowLayout(
						getLayoutConstantOrientation(), 0, 0));
				newpanel.setAlignmentX(0.5f);
				newpanel.add(jcomboboxes[i]);
				newpanel.add(Box.createHorizontalStrut(5));
				// Adding before setConstraints still works because GridBagLayout reads the stored
				// constraints when it lays out.
				tpanel.add(newpanel);
				if (startNewLine) {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 0;
					c.gridy = 2 + i + lineNo;
					++lineNo;
				} else {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 1;
					c.gridy = 1 + i + lineNo;
				}
				c.fill = GridBagConstraints.HORIZONTAL;
				gridbag.setConstraints(newpanel, c);
			} else if (field.getType().equalsIgnoreCase("label")) {
				// Split the label text into lines of hyperlink panels
				Vector tokens = HyperLinkTextUtils.getHyperLinkTextTokens(labels[i].getText());
				// The label text is split into hyperlink tokens, rebuilt as text and broken at
				// GUILINELENGTH; each break object gives the start and end of one line's tokens.
				String text_with_line_breaks = HyperLinkTextUtils.generateUILabel(tokens);
				Vector indices = HyperLinkTextUtils.breakLabel(text_with_line_breaks, GUILINELENGTH);
				Enumeration indices_elements = indices.elements();
				while (indices_elements.hasMoreElements()) {
					HyperLinkBreakObject obj = (HyperLinkBreakObject) indices_elements.nextElement();
					Vector sub_tokens = HyperLinkTextUtils.getHyperLinkTextSubTokens(tokens, obj.getStart(), obj.getEnd());
					HyperLinkPanel hyperlink = new HyperLinkPanel(sub_tokens, this);
					hyperlink.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0)); 
					gridbag.setConstraints(hyperlink, c);
					tpanel.add(hyperlink);
					// Each line of the label takes its own row and one extra row in lineNo.
					c.gridy++;
					++lineNo;
				}
			}else {
				// The remaining case handles plaintext fields; an unknown type would find no text
				// field at its index.
				if (startNewLine) {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 0;
					c.gridy = 2 + i + lineNo;
					++lineNo;
				} else {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.gridx = 1;
					c.gridy = 1 + i + lineNo;
				}
				c.weightx = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				gridbag.setConstraints(jtextfields[i], c);
				jtextfields[i].addActionListener(a1);
				jtextfields[i].addKeyListener(keyListener);
				tpanel.add(jtextfields[i]);
			}

		}
		// The button row goes below every row used by the fields.
		c.gridy = 1 + fields.size() + lineNo;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.PAGE_END;
		c.insets = new Insets(10, 0, 0, 0); // padding
		c.gridx = 2;

		// Add the buttons
		JPanel buttonPane = new JPanel();
		// Skip and Cancel are wired and shown only according to doSkip and noCancel, so those must
		// be set before showme.
		okButton.addActionListener(a1);
		okButton.addKeyListener(keyListener);
		buttonPane.add(okButton);
		if (doSkip) {
			skipButton.addActionListener(a1);
			skipButton.addKeyListener(keyListener);
			buttonPane.add(skipButton);
		}
		if (!noCancel) {
			cancelButton.addActionListener(a1);
			cancelButton.addKeyListener(keyListener);
			buttonPane.add(cancelButton);
		}
		gridbag.setConstraints(buttonPane, c);
		tpanel.add(buttonPane);

		// The whole form scrolls when it is larger than the dialog.
		JScrollPane sp = new JScrollPane(tpanel,	ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		        	ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		getContentPane().add(sp);
		// pack sizes the dialog to its content before it is placed; without a parent it goes to a
		// fixed position of 200,200.
		pack();
		if (getParent() != null)
			setLocationRelativeTo(getParent());
		else
			setLocation(200, 200);
		// Applied to the whole tree after building, so right-to-left locales mirror every
		// component.
		applyComponentOrientation(getOrientation());

		// Blocks here because the dialog is modal; returns once a handler calls hide().
		show();
	}

	/**
	 * @return the fields
	 */
	public Vector getFields() {
		// The same Vector whose FieldTasks receive setValue on OK.
		return fields;
	}


	/**
	 * @return the bundle
	 */
	public String getBundle() {
		return bundle;
	}


	/**
	 * @param bundle the bundle to set
	 */
	public void setBundle(String bundle) {
		this.bundle = bundle;
	}



	/**
	 * @return the doSkip
	 */
	public boolean isDoSkip() {
		return doSkip;
	}



	/**
	 * @param doSkip the doSkip to set
	 */
	public void setDoSkip(boolean doSkip) {
		// Read only while showme builds the button row, so changes after showing take effect on
		// the next call.
		this.doSkip = doSkip;
	}



	/**
	 * @return the noCancel
	 */
	public boolean isNoCancel() {
		return noCancel;
	}



	/**
	 * @param noCancel the noCancel to set
	 */
	public void setNoCancel(boolean noCancel) {
		// When true, no Cancel button is shown, leaving Escape as the key that closes without a
		// choice.
		this.noCancel = noCancel;
	}



	/**
	 * @param startNewLine the startNewLine to set
	 */
	public void setStartNewLine(boolean startNewLine) {
		// showme replaces this value with each field's own setting.
		this.startNewLine = startNewLine;
	}



	/**
	 * @return the startNewLine
	 */
	public boolean isStartNewLine() {
		return startNewLine;
	}

	/**
	 * @return the wordWrap
	 */
	public boolean isWordWrap() {
		return wordWrap;
	}

	/**
	 * @param wordWrap is the wrapWord to set
	 */
	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}

	
	/**
	 * @return the pressed_Skip
	 */
	public boolean isPressed_Skip() {
		// Stays true after a Skip until reset through setPressed_Skip, because showme does not
		// clear it.
		return pressed_Skip;
	}




	/**
	 * @param pressed_Skip the pressed_Skip to set
	 */
	public void setPressed_Skip(boolean pressed_Skip) {
		this.pressed_Skip = pressed_Skip;
	}

	/**
	 * Only languages whose code begins with "ar" give right-to-left; every other locale gives
	 * left-to-right.
	 */
	private ComponentOrientation getOrientation() {
		String lang = Locale.getDefault().getLanguage();
		if (lang.toLowerCase().startsWith("ar")) {
			return ComponentOrientation.RIGHT_TO_LEFT;
		} else
			return ComponentOrientation.LEFT_TO_RIGHT;
	}

	/**
	 * Text alignment for JLabels that matches getOrientation.
	 */
	private int getSwingConstantOrientation() {
		if (getOrientation() == ComponentOrientation.LEFT_TO_RIGHT) {
			return SwingConstants.LEFT;
		} else {
			return SwingConstants.RIGHT;
		}
	}

	/**
	 * FlowLayout alignment for the combo-box panels that matches getOrientation.
	 */
	private int getLayoutConstantOrientation() {
		if (getOrientation() == ComponentOrientation.LEFT_TO_RIGHT) {
			return FlowLayout.LEFT;
		} else {
			return FlowLayout.RIGHT;
		}
	}
}
