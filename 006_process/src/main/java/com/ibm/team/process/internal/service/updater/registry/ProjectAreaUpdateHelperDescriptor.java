/*
 * Reads one projectAreaUpdateHelper extension element and stores its class and updaterId
 * attributes. When asked, it creates the helper object named by the class attribute.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.service.updater.AbstractProjectAreaUpdateHelper;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectAreaUpdateHelperDescriptor extends AbstractElementDescriptor implements
		IProjectAreaUpdateHelperDescriptor {

	public static final String ELEMENT_NAME = "projectAreaUpdateHelper"; //$NON-NLS-1$
	public static final String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$
	public static final String UPDATER_ID_ATTRIBUTE = "updaterId"; //$NON-NLS-1$

	private String fUpdaterIdAttribute;
	private String fClassAttribute;

	public ProjectAreaUpdateHelperDescriptor(IConfigurationElement element) {
		super(element, ELEMENT_NAME);
	}

	/**
	 * Stores both attributes once, so the getters return the saved values and do not read the
	 * element again.
	 */
	protected void initialize() {
		super.initialize();

		setClassAttribute(getAttribute(CLASS_ATTRIBUTE));
		setUpdaterIdAttribute(getAttribute(UPDATER_ID_ATTRIBUTE));
	}

	public AbstractProjectAreaUpdateHelper getHelper() throws CoreException {
		// The cast throws ClassCastException if the created object is not an
		// AbstractProjectAreaUpdateHelper.
		return (AbstractProjectAreaUpdateHelper) createInstance(CLASS_ATTRIBUTE);
	}

	public String getClassAttribute() {
		return fClassAttribute;
	}

	public String getUpdaterId() {
		// A missing attribute becomes the empty string. The registry reader rejects empty ids, so
		// it never returns such a helper.
		return fUpdaterIdAttribute != null ? fUpdaterIdAttribute : "";
	}

	private void setUpdaterIdAttribute(String attribute) {
		fUpdaterIdAttribute = attribute;
	}

	private void setClassAttribute(String attribute) {
		fClassAttribute = attribute;
	}
}
