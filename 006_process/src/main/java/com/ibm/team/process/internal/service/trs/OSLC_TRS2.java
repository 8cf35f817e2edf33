package com.ibm.team.process.internal.service.trs;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

/**
 * Vocabulary definitions of the OSLC TRS and LDP terms used by the process TRS service.
 */
public class OSLC_TRS2 {

	/**
	 * Namespace strings are concatenated with local names below, so the trailing '#' is part of
	 * every term URI.
	 */
	public static final String TRS_NS = "http://open-services.net/ns/core/trs#";
	public static final String TRS_PREFIX = "trs";
	
	public static final String LDP_NS = "http://www.w3.org/ns/ldp#";
	public static final String LDP_PREFIX = "ldp";
    
    public interface Properties { 
        /** The base resource of the TRS resource set. */
        public static final Property base =
                     new PropertyImpl( PropertyUris.base );
        	
        /** The resource that was changed by a change event. */
        public static final Property changed =
                     new PropertyImpl( PropertyUris.changed );
        	
        /** The resource that a client can query to find the changes for this resource set. */
        public static final Property changeLog =
                     new PropertyImpl( PropertyUris.changeLog );
        	
        /** An event in the change log. */
        public static final Property change =
                     new PropertyImpl( PropertyUris.change );
        	
        /** The URI of the resource for the last change in the current trs:base. */
        public static final Property cutoffEvent =
                     new PropertyImpl( PropertyUris.cutoffEvent );
        	
        /** The total ordering position of this event in all changes. */
        public static final Property order =
                     new PropertyImpl( PropertyUris.order );
        	
        /** A link to the previous page from the current one. */
        public static final Property previous =
                     new PropertyImpl( PropertyUris.previous );

        /** The membership predicate used by an LDP container. */
        public static final Property LDP_hasMemberRelation =
                     new PropertyImpl( PropertyUris.LDP_hasMemberRelation );
        
        /** Property used to link from the TRS:base resource to each of the members. */
        public static final Property LDP_member =
                     new PropertyImpl( PropertyUris.LDP_member );
        
        /** LDPC base Resource */
        public static final Property LDP_membershipResource =
                     new PropertyImpl( PropertyUris.LDP_membershipResource );

    }
    
    /**
     * The Properties and Resources constants are built from these strings, so a term changed here
     * changes the RDF written for it.
     */
    public interface PropertyUris {
        public static final String base = TRS_NS + "base";
        public static final String changed = TRS_NS + "changed";
        public static final String changeLog = TRS_NS + "changeLog";
        public static final String change = TRS_NS + "change";
        public static final String cutoffEvent = TRS_NS + "cutoffEvent";
        public static final String order = TRS_NS + "order";
        public static final String previous = TRS_NS + "previous";
        /**
         * LDP terms use the LDP namespace, not the TRS one, even though they share this vocabulary
         * class.
         */
        public static final String LDP_hasMemberRelation = LDP_NS + "hasMemberRelation";
        public static final String LDP_member = LDP_NS + "member";
        public static final String LDP_membershipResource = LDP_NS + "membershipResource";
    }
    
    /**
     * Creation, Modification and Deletion are the change event types that a data provider may
     * return for an item.
     */
    public interface Resources {
        /** Indicates the creation of a resource. */
        public static final Resource Creation =
                     new ResourceImpl( ResourceUris.Creation );

        /** Indicates the modification of a resource. */
        public static final Resource Modification =
                     new ResourceImpl( ResourceUris.Modification );

        /** Indicates the deletion of a resource. */
        public static final Resource Deletion =
                     new ResourceImpl( ResourceUris.Deletion );

        /** Each paged ChangeLog resource contains an ordered list of the recent changes made to the tracked ChangeSet. */
        public static final Resource ChangeLog =
                     new ResourceImpl( ResourceUris.ChangeLog );

        /** The root resource for the TRS resource set. This contains the entry points for the base resource and first change log resource. */
        public static final Resource TrackedResourceSet =
                     new ResourceImpl( ResourceUris.TrackedResourceSet );
                     
        /** A LDP Direct Container */
        public static final Resource LDP_DirectContainer = new ResourceImpl( ResourceUris.LDP_DirectContainer );
    }
    
    public interface ResourceUris {
        /** Indicates the creation of a resource. */
        public static final String Creation = TRS_NS + "Creation";

        /** Indicates the modification of a resource. */
        public static final String Modification = TRS_NS + "Modification";

        /** Indicates the deletion of a resource. */
        public static final String Deletion = TRS_NS + "Deletion";

        /** Each paged ChangeLog resource contains an ordered list of the recent changes made to the tracked ChangeSet. */
        public static final String ChangeLog = TRS_NS + "ChangeLog";

        /** The root resource for the TRS resource set. This contains the entry points for the base resource and first change log resource. */
        public static final String TrackedResourceSet = TRS_NS + "TrackedResourceSet";
        
        /** LDP Direct Container Resource URI */
        public static final String LDP_DirectContainer = LDP_NS + "DirectContainer";
    }
    
}
