/*
 * Extends SDPSamlUtil with the link between accounts and SAML configurations. After
 * addMappingDetails an account has at most one AccountSPMapping row, because it deletes the
 * configuration's old rows and any row of the listed accounts before inserting the new ones. That
 * move takes accounts from other configurations or exclusions without warning; validateAccounts
 * reports which accounts it would affect. getDefaultAccoutsAsJSON and getExcludedAccounts read the
 * two other states an account can be in.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts of the SAML configurations: AccountSPMapping holds one row an account, with the
 * account's configuration or, with no SPID, the account's exclusion from SAML. Accounts without a row
 * use the default configuration.
 */
public class MSPSamlUtil extends SDPSamlUtil
{
	/**
	 * Separate from SDPSamlUtil's singleton: SDPSamlUtil.getInstance() still returns a plain
	 * SDPSamlUtil.
	 */
	private static MSPSamlUtil instance = null;

	public static synchronized MSPSamlUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPSamlUtil();
		}
		return instance;
	}

	/**
	 * Names the configuration, marks it the default one or not, and maps the accounts to it (null:
	 * the "accounts" JSON array posted in the request, or in this thread's request for null).
	 */
	public void addMappingDetails(Long spId, String name, JSONArray accounts, HttpServletRequest request, boolean isDefault) throws Exception
	{
		if (accounts == null) {
			// A null request falls back to the request stored for this thread under key "15"; with
			// no accounts parameter the list is empty, which still clears this configuration's
			// mappings below.
			request = request != null ? request : (HttpServletRequest) MSPThreadLocal.get().get("15");
			String posted = request.getParameter("accounts");
			accounts = new JSONArray(posted != null ? posted : "[]");
		}
		// Only when this configuration becomes the default is ISDEFAULT cleared on every SAMLSP
		// row (no criteria), leaving at most one default once the update below sets it.
		if (isDefault) {
			UpdateQueryImpl clearDefault = new UpdateQueryImpl("SAMLSP");
			clearDefault.setUpdateColumn("ISDEFAULT", false);
			ResourcesUtil.getInstance().update(clearDefault);
		}
		UpdateQueryImpl spUpdate = new UpdateQueryImpl("SAMLSP");
		spUpdate.setUpdateColumn("NAME", name);
		spUpdate.setUpdateColumn("ISDEFAULT", isDefault);
		spUpdate.setCriteria(new Criteria(Column.getColumn("SAMLSP", "ID"), spId, QueryConstants.EQUAL));
		// An update count of 0 means no row has this id, and the throw stops before any mapping
		// changes.
		if (ResourcesUtil.getInstance().update(spUpdate) == 0) {
			throw new ServiceDeskException("No SAML configuration with id " + spId);
		}
		// Each entry must be a number or numeric string, or getLong throws JSONException.
		Long[] accountIds = new Long[accounts.length()];
		for (int i = 0; i < accountIds.length; i++) {
			accountIds[i] = accounts.getLong(i);
		}
		// One delete drops both this configuration's old rows and any row of the listed accounts,
		// exclusion rows included; e.g. spId 3 with accounts [5] removes all SPID 3 rows and
		// account 5's row wherever it pointed.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountSPMapping", "SPID"), spId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), accountIds, QueryConstants.IN)));
		// All new rows go into one DataObject and are added with a single call.
		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		for (Long accountId : accountIds) {
			Row mapping = new Row("AccountSPMapping");
			mapping.set("ACCOUNTID", accountId);
			mapping.set("SPID", spId);
			mappingDO.addRow(mapping);
		}
		ResourcesUtil.getInstance().add(mappingDO);
	}

	/**
	 * Turns SAML off when no enabled configuration is left.
	 */
	public void disableSamlForZeroEnabled() throws Exception
	{
		// Searches for any SAMLSP row with ENABLED true; only when none remains is SAML_ENABLED
		// written as false, and this method never sets it to true.
		if (DataAccessUtil.getInstance().get("SAMLSP", new Criteria(Column.getColumn("SAMLSP", "ENABLED"), true, QueryConstants.EQUAL)).isEmpty()) {
			setSamlConfig("SAML_ENABLED", false);
		}
	}

	/**
	 * The posted accounts (a JSON array of ids) that cannot be mapped to the configuration spId (null
	 * for a new one): {"id", "message"} for each unknown account, excluded account or account of
	 * another configuration. An empty array means all can be mapped.
	 */
	public JSONArray validateAccounts(Long spId, String accountsJson, SDResourceBundle bnd) throws Exception
	{
		// Throws JSONException if accountsJson is not a JSON array.
		JSONArray accounts = new JSONArray(accountsJson);
		JSONArray invalid = new JSONArray();
		for (int i = 0; i < accounts.length(); i++) {
			Long accountId = accounts.getLong(i);
			String accountName = AccountUtil.getInstance().getAccountName(accountId);
			// Only the account's first mapping row is read, if it has one.
			Row mapping = DataAccessUtil.getInstance().get("AccountSPMapping", new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)).getFirstRow("AccountSPMapping");
			String message = null;
			// Checks run in order: unknown account, then exclusion (a row with null SPID), then a
			// row for another configuration; an account with no row, or with a row for spId
			// itself, passes.
			if (accountName == null) {
				message = bnd.getString("msp.saml.account.invalid", new Object[]{accountId});
			} else if (mapping != null && mapping.get("SPID") == null) {
				message = bnd.getString("msp.saml.account.excluded", new Object[]{accountName});
			} else if (mapping != null && !mapping.get("SPID").equals(spId)) {
				message = bnd.getString("msp.saml.account.mapped", new Object[]{accountName, getSPDO(mapping.getLong("SPID")).getFirstValue("SAMLSP", "NAME")});
			}
			if (message != null) {
				invalid.put(new JSONObject().put("id", accountId).put("message", message));
			}
		}
		return invalid;
	}

	public void setHideLoginForm(boolean hideLoginForm, HttpServletRequest request) throws Exception
	{
		// The request argument is not read; the flag goes to GlobalConfig as HIDE_LOGIN_FORM.
		setSamlConfig("HIDE_LOGIN_FORM", hideLoginForm);
	}

	public void updateAcsUrl(String acsUrl, Long spId) throws Exception
	{
		UpdateQueryImpl acsUpdate = new UpdateQueryImpl("SAMLSP");
		acsUpdate.setUpdateColumn("ACS_URL", acsUrl);
		acsUpdate.setCriteria(new Criteria(Column.getColumn("SAMLSP", "ID"), spId, QueryConstants.EQUAL));
		// Same missing-id check as in addMappingDetails.
		if (ResourcesUtil.getInstance().update(acsUpdate) == 0) {
			throw new ServiceDeskException("No SAML configuration with id " + spId);
		}
	}

	/**
	 * The accounts excluded from every SAML configuration.
	 */
	public List getExcludedAccounts() throws Exception
	{
		List excluded = new ArrayList();
		// Asks for mapping rows whose SPID equals null, the exclusion rows, and collects only
		// their ACCOUNTID values.
		Iterator ids = DataAccessUtil.getInstance().get("AccountSPMapping", new Criteria(Column.getColumn("AccountSPMapping", "SPID"), null, QueryConstants.EQUAL)).get("AccountSPMapping", "ACCOUNTID");
		while (ids.hasNext()) {
			excluded.add(ids.next());
		}
		return excluded;
	}

	public JSONObject getAccountJSON(Long accountId)
	{
		// If getAccountName gives null, put drops the key and the JSON holds only id.
		return new JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName(accountId));
	}

	/**
	 * The accounts that use the default configuration (no AccountSPMapping row) and the default
	 * configuration's id.
	 */
	public JSONObject getDefaultAccoutsAsJSON(HttpServletRequest request) throws Exception
	{
		// All mapping rows are loaded once, and each account is then checked against them in
		// memory instead of one query per account.
		DataObject mappingDO = DataAccessUtil.getInstance().get("AccountSPMapping", null);
		JSONArray accounts = new JSONArray();
		Iterator rows = DataAccessUtil.getInstance().get("AccountDefinition", null).getRows("AccountDefinition");
		while (rows.hasNext()) {
			Row account = (Row) rows.next();
			// An account counts as default only with no mapping row at all, so an exclusion row
			// also keeps it out.
			if (mappingDO.getRow("AccountSPMapping", new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), account.get("ORG_ID"), QueryConstants.EQUAL)) == null) {
				accounts.put(new JSONObject().put("id", account.get("ORG_ID")).put("name", account.get("ORG_NAME")));
			}
		}
		Object defaultSP = DataAccessUtil.getInstance().get("SAMLSP", new Criteria(Column.getColumn("SAMLSP", "ISDEFAULT"), true, QueryConstants.EQUAL)).getFirstValue("SAMLSP", "ID");
		// With no default configuration the key holds JSONObject.NULL, so it is present as JSON
		// null and not dropped.
		return new JSONObject().put("status", "success").put("accounts", accounts).put("default_sp", defaultSP == null ? JSONObject.NULL : defaultSP);
	}
}
