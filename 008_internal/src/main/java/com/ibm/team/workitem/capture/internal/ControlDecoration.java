package com.ibm.team.workitem.capture.internal;

import org.eclipse.swt.widgets.Control;

/**
 * The decoration (image with a hover description) that the capture dialog puts beside a control.
 */
public class ControlDecoration extends org.eclipse.jface.fieldassist.ControlDecoration {

	/**
	 * Behaves as the JFace decoration; position combines SWT.LEFT or SWT.RIGHT with SWT.TOP,
	 * SWT.CENTER or SWT.BOTTOM.
	 */
	public ControlDecoration(Control control, int position) {
		super(control, position);
	}
}
