// Stands in for the maker's client framework (com.adventnet.client): the context of one list view while
// it is shown: its name and definition (list-views.json), the request, and the view's state parameters, which the
// list-view servlet keeps in the session from one request to the next.
package com.adventnet.client.view.web;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ViewContext
{
	private final String viewName;

	private final JSONObject definition;

	private final HttpServletRequest request;

	private final HashMap stateParameters;

	public ViewContext(String viewName, JSONObject definition, HttpServletRequest request, HashMap stateParameters)
	{
		this.viewName = viewName;
		this.definition = definition;
		this.request = request;
		this.stateParameters = stateParameters;
	}

	public String getViewName()
	{
		return viewName;
	}

	public JSONObject getDefinition()
	{
		return definition;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public Object getStateParameter(String name)
	{
		return stateParameters.get(name);
	}

	/**
	 * A null value removes the parameter.
	 */
	public void setStateParameter(String name, String value)
	{
		if (value == null) {
			stateParameters.remove(name);
		} else {
			stateParameters.put(name, value);
		}
	}
}
