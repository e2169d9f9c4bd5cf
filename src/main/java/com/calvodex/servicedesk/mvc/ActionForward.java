/*
 * Holds one view path, which ActionServlet reads when it forwards the request.
 */
package com.calvodex.servicedesk.mvc;

/**
 * A view an action hands back: the servlet forwards the request to its path (a JSP).
 */
public class ActionForward
{
	private String path;

	public ActionForward(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
