package com.ibm.autopd.gui;

import javax.swing.JFrame;

/**
 * The collection's main window, the owner of its dialogs.
 */
public class AutoPDGUI {
	/**
	 * One frame per AutoPDGUI, made on construction; dialogs take it as their owner.
	 */
	private final JFrame frame = new JFrame();

	public JFrame getFrame() {
		return frame;
	}
}
