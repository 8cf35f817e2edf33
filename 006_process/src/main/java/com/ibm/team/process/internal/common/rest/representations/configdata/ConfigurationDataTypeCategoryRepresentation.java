/*
 * Declares no fields of its own; only what it inherits describes a category.
 */
package com.ibm.team.process.internal.common.rest.representations.configdata;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ConfigurationDataTypeCategoryRepresentation extends AbstractRepresentation {
}
