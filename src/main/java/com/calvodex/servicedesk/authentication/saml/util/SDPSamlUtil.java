/*
 * Manages SAML configuration rows (SAMLSP) and the SAML switches stored in GlobalConfig. SP_FIELDS
 * pairs posted names with columns and drives both saving in constructSPDetails and reading back in
 * getSPProperties, so an entry added there works both ways. getSPDO is the one lookup that throws
 * for an unknown id, and setSamlConfig rewrites a setting by deleting its row and adding it again.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * SAML service providers (SAMLSP rows) and the SAML settings in GlobalConfig category "SAML".
 */
public class SDPSamlUtil
{
	// posted parameter -> SAMLSP column
	private static final String[][] SP_FIELDS = {{"name", "NAME"}, {"entity_id", "ENTITY_ID"}, {"login_url", "LOGIN_URL"}, {"logout_url", "LOGOUT_URL"}, {"certificate", "CERTIFICATE"}, {"acs_url", "ACS_URL"}};

	private static SDPSamlUtil instance = null;

	public static synchronized SDPSamlUtil getInstance()
	{
		if (instance == null) {
			instance = new SDPSamlUtil();
		}
		return instance;
	}

	/**
	 * The service provider id posted as "id", or null.
	 */
	public Long getIdFromRequest(HttpServletRequest request)
	{
		String id = request.getParameter("id");
		// A missing, blank or whitespace-only id gives null; other non-numeric text throws
		// NumberFormatException.
		return id == null || id.trim().isEmpty() ? null : Long.valueOf(id.trim());
	}

	/**
	 * Adds (null id) or updates the SAMLSP row from the fields posted in this thread's request and
	 * returns its id; saving an enabled configuration turns SAML on.
	 */
	public Long constructSPDetails(Long id) throws Exception
	{
		// The request comes from the thread-local map under key "15", so this needs a thread whose
		// map holds a request there.
		HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
		DataObject spDO = id == null ? ResourcesUtil.getInstance().constructDataObject() : getSPDO(id);
		Row spRow = id == null ? new Row("SAMLSP") : spDO.getFirstRow("SAMLSP");
		for (String[] field : SP_FIELDS) {
			// Only posted fields are set; on an update, fields left out keep their stored values.
			if (request.getParameter(field[0]) != null) {
				spRow.set(field[1], request.getParameter(field[0]));
			}
		}
		// Anything but the exact string "false", a missing parameter included, counts as enabled.
		boolean enabled = !"false".equals(request.getParameter("enabled"));
		spRow.set("ENABLED", enabled);
		if (id == null) {
			spDO.addRow(spRow);
			ResourcesUtil.getInstance().add(spDO);
		} else {
			ResourcesUtil.getInstance().update(spDO);
		}
		// Saving a disabled configuration does not turn SAML off here;
		// MSPSamlUtil.disableSamlForZeroEnabled does that separately.
		if (enabled) {
			setSamlConfig("SAML_ENABLED", true);
		}
		return spRow.getLong("ID");
	}

	/**
	 * Warnings about the settings: the login form is hidden while SAML is off.
	 */
	public JSONObject getInfoWarningMessages() throws Exception
	{
		JSONObject messages = new JSONObject();
		// Warns only when the login form is hidden and SAML is off, with the message taken from
		// the current user's bundle.
		if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SAML", "HIDE_LOGIN_FORM") && !SamlUtil.isSamlEnabled()) {
			messages.put("saml_disabled", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("msp.saml.loginform.samldisabled"));
		}
		return messages;
	}

	/**
	 * The service provider's settings as JSON.
	 */
	public JSONObject getSPProperties(SDResourceBundle bnd, Long spId) throws Exception
	{
		Row spRow = getSPDO(spId).getFirstRow("SAMLSP");
		JSONObject sp = new JSONObject();
		sp.put("id", spId);
		for (String[] field : SP_FIELDS) {
			// Missing column values become JSON null, so every SP_FIELDS key is present in the
			// result.
			sp.put(field[0], spRow.get(field[1]) == null ? JSONObject.NULL : spRow.get(field[1]));
		}
		sp.put("enabled", spRow.get("ENABLED"));
		// Only Boolean TRUE gives the enabled label; false or null gives disabled.
		sp.put("status", bnd.getString(Boolean.TRUE.equals(spRow.get("ENABLED")) ? "msp.saml.enabled" : "msp.saml.disabled"));
		return sp;
	}

	protected DataObject getSPDO(Long spId) throws Exception
	{
		DataObject spDO = DataAccessUtil.getInstance().get("SAMLSP", new Criteria(Column.getColumn("SAMLSP", "ID"), spId, QueryConstants.EQUAL));
		// An empty result throws, so callers never get a DataObject without the row.
		if (spDO.isEmpty()) {
			throw new ServiceDeskException("No SAML configuration with id " + spId);
		}
		return spDO;
	}

	/**
	 * Stores a SAML setting (GlobalConfig category "SAML").
	 */
	protected void setSamlConfig(String parameter, boolean value) throws Exception
	{
		// Deleting before adding keeps at most one GlobalConfig row for the parameter; the value
		// is stored as the string "true" or "false".
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SAML", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
		DataObject configDO = ResourcesUtil.getInstance().constructDataObject();
		Row configRow = new Row("GlobalConfig");
		configRow.set("CATEGORY", "SAML");
		configRow.set("PARAMETER", parameter);
		configRow.set("PARAMVALUE", String.valueOf(value));
		configDO.addRow(configRow);
		ResourcesUtil.getInstance().add(configDO);
	}
}
