package com.ibm.autopd.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Opens the file chooser of a Browse button and puts the chosen path into the text field.
 */
public class BrowseRootActionListener implements ActionListener {
	private final JFrame parent;
	private final JFileChooser chooser;
	private final JTextField field;

	/** A null filter lets the chooser show every file. */
	public BrowseRootActionListener(JFrame parent, JFileChooser chooser, JTextField field, FileFilter filter) {
		this.parent = parent;
		this.chooser = chooser;
		this.field = field;
		// Set on the chooser itself, so the filter stays for everyone who shares that chooser.
		if (filter != null)
			chooser.setFileFilter(filter);
	}

	public void actionPerformed(ActionEvent e) {
		// Cancelling or closing the chooser leaves the field unchanged.
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			field.setText(chooser.getSelectedFile().getAbsolutePath());
	}
}
