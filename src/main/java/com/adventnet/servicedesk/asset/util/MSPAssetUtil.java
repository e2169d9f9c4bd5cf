/*
 * Answers account questions about assets of the MSP layer and rewrites the sharing of an MSP
 * organisation asset. handleShareAssetToAccounts checks the asset through getResourceAccount and
 * checks the caller's accounts before it replaces the asset's ResourceSharedAccountMapping rows.
 * isMSPAssetAssociatedToNonMSPUser reads the account and user references from an asset bean with
 * refId. The two owner look-ups share one join query over Resources and ResourceOwner. The class
 * keeps no state beyond its lazily created single instance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assets of the MSP layer: the account of an asset and the accounts an MSP organisation asset is shared to.
 */
public class MSPAssetUtil {
	/**
	 * Created on the first getInstance call; the synchronized getter keeps two threads from each
	 * creating one.
	 */
	private static MSPAssetUtil instance = null;

	public static synchronized MSPAssetUtil getInstance() {
		if (instance == null) {
			instance = new MSPAssetUtil();
		}
		return instance;
	}

	/**
	 * Replaces the accounts an asset of the MSP organisation is shared to by input_data.asset.shared_accounts
	 * ([{"id"}]), records the change in the asset's history and answers the asset.
	 */
	public APIResult handleShareAssetToAccounts(APIRequest apiRequest) throws Exception {
		// entityId is the asset of the request. A null id, or an asset whose
		// ResourceAccountMapping account is not the MSP organisation, is refused with 4001 before
		// any sharing row is read.
		Long assetId = apiRequest.entityId;
		Long mspOrg = AccountUtil.getInstance().getMSPOrganization();
		if (assetId == null || !mspOrg.equals(getResourceAccount(assetId))) {
			throw new SDPAPIException("Only assets of the MSP organisation are shared", 4001, "shared_accounts");
		}
		// The caller must have the MSP organisation among its accounts, else 4002.
		if (!AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).contains(mspOrg)) {
			throw new SDPAPIException(4002);
		}
		JSONArray accounts = apiRequest.inputData.getInputJSON().getJSONObject("asset").getJSONArray("shared_accounts");
		Criteria assetCriteria = new Criteria(Column.getColumn("ResourceSharedAccountMapping", "RESOURCEID"), assetId, QueryConstants.EQUAL);
		// The old account ids are read before the delete, so the history entry can show the lists
		// before and after.
		JSONArray oldIds = new JSONArray(DBUtilities.getInstance().getResultVector("ResourceSharedAccountMapping", assetCriteria, "ACCOUNTID"));
		JSONArray newIds = new JSONArray();
		DataObject dataObject = new DataObject();
		// Every id is checked before anything is written, so one unknown account (getAccountName
		// null) aborts the whole request with no mapping changed. A duplicate id in the input adds
		// a second row to the DataObject.
		for (int i = 0; i < accounts.length(); i++) {
			Long accountId = accounts.getJSONObject(i).getLong("id");
			if (AccountUtil.getInstance().getAccountName(accountId) == null) {
				throw new SDPAPIException("No such account", 4001, "shared_accounts");
			}
			Row row = new Row("ResourceSharedAccountMapping");
			row.set("RESOURCEID", assetId);
			row.set("ACCOUNTID", accountId);
			dataObject.addRow(row);
			newIds.put(accountId);
		}
		// The delete runs before the add, so an empty shared_accounts array leaves the asset
		// shared with no account.
		DataAccessUtil.getInstance().delete(assetCriteria);
		DataAccessUtil.getInstance().add(dataObject);
		apiRequest.entity.getHandler().addHistory(assetId, "shared_accounts", oldIds, newIds);
		return new APIResult("asset", apiRequest.entity.getHandler().getBean(apiRequest, assetId));
	}

	/**
	 * Whether the asset belongs to the MSP organisation (its given account, or on update its stored one) and its
	 * user is not an MSP user.
	 */
	public boolean isMSPAssetAssociatedToNonMSPUser(JSONObject assetBean, boolean isUpdate) throws Exception {
		// Example: the bean {"account": null, "id": 5} falls back to asset 5's stored account on
		// update. On create, the missing account makes the result false.
		Long accountId = refId(assetBean, "account");
		if (accountId == null && isUpdate && !assetBean.isNull("id")) {
			accountId = getResourceAccount(assetBean.getLong("id"));
		}
		Long userId = refId(assetBean, "user");
		// No user gives false. A null accountId simply fails the equals test.
		return userId != null && AccountUtil.getInstance().getMSPOrganization().equals(accountId) && !AccountUtil.getInstance().isMSPUser(userId);
	}

	private Long refId(JSONObject bean, String key) {
		JSONObject ref = bean.optJSONObject(key);
		// Null when the key is missing, holds no JSON object, or has a JSON null id.
		return ref == null || ref.isNull("id") ? null : ref.getLong("id");
	}

	public Long getResourceAccount(Long assetId) throws Exception {
		// The ACCOUNTID of the asset's ResourceAccountMapping row as answered by getResultObject;
		// the cast requires it to be a Long.
		return (Long) DBUtilities.getInstance().getResultObject("ResourceAccountMapping", new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), assetId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * Whether the domain is shared with accounts (has SharedDomainAccMapping rows).
	 */
	public boolean isSharedDomain(Long domainId) throws Exception {
		// A null domain counts as not shared and is never queried.
		return domainId != null && !DataAccessUtil.getInstance().get("SharedDomainAccMapping", new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, QueryConstants.EQUAL)).isEmpty();
	}

	/**
	 * The assets the user owns (ResourceOwner): asset id to name.
	 */
	public Hashtable getAssetsByUser(Long userId) throws Exception {
		return getAssetsByOwner("USERID", userId);
	}

	/**
	 * The assets of the department (ResourceOwner): asset id to name; none for no department.
	 */
	public Hashtable getAssetsByDept(Long deptId) throws Exception {
		// A null department gets an empty table instead of a query on a null DEPTID.
		return deptId == null ? new Hashtable() : getAssetsByOwner("DEPTID", deptId);
	}

	private Hashtable getAssetsByOwner(String ownerColumn, Long ownerId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// The inner join keeps only resources that have a ResourceOwner row. Selecting Resources.*
		// is what lets getRows("Resources") read RESOURCENAME below.
		query.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceOwner", ownerColumn), ownerId, QueryConstants.EQUAL));
		Hashtable assets = new Hashtable();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Resources"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Keyed by RESOURCEID, so each resource appears once in the answer.
			assets.put(row.get("RESOURCEID"), row.get("RESOURCENAME"));
		}
		return assets;
	}
}
