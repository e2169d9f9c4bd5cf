package com.calvodex.servicedesk.mvc;

/**
 * A named view an action hands back: the servlet forwards the request to its path (a JSP).
 */
public class ActionForward
{
	private String name;

	private String path;

	public ActionForward(String name, String path)
	{
		this.name = name;
		this.path = path;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}
}
