package com.ibm.team.process.internal.common.links;

/**
 * The types of links between project areas on different servers, with their labels and whether a
 * link of the type points at an artifact this project uses; and the service provider catalogs of a
 * server's root services document before the core specification (tag, namespace, domain).
 */
public class LinkTypes {

	/**
	 * Static members only; never instantiated.
	 */
	private LinkTypes() {
	}

	/** Link type id, label, and whether it is a "uses" link (else a "provides" link). */
	private static final Object[][] TYPES = {
		{ "implements", "Implements", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "implemented-by", "Implemented By", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "validates", "Validates", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "validated-by", "Validated By", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tests", "Tests", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tested-by", "Tested By", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "related-to", "Related To", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tracks", "Tracks", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tracked-by", "Tracked By", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tracks-changes", "Tracks Changes", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "changes-tracked-by", "Changes Tracked By", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tracks-rm", "Tracks Requirements", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "tracked-by-cm", "Tracked By Change Management", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "elaborates", "Elaborates", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "elaborated-by", "Elaborated By", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "architects", "Architects", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "architected-by", "Architected By", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "validates-am", "Validates Architecture", Boolean.FALSE }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "validated-by-am", "Validated By Architecture", Boolean.TRUE }, //$NON-NLS-1$ //$NON-NLS-2$
	};

	/** The root services tags of the service provider catalogs of each domain. */
	public static final String[] PROVIDERS = {
		"cmServiceProviders", "rmServiceProviders", "qmServiceProviders", "amServiceProviders" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	};

	/** The namespace of each tag of PROVIDERS. */
	public static final String[] PROVIDER_NAMESPACES = {
		"http://open-services.net/xmlns/cm/1.0/", "http://open-services.net/xmlns/rm/1.0/", //$NON-NLS-1$ //$NON-NLS-2$
		"http://open-services.net/xmlns/qm/1.0/", "http://open-services.net/xmlns/am/1.0/" //$NON-NLS-1$ //$NON-NLS-2$
	};

	/** The domain of each tag of PROVIDERS. */
	public static final String[] PROVIDER_DOMAINS = {
		"http://open-services.net/ns/cm#", "http://open-services.net/ns/rm#", //$NON-NLS-1$ //$NON-NLS-2$
		"http://open-services.net/ns/qm#", "http://open-services.net/ns/am#" //$NON-NLS-1$ //$NON-NLS-2$
	};

	/** The label of a link type, or the id itself for a type not listed. */
	public static String getLinkTypeLabel(String linkType) {
		// Linear scan, first match wins. A null or unlisted id comes back unchanged, e.g.
		// "tracks-rm" gives "Tracks Requirements" but "foo" gives "foo".
		for (Object[] type : TYPES) {
			if (type[0].equals(linkType)) {
				return (String) type[1];
			}
		}
		return linkType;
	}

	/**
	 * True only for listed types flagged as "uses", e.g. "tested-by" is true and "tests" false. An
	 * unlisted or null id counts as not "uses".
	 */
	public static boolean isUsesLinkType(String linkType) {
		for (Object[] type : TYPES) {
			if (type[0].equals(linkType)) {
				// The third entry of every TYPES row must be a Boolean, or this cast fails.
				return ((Boolean) type[2]).booleanValue();
			}
		}
		return false;
	}

	/** The catalog tag of PROVIDERS for a domain, or null. */
	public static String getMappedPreCoreTagName(String domain) {
		// Relies on PROVIDER_DOMAINS and PROVIDERS being aligned by index, e.g. ".../ns/rm#" maps
		// to "rmServiceProviders". Adding a domain means adding its tag at the same position.
		for (int i = 0; i < PROVIDER_DOMAINS.length; i++) {
			if (PROVIDER_DOMAINS[i].equals(domain)) {
				return PROVIDERS[i];
			}
		}
		return null;
	}
}
