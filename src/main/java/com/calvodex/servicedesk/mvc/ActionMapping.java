/*
 * Keeps one parsed line of the mapping file; ActionServlet builds it once at init and passes it to
 * the action on each request.
 */
package com.calvodex.servicedesk.mvc;

import java.util.HashMap;

/**
 * One line of WEB-INF/mvc-mappings.txt: the action class, the form class (or null)
 * and the named forwards of the action.
 */
public class ActionMapping
{
	private String type;

	/**
	 * Null when the line's form column is "-"; the action then gets no form.
	 */
	private String formType;

	private HashMap<String, ActionForward> forwards;

	public ActionMapping(String type, String formType, HashMap<String, ActionForward> forwards)
	{
		this.type = type;
		this.formType = formType;
		this.forwards = forwards;
	}

	public String getType()
	{
		return type;
	}

	public String getFormType()
	{
		return formType;
	}

	/**
	 * The forward of this name, or null when the mapping has none.
	 */
	public ActionForward findForward(String name)
	{
		return forwards.get(name);
	}
}
