/*
 * Loads all mappings and one action per path at init, then dispatches each request. It looks up
 * the mapping, builds and fills a fresh form, sets up the thread scope, runs the shared action and
 * forwards to the action's view.
 */
package com.calvodex.servicedesk.mvc;

import com.adventnet.mspdesk.util.AccountUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The *.do start. WEB-INF/mvc-mappings.txt holds one mapping a line:
 * path action-class form-class|- name=view-path ...  ("#" starts a comment line).
 * The request path without ".do" selects the mapping; the form is filled from the request parameters,
 * the thread scope from the signed-in user and the selected account, then the action runs and the
 * request is forwarded to the path of the returned forward.
 */
public class ActionServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());

	/**
	 * Keyed by the first column of the line, which must equal the servlet path without ".do"; for
	 * example, a line starting with /project serves /project.do.
	 */
	private HashMap<String, ActionMapping> mappings = new HashMap<String, ActionMapping>();

	/**
	 * Uses the same key as mappings; each action object is created at init and reused for every
	 * request of its path.
	 */
	private HashMap<String, Action> actions = new HashMap<String, Action>();

	public void init() throws ServletException
	{
		// A missing file makes getResourceAsStream return null; the failure that follows is
		// rethrown as ServletException, and the servlet does not start.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(getServletContext().getResourceAsStream("/WEB-INF/mvc-mappings.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				// A blank line trims to one empty token, so it is skipped like any line with fewer
				// than three tokens.
				if (parts.length < 3 || parts[0].startsWith("#")) {
					continue;
				}
				HashMap<String, ActionForward> forwards = new HashMap<String, ActionForward>();
				for (int i = 3; i < parts.length; i++) {
					// The split is at the first "=" only, so a view path may itself contain "="; a
					// token with no "=" throws ArrayIndexOutOfBoundsException and stops init.
					String[] forward = parts[i].split("=", 2);
					forwards.put(forward[0], new ActionForward(forward[1]));
				}
				// A later line with the same path replaces the earlier mapping and action.
				mappings.put(parts[0], new ActionMapping(parts[1], "-".equals(parts[2]) ? null : parts[2], forwards));
				// The action class needs a public no-argument constructor and must extend Action.
				actions.put(parts[0], (Action) Class.forName(parts[1]).getConstructor().newInstance());
			}
			LOGGER.info("MVC mappings loaded: " + mappings.keySet());
		}
		catch (Exception e) {
			throw new ServletException("Cannot load WEB-INF/mvc-mappings.txt", e);
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String path = request.getServletPath().replaceFirst("\\.do$", "");
		ActionMapping mapping = mappings.get(path);
		if (mapping == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		ActionForward forward;
		try {
			// A fresh form per request; its class needs a public no-argument constructor and must
			// extend ActionForm.
			ActionForm form = mapping.getFormType() == null ? null : fillForm((ActionForm) Class.forName(mapping.getFormType()).getConstructor().newInstance(), request);
			// The thread scope is set before execute, so the action already sees the signed-in
			// user and the selected account.
			AccountUtil.getInstance().setThreadLocalMapForRequest(request, mapping.getType());
			forward = actions.get(path).execute(mapping, form, request, response);
		}
		catch (IOException | ServletException | RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
		// A null forward means the action wrote the response itself, so nothing is forwarded.
		if (forward != null) {
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}

	/**
	 * Calls the form's public one-argument setter of each parameter (setFoo for "foo"), converting the
	 * value to String, String[], Long, Integer or Boolean.
	 */
	private ActionForm fillForm(ActionForm form, HttpServletRequest request) throws Exception
	{
		for (Method method : form.getClass().getMethods()) {
			// Only public one-argument methods named "set" followed by at least one more character
			// are considered.
			if (!method.getName().startsWith("set") || method.getParameterCount() != 1 || method.getName().length() < 4) {
				continue;
			}
			// For example, setScheduledStartTime reads the parameter "scheduledStartTime".
			String name = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
			String[] values = request.getParameterValues(name);
			if (values == null) {
				continue;
			}
			Class type = method.getParameterTypes()[0];
			// Only the first value is used, except for String[] setters. The value is trimmed for
			// number and flag types, while a String setter gets it untrimmed.
			String value = values[0].trim();
			if (type == String[].class) {
				method.invoke(form, (Object) values);
			}
			else if (type == String.class) {
				method.invoke(form, values[0]);
			}
			else if (!value.isEmpty() && (type == Long.class || type == long.class)) {
				method.invoke(form, Long.valueOf(value));
			}
			else if (!value.isEmpty() && (type == Integer.class || type == int.class)) {
				method.invoke(form, Integer.valueOf(value));
			}
			else if (type == Boolean.class || type == boolean.class) {
				// Only "true" and "on" give true; any other present value, including an empty one,
				// gives false. Properties of other types are never set.
				method.invoke(form, Boolean.valueOf("true".equals(value) || "on".equals(value)));
			}
		}
		return form;
	}
}
