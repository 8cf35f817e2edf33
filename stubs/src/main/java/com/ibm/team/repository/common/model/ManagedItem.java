/*
 * Stand-in for the repository server's access-controlled item (host code that can't be had):
 * an auditable item whose context id names who may read it.
 */
package com.ibm.team.repository.common.model;

public abstract class ManagedItem extends Auditable {
}
