/*
 * Lists process templates together with a separate URL string for predefined templates.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class TemplatesRepresentation extends AbstractRepresentation {
	public String predefinedTemplatesURL;
	public TemplateRepresentation[] templates;
}
