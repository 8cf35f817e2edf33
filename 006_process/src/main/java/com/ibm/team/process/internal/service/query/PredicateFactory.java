/*
 * Builds a query predicate that selects project areas changed after a given timestamp, either
 * directly or through their internal process provider. The private constructor leaves INSTANCE as
 * the only object.
 */
package com.ibm.team.process.internal.service.query;

import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.sql.Timestamp;

public class PredicateFactory  implements IPredicateFactory {

	public static final IPredicateFactory INSTANCE = new PredicateFactory();

	private PredicateFactory() {
		
	}
	
	public IPredicate createQueryPredicateProjectAreaModifiedSince(Timestamp since) {
		ProjectAreaQueryModel paqm = ProjectAreaQueryModel.ROOT;
		IPredicate paModified = paqm.modified()._gt(since);
		IPredicate providerModified = paqm.internalProcessProvider().modified()._gt(since);
		
		// OR, so a change to either the area or its provider qualifies.
		return paModified._or(providerModified);
	}
}
