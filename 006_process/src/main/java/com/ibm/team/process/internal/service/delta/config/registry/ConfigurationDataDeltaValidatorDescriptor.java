package com.ibm.team.process.internal.service.delta.config.registry;

import com.ibm.team.process.service.IConfigurationDataDeltaValidator;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ConfigurationDataDeltaValidatorDescriptor extends AbstractElementDescriptor
		implements IConfigurationDataDeltaValidatorDescriptor {
	public static final String EXTENSION_POINT = "com.ibm.team.process.service.configurationDataDeltaValidators"; //$NON-NLS-1$
	public static final String ELEMENT_NAME = "deltaValidator"; //$NON-NLS-1$
	public static final String VALIDATOR_CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$

	/**
	 * Attribute for identifying the Id of the configuration data whose changes
	 * this indicates are supported.
	 */
	public static final String CONFIGURATION_DATA_ID_ATTRIBUTE = "configurationDataId"; //$NON-NLS-1$

	public static final String BUNDLE_ID = "com.ibm.team.process.service"; //$NON-NLS-1$

	/*
	 * The "class" attribute value, the name of the validator class.
	 */
	private String fValidatorClass;

	/*
	 * The "configurationDataId" attribute value, the ID of the configuration data
	 * whose changes can be enforced by this validator.
	 */
	private String fDataId;

	/*
	 * The created instance of the validator.
	 */
	private IConfigurationDataDeltaValidator fValidator;

	/**
	 * Attribute reading happens in initialize(), called from the superclass; the fields below are
	 * filled from the "class" and "configurationDataId" attributes of the deltaValidator element.
	 */
	public ConfigurationDataDeltaValidatorDescriptor(IConfigurationElement element) {
		super(element, ELEMENT_NAME);
	}

	@Override
	protected void initialize() {
		super.initialize();

		setClassAttribute(getAttribute(VALIDATOR_CLASS_ATTRIBUTE));

		setSupportedDataId(getAttribute(CONFIGURATION_DATA_ID_ATTRIBUTE));
	}

	private void setSupportedDataId(String dataId) {
		fDataId = dataId;
	}

	private void setClassAttribute(String attribute) {
		fValidatorClass = attribute;
	}

	/**
	 * Returns the raw "class" attribute string, not an instance.
	 */
	public String getClassAttribute() {
		return fValidatorClass;
	}

	@Override
	public String getSupportedDataId() {
		return fDataId;
	}

	@Override
	public IConfigurationDataDeltaValidator getImplementation() throws CoreException {
		// Creation of the validator is lazy and guarded by this descriptor's lock, so concurrent
		// callers share one instance; a failed createInstance leaves the field null so the next
		// call retries.
		synchronized (this) {
			if (fValidator == null) {
				IConfigurationDataDeltaValidator validator = (IConfigurationDataDeltaValidator) createInstance(
						VALIDATOR_CLASS_ATTRIBUTE);
				setImplementation(validator);
			}
		}
		// The read sits outside the lock; once set, the field is never reset by this class.
		return fValidator;
	}

	private void setImplementation(IConfigurationDataDeltaValidator validator) {
		fValidator = validator;
	}

}
