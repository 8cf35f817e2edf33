package com.ibm.team.process.internal.common.model.customization;

/** A team customization that can be changed; a new one starts from the default XML. */
public class WriteableTeamCustomizationModel extends TeamCustomizationModel {

	/**
	 * False until setNewCustomization is called; nothing in this class sets it.
	 */
	private boolean fNewCustomization;

	/** An empty team customization. */
	public static String getDefaultXML() {
		// The root has no attributes besides its namespace and no children. NAMESPACE_URI comes
		// from the superclass.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<team-customization xmlns=\"" + NAMESPACE_URI + "\"/>\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isNewCustomization() {
		return fNewCustomization;
	}

	public void setNewCustomization(boolean value) {
		fNewCustomization = value;
	}
}
