/*
 * Immutable pair of a module's id and name, as built by SDModuleUtil.
 */
package com.calvodex.servicedesk.v3api.entity;

/**
 * A module of the help desk (request, account, asset, ...).
 */
public class SDModule
{
	private final Long id;
	private final String name;

	public SDModule(Long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
