/*
 * Handles admin SAML configuration requests in a multi-account setup and returns null whenever it
 * completes, so no forward is followed. Callers without the SDAdmin role get a 403 first.
 * Otherwise the HTTP method and the "method" parameter choose a handler: exclude accounts, add or
 * delete a service-provider config, validate accounts, toggle the login form, set the ACS URL, or
 * read excluded accounts, default accounts and the global SAML flag. Each handler builds a
 * JSONObject and sends it with writeResponse, and any unmatched request goes to the parent
 * SamlAction. The two transactional handlers record failure in the shared response object and then
 * rethrow, so the transaction rolls back and the failure is still reported.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw types are suppressed for the untyped Iterator over excluded account ids in the GET branch,
 * whose elements are cast to Long.
 */
@SuppressWarnings("rawtypes")
public class MSPSamlAction extends SamlAction {
    private static Logger logger = Logger.getLogger(MSPSamlAction.class.getName());
    // Matches account mappings that exclude the account from every SAML configuration (no SPID)
    static Criteria allSamlExcl = new Criteria(Column.getColumn("AccountSPMapping", "SPID"), null, QueryConstants.EQUAL);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "SamlAction invoked");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String requestMethod = request.getMethod();
        // The role check runs before any dispatch, so no handler or parent fallback is reached
        // without SDAdmin. The error is sent and the method returns null right away.
        if (request.isUserInRole("SDAdmin") == false) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
            return null;
        }

        if ("POST".equalsIgnoreCase(requestMethod)) {
            String method = request.getParameter("method");
            // Replaces the whole exclusion set with the posted list inside one transaction, so a
            // failure leaves the previous exclusions in place.
            if ("excludeAccounts".equals(method)) {
                final JSONObject status = new JSONObject();
                try {
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        try {
                            // The "accounts" parameter must be a JSON array of ids, for example
                            // "[5,7]" giving {5,7}. optLong yields 0 for an entry that cannot be
                            // read as a number.
                            JSONArray accountExcl = new JSONArray(request.getParameter("accounts"));
                            Long[] accountList = new Long[accountExcl.length()];
                            for (int i = 0; i < accountExcl.length(); i++) {
                                accountList[i] = accountExcl.optLong(i);
                            }
                            // Deletes every existing exclusion row (null SPID) and also every
                            // mapping row of the posted accounts, whatever its SPID. Without this,
                            // old exclusions and per-SP mappings of these accounts would remain
                            // beside the new rows.
                            ResourcesUtil.getInstance().delete(allSamlExcl.or(new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), accountList, QueryConstants.IN)));
                            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                            for (int i = 0; i < accountExcl.length(); i++) {
                                Long accountId = accountExcl.optLong(i);
                                Row exclrow = new Row("AccountSPMapping");
                                exclrow.set("ACCOUNTID", accountId);
                                // A null SPID is what marks the account as excluded from all SAML
                                // configurations, matching allSamlExcl.
                                exclrow.set("SPID", null);
                                dobj.addRow(exclrow);
                            }
                            // An empty posted array leaves the data object empty, so the insert is
                            // skipped and the request only clears the old exclusions.
                            if (dobj.isEmpty() == false) {
                                ResourcesUtil.getInstance().add(dobj);
                            }
                            status.put("status", "success");
                        } catch (Exception ex) {
                            status.put("status", "failure");
                            // The failure status is recorded and the exception still propagates
                            // out of the transaction body, which rolls it back.
                            throw ex;
                        }
                    }
                });
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while excluding accounts from SAML", ex);
                }
                writeResponse(response, status);
            } else if ("addSP".equals(method)) {
                logger.log(Level.INFO, "Inside SamlAction - addSPDetails");
                JSONObject idp = new JSONObject();
                String name = request.getParameter("name");
                // A missing name fails the request before any transaction starts. The exception
                // leaves execute without a JSON response being written.
                if (name == null) {
                    throw new ServiceDeskException("Name should not be null");
                }
                try {
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        try {
                            // Whatever id the request carries is passed to constructSPDetails. The
                            // id it returns is the one used for the mapping and echoed back to the
                            // client.
                            Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
                            id = SDPSamlUtil.getInstance().constructSPDetails(id);
                            MSPSamlUtil.getInstance().addMappingDetails(id, name, null, null, false);
                            idp.put("id", id);
                            idp.put("status", "success");
                        } catch (Exception ex) {
                            // Exceptions are turned into a failure response and rethrown, so the
                            // transaction is rolled back.
                            ex.printStackTrace();
                            idp.put("status", "failure");
                            if (ex instanceof ServiceDeskException) {
                                idp.put("message", ex.getMessage());
                            } else {
                                // Only ServiceDeskException messages reach the client as they are.
                                // Any other error becomes a localized generic add-failure message
                                // that points to the logs.
                                idp.put("message", bnd.getString("sdp.admin.common.add.failure.defaulterror", new Object[]{bnd.getString("msp.saml.config")}) + " " + bnd.getString("common.referlogs"));
                            }
                            throw ex;
                        }
                    }
                });
                } catch (Exception ex) {
                    // the failure response is in idp
                }
                logger.log(Level.SEVERE, "Exception in addSPDetails() method while trying to add/update sp");
                writeResponse(response, idp);
            } else if ("delete".equals(method)) {
                logger.log(Level.INFO, "Inside SamlAction - deleteDetails");
                JSONObject idp = new JSONObject();
                try {
                    Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
                    // An id is required. It selects the single SAMLSP row to delete, and
                    // disableSamlForZeroEnabled then runs after that deletion.
                    if (id == null) {
                        throw new ServiceDeskException("Id can not be null");
                    }
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SAMLSP", "ID"), id, QueryConstants.EQUAL));
                    MSPSamlUtil.getInstance().disableSamlForZeroEnabled();
                    idp.put("status", "success");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    idp.put("status", "failure");
                    if (ex instanceof ServiceDeskException) {
                        idp.put("message", ex.getMessage());
                    } else {
                        idp.put("message", bnd.getString("msp.common.exception.delete", new Object[]{bnd.getString("msp.saml.config")}) + " " + bnd.getString("common.referlogs"));
                    }
                    logger.log(Level.SEVERE, "Exception in deletion  method while trying to delete saml config");
                }
                writeResponse(response, idp);
            } else if ("validateAccounts".equals(method)) { //No I18N
                JSONObject retJson = new JSONObject();
                try {
                    // The id and the raw "accounts" parameter go to validateAccounts unchanged,
                    // and its result is returned under "result".
                    Long id = MSPSamlUtil.getInstance().getIdFromRequest(request);
                    retJson.put("result", MSPSamlUtil.getInstance().validateAccounts(id, request.getParameter("accounts"), bnd));
                    retJson.put("status", "success"); //No I18N
                } catch (Exception ex) {
                    ex.printStackTrace();
                    retJson.put("status", "failure"); //No I18N
                    if (ex instanceof ServiceDeskException) {
                        retJson.put("message", ex.getMessage());
                    } else {
                        retJson.put("message", bnd.getString("sdp.common.unexpectederror") + ". " + bnd.getString("common.referlogs"));
                    }
                }
                writeResponse(response, retJson);
            } else if ("setHideLoginForm".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - setHideLoginForm");
                String value = request.getParameter("value");
                // Only the exact value "enable" hides the form; any other or missing value shows
                // it. For example, "enable" selects the message key "loginform.collapse.on".
                boolean hideLoginForm = "enable".equals(value);
                JSONObject resultJson = new JSONObject();
                try {
                    MSPSamlUtil.getInstance().setHideLoginForm(hideLoginForm, request);
                    JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
                    // Info and warning messages are attached only when there are any, so clients
                    // can treat a missing key as meaning none.
                    if (infoMessages.length() > 0) {
                        resultJson.put("infoMessages", infoMessages);
                    }
                    resultJson.put("status", "success");
                    resultJson.put("message", bnd.getString("loginform.collapse." + (hideLoginForm ? "on" : "off")));
                } catch (final Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while hiding login form", e);
                    resultJson.put("status", "failure");
                    resultJson.put("message", bnd.getString("sdp.api.errormessage.unknownerror") + ". " + bnd.getString("common.referlogs"));
                }
                writeResponse(response, resultJson);
                logger.log(Level.INFO, "status of setHideLoginForm :: {0}", resultJson);
            } else if ("setAcsUrl".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside MSPSamlAction - setAcsUrl");
                JSONObject resultJson = new JSONObject();
                try {
                    Long spId = MSPSamlUtil.getInstance().getIdFromRequest(request);
                    // With an id, the ACS URL is updated and the refreshed SP properties are
                    // returned so the client can redraw without another request. Without an id the
                    // branch throws, and the client gets the generic internal-error message unless
                    // the exception is an SDPAPIException.
                    if (spId != null) {
                        String acs = request.getParameter("acs_url");
                        MSPSamlUtil.getInstance().updateAcsUrl(acs, spId);
                        resultJson.put("status", "success");
                        resultJson.put("message", bnd.getString("sdp.admin.common.updatedsuccessfully"));
                        resultJson.put("samlsp", MSPSamlUtil.getInstance().getSPProperties(bnd, spId));
                    } else {
                        throw new ServiceDeskException("Id can not be null");
                    }
                } catch (final Exception e) {
                    logger.log(Level.SEVERE, "Exception in setAcsUrl() method while trying to update acs url", e);
                    resultJson.put("status", "failure");
                    resultJson.put("message", e instanceof SDPAPIException ? e.getMessage() : bnd.getString("sdp.api.internalerror"));
                }
                writeResponse(response, resultJson);
                logger.log(Level.INFO, "status of setAcsUrl :: {0}", resultJson);
            } else {
                super.execute(mapping, form, request, response);
            }
        } else if ("GET".equalsIgnoreCase(requestMethod)) {
            String method = request.getParameter("method");
            // Builds one account JSON object for each excluded account id, in the order the
            // excluded-account collection iterates.
            if ("excludeAccounts".equals(method)) {
                JSONObject exclJson = new JSONObject();
                JSONArray exclAccJson = new JSONArray();
                Iterator exclItr = MSPSamlUtil.getInstance().getExcludedAccounts().iterator();
                while (exclItr.hasNext()) {
                    Long accountId = (Long) exclItr.next();
                    JSONObject accountJson = MSPSamlUtil.getInstance().getAccountJSON(accountId);
                    exclAccJson.put(accountJson);
                }
                exclJson.put("accounts", exclAccJson);
                writeResponse(response, exclJson);
            } else if ("getDefaultAccounts".equals(method)) {
                JSONObject defAccJson = MSPSamlUtil.getInstance().getDefaultAccoutsAsJSON(request);
                writeResponse(response, defAccJson);
            } else if ("isGlobalSAMLEnabled".equals(method)) {
                JSONObject status = new JSONObject();
                status.put("status", "success");
                // Reports the global SAML flag from SamlUtil, whatever the account-level
                // configurations are.
                status.put("SamlStatus", SamlUtil.isSamlEnabled());
                writeResponse(response, status);
            } else {
                super.execute(mapping, form, request, response);
            }
        } else {
            super.execute(mapping, form, request, response);
        }
        return null;
    }
}
