/*
 * Describes a link from a project area to a service provider, whose nested holders are created
 * together with the link.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ServiceProviderLinkRepresentation extends AbstractRepresentation {
	public String projectArea;
	/**
	 * Eager creation lets callers write serviceProvider.details.resource at once; each new link
	 * gets its own fresh objects.
	 */
	public ServiceProviderLinkRepresentation.ServiceProvider serviceProvider = new ServiceProvider();
	public String type;
	public String url;

	/**
	 * A separate type from ProjectAreaRepresentation.ServiceProvider; its three Resource fields
	 * start as empty holders while title starts null.
	 */
	public static class ServiceProvider {
		public ServiceProviderLinkRepresentation.Resource consumerRegistry = new Resource();
		public ServiceProviderLinkRepresentation.Resource details = new Resource();
		public ServiceProviderLinkRepresentation.Resource services = new Resource();
		public String title;
	}

	public static class Resource {
		public String resource;
	}
}
