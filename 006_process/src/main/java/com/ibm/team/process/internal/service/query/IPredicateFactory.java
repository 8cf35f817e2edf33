/*
 * Declares a factory for query predicates; INSTANCE resolves to the single PredicateFactory
 * object.
 */
package com.ibm.team.process.internal.service.query;

import com.ibm.team.repository.common.query.ast.IPredicate;

import java.sql.Timestamp;

public interface IPredicateFactory {
	
	public static final IPredicateFactory INSTANCE = PredicateFactory.INSTANCE;
	
	public IPredicate createQueryPredicateProjectAreaModifiedSince(Timestamp since);

}
