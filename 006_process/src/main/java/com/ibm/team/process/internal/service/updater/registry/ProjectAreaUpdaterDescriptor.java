/*
 * Reads one projectAreaUpdater extension element and stores its templateId, class and updaterId
 * attributes. When asked, it creates the updater named by the class attribute and gives it the
 * updater id. Missing templateId or updaterId attributes are returned as empty strings by their
 * getters.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectAreaUpdaterDescriptor extends AbstractElementDescriptor
		implements IProjectAreaUpdaterDescriptor {

	public static final String ELEMENT_NAME = "projectAreaUpdater";
	public static final String CLASS_ATTRIBUTE = "class";
	public static final String TEMPLATE_ID_ATTRIBUTE = "templateId";
	private static final String UPDATER_ID_ATTRIBUTE = "updaterId";

	private String fUpdaterIdAttribute;
	private String fTemplateIdAttribute;
	private String fClassAttribute;

	protected ProjectAreaUpdaterDescriptor(IConfigurationElement element) {
		super(element, ELEMENT_NAME);
	}

	@Override
	protected void initialize() {
		// Stores the three attributes once, so later getters return the saved values.
		super.initialize();

		setTemplateIdAttribute(getAttribute(TEMPLATE_ID_ATTRIBUTE));
		setClassAttribute(getAttribute(CLASS_ATTRIBUTE));
		setUpdaterIdAttribute(getAttribute(UPDATER_ID_ATTRIBUTE));
	}

	private void setClassAttribute(String attribute) {
		fClassAttribute = attribute;
	}

	public String getTemplateId() {
		// An empty result means the descriptor names no template, and the registry reader leaves
		// it out of the updatable set.
		return fTemplateIdAttribute != null ? fTemplateIdAttribute : "";
	}

	private void setTemplateIdAttribute(String attribute) {
		fTemplateIdAttribute = attribute;
	}

	public String getUpdaterId() {
		return fUpdaterIdAttribute != null ? fUpdaterIdAttribute : "";
	}

	private void setUpdaterIdAttribute(String attribute) {
		fUpdaterIdAttribute = attribute;
	}

	public String getClassAttribute() {
		return fClassAttribute;
	}

	public AbstractProjectAreaUpdater getUpdater() throws CoreException {
		// The cast throws ClassCastException if the created object is not an
		// AbstractProjectAreaUpdater.
		AbstractProjectAreaUpdater updater = (AbstractProjectAreaUpdater) createInstance(CLASS_ATTRIBUTE);
		// Passes the field directly, so a missing attribute reaches the updater as null, not as
		// the empty string that getUpdaterId returns.
		updater.setUpdaterId(fUpdaterIdAttribute);
		return updater;
	}

}
