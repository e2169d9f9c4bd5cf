/*
 * Serves the SAML settings page. A GET with no method parameter loads every SAMLSP row, turns each
 * into its settings JSON through SDPSamlUtil, stores the list on the request as serviceProviders
 * and forwards to the samlSettings path. Every other request gets a JSON failure written straight
 * to the response.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * SAML settings page: a GET without a method shows the service providers ("samlSettings" view); any
 * other request answers a JSON failure.
 */
public class SamlAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The bundle gives both the enabled or disabled labels in each provider's JSON and the
        // failure message.
        SDResourceBundle bnd = new SDResourceBundle(request);
        if ("GET".equalsIgnoreCase(request.getMethod()) && request.getParameter("method") == null) {
            ArrayList serviceProviders = new ArrayList();
            // No filter, so configurations are listed whether enabled or not.
            Iterator rows = DataAccessUtil.getInstance().get("SAMLSP", null).getRows("SAMLSP");
            while (rows.hasNext()) {
                serviceProviders.add(SDPSamlUtil.getInstance().getSPProperties(bnd, ((Row) rows.next()).getLong("ID")));
            }
            request.setAttribute("serviceProviders", serviceProviders);
            ActionForward forward = mapping.findForward("samlSettings");
            // The dispatch happens inside execute, and the same forward is still returned to the
            // caller afterwards.
            request.getRequestDispatcher(forward.getPath()).forward(request, response);
            return forward;
        }
        JSONObject failure = new JSONObject();
        failure.put("status", "failure");
        failure.put("message", bnd.getString("sdp.common.unexpectederror"));
        writeResponse(response, failure);
        // No forward: the JSON written above is the whole answer.
        return null;
    }

    protected void writeResponse(HttpServletResponse response, JSONObject json) throws IOException {
        // The content type with its charset is set before getWriter, so the writer encodes in
        // UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }
}
