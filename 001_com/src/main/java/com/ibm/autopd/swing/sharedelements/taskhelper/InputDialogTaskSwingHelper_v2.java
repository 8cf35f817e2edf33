/*
 * Casts the task to an input dialog task and stops at once if the collection was already
 * cancelled. It then builds a dialog, owned by a fresh GUI frame, from the task's title, line
 * length, bundle, prompt and fields. The dialog's outcome sets the action property to "ok", "skip"
 * or "cancel".
 */
package com.ibm.autopd.swing.sharedelements.taskhelper;

import com.ibm.autopd.anttasks.FieldTask;
import com.ibm.autopd.anttasks.sharedelements.InputDialogTask_v2;
import com.ibm.autopd.common.AutoPDTaskInterface;
import com.ibm.autopd.gui.AutoPDGUI;
import com.ibm.autopd.gui.sharedelements.InputDialog_V2;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Runs an input dialog task in a modal Swing dialog; OK stores the field values in their
 * properties, Skip stores none, Cancel stops the collection.
 */
public class InputDialogTaskSwingHelper_v2 implements AutoPDTaskInterface {

	public void execute(Task task) throws Exception {
		InputDialogTask_v2 t = (InputDialogTask_v2) task;
		t.checkCancelCollection();
		AutoPDGUI gui = new AutoPDGUI();
		InputDialog_V2 dialog = new InputDialog_V2(gui, t.getLinelength(), t.getTitle());
		try {
			dialog.setBundle(t.getBundle());
			dialog.setDoSkip("true".equalsIgnoreCase(t.getDoSkip()));
			dialog.setNoCancel("true".equalsIgnoreCase(t.getNoCancel()));
			dialog.setPrompt(t.getPrompt());
			Vector fields = t.getFields();
			dialog.setFields(fields);
			if (dialog.showDialog()) {
				for (int i = 0; i < fields.size(); i++) {
					FieldTask field = (FieldTask) fields.elementAt(i);
					// Label fields take no input, so they get no property, and a null value is
					// stored as an empty string.
					if (!"label".equalsIgnoreCase(field.getType()))
						t.getProject().setProperty(field.getName(), field.getValue() != null ? field.getValue() : "");
				}
				t.setAntProperty(t.getActionProperty(), "ok");
			} else if (dialog.isPressed_Skip()) {
				t.setAntProperty(t.getActionProperty(), "skip");
			} else {
				t.setAntProperty(t.getActionProperty(), "cancel");
				// Cancel also sets Cancel.action to "true" before the build fails with "Aborted by
				// User".
				t.getProject().setProperty("Cancel.action", "true");
				throw new BuildException("Aborted by User");
			}
		} finally {
			// This runs on every branch, including the Cancel exception, so neither the dialog nor
			// its frame is left open.
			dialog.dispose();
			gui.getFrame().dispose();
		}
	}
}
