/*
 * Serves the DC association operations, which link customers reported by the DC server to accounts
 * through DCAssociation rows of CUSTOMERID and ACCOUNTID. Customer ids are fetched live from
 * DCServerClient on each call and matched against the table to count mapped and unmapped
 * customers. Unmapped accounts come from AccountAPIUtil's NOT IN query over
 * DCAssociation.ACCOUNTID. addAccountMapping validates each pair before it replaces the customer's
 * mapping, and it answers with the full mapping list.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.dc.DCServerClient;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DC association convenience operations: counts, mapped and unmapped accounts, totals and adding mappings
 * of DC server customers to accounts (DCAssociation).
 */
public class DCCustomerConvenienceOpUtil {
	private static DCCustomerConvenienceOpUtil instance = null;

	public static synchronized DCCustomerConvenienceOpUtil getInstance() {
		if (instance == null) {
			instance = new DCCustomerConvenienceOpUtil();
		}
		return instance;
	}

	/**
	 * One object per DCAssociation row, with the account name looked up by id; a customer that the
	 * DC server no longer reports is still listed.
	 */
	private JSONArray getAssociations() throws Exception {
		JSONArray mappings = new JSONArray();
		for (Iterator rows = DataAccessUtil.getInstance().get("DCAssociation", null).getRows("DCAssociation"); rows.hasNext();) {
			Row row = (Row) rows.next();
			Long accountId = row.getLong("ACCOUNTID");
			mappings.put(new JSONObject().put("customer_id", row.get("CUSTOMERID")).put("account", new JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName(accountId))));
		}
		return mappings;
	}

	/**
	 * Customers of the DC server, how many are mapped and unmapped, and accounts with and without a customer.
	 */
	public APIResult getAllCount(APIRequest apiRequest) throws Exception {
		Set<Long> ids = getCustomerIds();
		int customers = ids.size();
		// Only rows whose customer the DC server still reports count as mapped; with 10 customers
		// and 7 such rows, unmapped_customers is 3.
		int mapped = DBUtilities.getInstance().getResultVector("DCAssociation", new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), ids, QueryConstants.IN), "CUSTOMERID").size();
		int accounts = DBUtilities.getInstance().getResultVector("AccountDefinition", null, "ORG_ID").size();
		// The count is read back from the "accounts" array of the GET result that
		// getUnmappedAccounts builds.
		int unmappedAccounts = getUnmappedAccounts(apiRequest).er.getResultJSON(EntityOperation.GET).getJSONArray("accounts").length();
		return new APIResult("count", new JSONObject().put("total_customers", customers).put("mapped_customers", mapped).put("unmapped_customers", customers - mapped)
				.put("total_accounts", accounts).put("unmapped_accounts", unmappedAccounts));
	}

	public APIResult getUnmappedAccounts(APIRequest apiRequest) throws Exception {
		return AccountAPIUtil.getInstance().getAllUnmappedAccounts("DCAssociation", "ACCOUNTID", "accounts");
	}

	public APIResult getMappedAccounts(APIRequest apiRequest) throws Exception {
		return new APIResult("mapped_accounts", getAssociations());
	}

	public APIResult getTotalAccounts(APIRequest apiRequest) throws Exception {
		return new APIResult("total_accounts", DBUtilities.getInstance().getResultVector("AccountDefinition", null, "ORG_ID").size());
	}

	public APIResult getTotalCustomers() throws Exception {
		return new APIResult("total_customers", DCServerClient.getCustomers().length());
	}

	/**
	 * Ids are gathered into a set, so the membership checks are by value and duplicates collapse.
	 */
	private Set<Long> getCustomerIds() throws Exception {
		Set<Long> customers = new HashSet<Long>();
		JSONArray known = DCServerClient.getCustomers();
		for (int i = 0; i < known.length(); i++) {
			customers.add(known.getJSONObject(i).getLong("id"));
		}
		return customers;
	}

	/**
	 * Maps customers of the DC server to accounts the user may use: input_data.mappings [{customer_id,
	 * account: {id}}]; a customer's earlier mapping is replaced.
	 */
	public APIResult addAccountMapping(APIRequest apiRequest) throws Exception {
		Set<Long> customers = getCustomerIds();
		JSONArray mappings = apiRequest.inputData.getInputJSON().getJSONArray("mappings");
		DataObject dataObject = new DataObject();
		for (int i = 0; i < mappings.length(); i++) {
			Long customerId = mappings.getJSONObject(i).getLong("customer_id");
			Long accountId = mappings.getJSONObject(i).getJSONObject("account").getLong("id");
			// Both checks run before anything is written for the entry: an id unknown to the DC
			// server raises 4001 on customer_id, and an account outside the user's accounts raises
			// 4002.
			if (!customers.contains(customerId)) {
				throw new SDPAPIException("Not a customer of the DC server", 4001, "customer_id");
			}
			if (!AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).contains(accountId)) {
				throw new SDPAPIException(4002);
			}
			// The customer's earlier row is deleted at once, while new rows are only collected
			// here and added together after every entry has passed its checks.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), customerId, QueryConstants.EQUAL));
			Row row = new Row("DCAssociation");
			row.set("CUSTOMERID", customerId);
			row.set("ACCOUNTID", accountId);
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
		return getMappedAccounts(apiRequest);
	}
}
