package com.ibm.team.process.internal.service.trs;

import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;

/**
 * A holder for a query model, an optional filter and a TRS model data provider
 * to use with the query results.
 * 
 */
public class DelegatedQueryModel
{
	private BaseAuditableQueryModel fQueryModel;

	private IProcessItemFilter fFilter;

	private IProcessItemTRSModelDataProvider fTRSModelDataProvider;

	public DelegatedQueryModel(BaseAuditableQueryModel model)
	{
		// With a null filter and the default provider, every matched item is named by its own type
		// and id.
		this(model, null, new ProcessItemTRSModelDataProvider());
	}
	
	public DelegatedQueryModel(BaseAuditableQueryModel model, IProcessItemFilter filter, IProcessItemTRSModelDataProvider provider)
	{
		fQueryModel = model;
		fFilter = filter;
		fTRSModelDataProvider = provider;
	}

	public BaseAuditableQueryModel getQueryModel()
	{
		return fQueryModel;
	}

	public IProcessItemFilter getFilter()
	{
		return fFilter;
	}

	public IProcessItemTRSModelDataProvider getTRSModelDataProvider()
	{
		return fTRSModelDataProvider;
	}

}
