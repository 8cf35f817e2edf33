/*
 * Carries one operation behavior configuration: its content, the int context and context id it
 * applies to, a role id, id, name, namespace, description and two flags. Description, namespace
 * and the not-optional flag have setters only; every other field can also be read back through a
 * getter.
 */
package com.ibm.team.process.internal.common.rest;

public class OperationBehaviorConfigurationDTO {
	private String content;
	/**
	 * Plain int with no range check; it stays 0 until setContext is called.
	 */
	private int context;
	private String contextId;
	private String description;
	private boolean finalOp;
	private String id;
	private String name;
	private String namespace;
	/**
	 * False by default, and written only through setNotOptional, since no getter reads it.
	 */
	private boolean notOptional;
	private String roleId;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContext() {
		return context;
	}

	public void setContext(int context) {
		this.context = context;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isFinalOp() {
		return finalOp;
	}

	public void setFinalOp(boolean finalOp) {
		this.finalOp = finalOp;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setNotOptional(boolean notOptional) {
		this.notOptional = notOptional;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
}
