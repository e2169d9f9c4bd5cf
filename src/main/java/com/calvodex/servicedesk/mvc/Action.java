/*
 * Defines the one method that each MVC action implements.
 */
package com.calvodex.servicedesk.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the MVC actions. ActionServlet keeps one instance of each mapped action class and calls execute
 * for each request; the returned forward names the view, null means the action wrote the response itself.
 */
public abstract class Action
{
	/**
	 * One instance serves every request of its path, possibly at the same time, so per-request
	 * state belongs in locals or in the request, not in fields.
	 */
	public abstract ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
