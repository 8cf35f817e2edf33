/*
 * Wraps an array of admin entries; the array stays null until assigned.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class AdminsRepresentation extends AbstractRepresentation {
	public AdminRepresentation[] admins;
}
