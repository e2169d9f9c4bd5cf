/*
 * Adds account-aware behaviour to the asset handler. When assets are offered as allowed values on
 * a request or request_maintenance, getIdsForAssetAllowedValues works out the requester, site,
 * account and department from the request data. getBaseCriteriaForAllowedValues and
 * getSelectQueryForAllowedValues then use those ids separately: one narrows the criteria by site,
 * account and shared assets, the other adds the ResourceOwner join that the owner conditions need.
 * For the "user" field, processCriteria strips account-mapping filters when the asset is tied to a
 * non-MSP user. Reads add shared accounts to assets of the MSP organisation, and history diffs
 * show shared account ids as names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetHandler extends AssetHandler {

    protected static final Logger LOGGER = Logger.getLogger(MSPAssetHandler.class.getName());

    public MSPAssetHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only the asset-sharing convenience operation is handled here; every other operation goes
        // to the parent handler unchanged.
        if (apiRequest.convenienceOperationName.equals("_share_asset_to_accounts")) {
            return MSPAssetUtil.getInstance().handleShareAssetToAccounts(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Keeps the caller's criteria before the parent narrows it, so the shared-asset branch
        // below is combined with this unnarrowed base rather than with the account-filtered
        // result.
        Criteria baseCri = toReturn;
        toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
            HashMap<String, Long> idsMap = getIdsForAssetAllowedValues(referringEntity, apiRequest);
            Long userId = idsMap.get("userId");
            Long accountID = idsMap.get("accountID");
            boolean defaultConfigVal = (boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
            // The site restriction applies only to plain requesters: a known user who is not an
            // MSP user, not a technician and not an account manager, and only when neither
            // configuration switch allows seeing every site's assets.
            if (userId != null && !defaultConfigVal && !AccountUtil.getInstance().isMSPUser(userId) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
                toReturn = APIFrameworkUtil.mergeCriteria(toReturn, new Criteria(Column.getColumn("Resources", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), QueryConstants.EQUAL));
            }
            // A null or zero account adds no account filter; elsewhere in this class zero is
            // treated as the global thread-local account.
            if (accountID != null && accountID != 0) {
                toReturn = APIFrameworkUtil.mergeCriteria(toReturn, new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
                // For a non-MSP account, assets shared to that account are ORed in as a second way
                // to qualify. With account 5, user 9 and department 3, an asset passes either the
                // account-5 filter or the share-to-5 criteria combined with owner user 9 or owner
                // department 3 and the base criteria.
                if (!AccountUtil.getInstance().isMSPOrganization(accountID)) {
                    Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");
                    // The owner conditions read ResourceOwner, which
                    // getSelectQueryForAllowedValues joins under the same non-MSP and known-user
                    // conditions.
                    if (userId != null) {
                        Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
                        Long deptId = idsMap.get("deptId");
                        if (deptId != null) {
                            userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL));
                        }
                        // ANDed: a shared asset must also be the requester's or the department's.
                        shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, userCrit, true);
                    }
                    shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, baseCri);
                    // The parent may return null, in which case the shared-asset criteria stands
                    // alone instead of being ORed.
                    toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
                }
            }
        }
        return toReturn;
    }

    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        // The join is skipped when ResourceOwner is already in the query, so the table is never
        // joined twice.
        if (("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) && !sql.getTableList().contains(Table.getTable("ResourceOwner"))) {
            HashMap<String, Long> idsMap = getIdsForAssetAllowedValues(referringEntity, apiRequest);
            Long accountID = idsMap.get("accountID");
            if (!AccountUtil.getInstance().isMSPOrganization(accountID)) {
                Long userId = idsMap.get("userId");
                if (userId != null) {
                    // LEFT join keeps assets that have no owner row, since those can still match
                    // the account or site filters.
                    sql.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                }
            }
        }
        return sql;
    }

    /**
     * Returns the ids keyed "accountID", "siteId", "userId" and, only when a user is found,
     * "deptId"; any entity other than request or request_maintenance gets an empty map. Values are
     * taken in order from the search criteria, the input JSON, the current bean, the stored bean
     * on update, and finally derived from each other.
     */
    private HashMap<String, Long> getIdsForAssetAllowedValues(Entity referringEntity, APIRequest apiRequest) throws Exception {
        HashMap<String, Long> idsMap = new HashMap<>();
        if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
            Long userId = null;
            Long siteId = null;
            // The thread-local account is the starting point; the input JSON's account is used
            // only when this is null.
            Long accountID = AccountThreadLocal.getAccountId();
            if (apiRequest.inputData.listInfoObj != null) {
                JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
                if (listInfo.has("search_criteria")) {//site or user id given in the search criteria is taken first
                    JSONArray searchCriteria = new JSONArray();
                    if (listInfo.get("search_criteria") instanceof JSONArray) {
                        searchCriteria = (JSONArray) listInfo.get("search_criteria");
                    } else if (listInfo.get("search_criteria") instanceof JSONObject) {
                        searchCriteria.put(listInfo.get("search_criteria"));
                    }
                    // The loop stops at the first site.id or user.id criterion it uses, so when
                    // both are present only the earlier one is read. A site.id criterion is
                    // ignored, and the search continues, unless the thread-local account is zero.
                    for (int i = 0; i < searchCriteria.length(); i++) {
                        JSONObject crit = searchCriteria.getJSONObject(i);
                        if ("site.id".equals(crit.get("field")) && accountID != null && accountID == 0) {//site.id criteria only taken into consideration for global thread local account.
                            try {
                                siteId = crit.optLong("value");
                            } catch (NumberFormatException nfe) {
                                LOGGER.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                            }
                            break;
                        }
                        if ("user.id".equals(crit.get("field"))) {
                            try {
                                userId = crit.optLong("value");
                            } catch (NumberFormatException nfe) {
                                LOGGER.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                            }
                            break;
                        }
                    }
                }
            }
            // Input JSON values only fill gaps left by the search criteria; they never override
            // them.
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
            if (inputJSON != null && userId == null && inputJSON.has("requester") && inputJSON.getJSONObject("requester").has("id")) {
                userId = inputJSON.getJSONObject("requester").optLong("id");
            }
            if (inputJSON != null && siteId == null && inputJSON.has("site")) {
                siteId = inputJSON.getJSONObject("site").optLong("id");
            }
            if (inputJSON != null && accountID == null && inputJSON.has("account")) {
                accountID = inputJSON.getJSONObject("account").optLong("id");
            }
            if ("request".equals(referringEntity.getName())) {
                MSPWorkOrder woBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
                if (woBean != null) {
                    // Unlike the input JSON, the current request bean overwrites any site and
                    // account already found, while the requester is taken from it only when still
                    // missing.
                    if (woBean.has("site")) {
                        siteId = woBean.getJSONObject("site").optLong("id");
                    }
                    if (woBean.has("account")) {
                        accountID = woBean.getJSONObject("account").optLong("id");
                    }
                    if (userId == null) {
                        userId = woBean.getRequesterID();
                    }
                }
            }
            // On update the stored bean fills whatever is still missing; a stored
            // request_maintenance bean supplies no account.
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                if ("request".equals(referringEntity.getName())) {
                    MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.authInfo.oldBean;
                    if (userId == null) {
                        userId = oldBean.getRequesterID();
                    }
                    if (siteId == null) {
                        siteId = oldBean.getSiteID();
                    }
                    if (accountID == null) {
                        accountID = oldBean.getAccountID();
                    }
                }
                if ("request_maintenance".equals(referringEntity.getName())) {
                    RequestMaintenance oldBean = (RequestMaintenance) apiRequest.authInfo.oldBean;
                    if (userId == null) {
                        userId = oldBean.getRequesterID();
                    }
                    if (siteId == null) {
                        siteId = oldBean.getSiteID();
                    }
                }
            }
            // The user's own site is a fallback only when neither a site nor an account is known.
            if (siteId == null && accountID == null && userId != null) {
                siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
            }
            // The site decides the account when the account is unknown or zero. For example, with
            // thread-local account 0 and a site.id criterion of 12, accountID becomes the account
            // owning site 12.
            if (siteId != null && (accountID == null || accountID == 0)) {
                accountID = AccountUtil.getInstance().getAccountForSite(siteId);
            }
            idsMap.put("accountID", accountID);
            idsMap.put("siteId", siteId);
            idsMap.put("userId", userId);
            if (userId != null) {
                idsMap.put("deptId", ServiceDeskUtil.getInstance().getUserDeptID(userId));
            }
        }
        return idsMap;
    }

    /**
     * Marks the account field as optional in the returned metadata.
     */
    @Override
    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
        JSONObject metaDataObj = super.getMetaDataFor(apiRequest);
        // Each level (metainfo, fields, account) is checked for presence and non-null before
        // descending; if any is missing the metadata is returned untouched.
        if (metaDataObj != null && metaDataObj != JSONObject.NULL && metaDataObj.has("metainfo") && !metaDataObj.isNull("metainfo")) {
            JSONObject metaObj = metaDataObj.getJSONObject("metainfo");
            if (metaObj != null && metaObj != JSONObject.NULL && metaObj.has("fields") && !metaObj.isNull("fields")) {
                JSONObject fieldsObj = metaObj.getJSONObject("fields");
                if (fieldsObj != null && fieldsObj != JSONObject.NULL && fieldsObj.has("account") && !fieldsObj.isNull("account")) {
                    metaDataObj.getJSONObject("metainfo").getJSONObject("fields").getJSONObject("account").put("mandatory", false);
                }
            }
        }
        return metaDataObj;
    }

    /**
     * Only the "user" field is changed. The asset is read from the current input bean, or
     * otherwise from the navigation parent bean; when it counts as an MSP asset tied to a non-MSP
     * user, account-mapping filters are removed from the parent's criteria.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria returnCri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
        if ("user".equals(referringField.getName()) && apiRequest != null) {
            JSONObject assetBean = null;
            if (apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject() != JSONObject.NULL) {
                assetBean = apiRequest.inputData.getCurrentBeanObject();
            } else if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean() != null && apiRequest.navigationInfo.getParentBean() != JSONObject.NULL) {
                assetBean = apiRequest.navigationInfo.getParentBean();
            }
            if (assetBean != null && MSPAssetUtil.getInstance().isMSPAssetAssociatedToNonMSPUser(assetBean, apiRequest.operation == EntityOperation.UPDATE)) {
                return processCriteria(returnCri);
            }
        }
        return returnCri;
    }

    /**
     * Walks a criteria tree and returns it without account-mapping conditions. Compound nodes are
     * rebuilt from their processed sides: one missing side leaves the other alone, and two missing
     * sides give null. For (TechnicianAccountMapping.ACCOUNTID = 5 AND x) OR
     * RequesterAccountMapping.ACCOUNTID = 5, the AND node reduces to x, the right side to null,
     * and the result is x.
     */
    private Criteria processCriteria(Criteria cri) throws Exception {
        if (cri != null) {
            if (cri.getOperator() != null) {
                String operator = cri.getOperator().trim();
                Criteria left_criteria = processCriteria(cri.getLeftCriteria());
                Criteria right_criteria = processCriteria(cri.getRightCriteria());
                if (left_criteria == null && right_criteria == null) {
                    cri = null;
                } else if (left_criteria == null) {
                    cri = right_criteria;
                } else if (right_criteria == null) {
                    cri = left_criteria;
                } else {
                    // Only an "or" operator, in any case, rebuilds an OR; every other operator is
                    // rebuilt as AND.
                    if (operator.equalsIgnoreCase("or")) {
                        cri = APIFrameworkUtil.mergeCriteria(left_criteria, right_criteria, false);
                    } else {
                        cri = APIFrameworkUtil.mergeCriteria(left_criteria, right_criteria, true);
                    }
                }
            } else if (cri.getColumn() != null && cri.getValue() != null) {
                Object value = cri.getValue();
                if (cri.getColumn().getTableAlias().equals("AaaUser") && cri.getColumn().getColumnAlias().equals("USER_ID")) {
                    // An AaaUser.USER_ID condition whose value is a subquery is replaced by that
                    // subquery's own criteria, processed the same way; with any other value it is
                    // kept as is.
                    if (value instanceof DerivedColumn) {
                        DerivedColumn derivedColumn = (DerivedColumn) value;
                        SelectQuery selectQuery = derivedColumn.getSubQuery();
                        return processCriteria(selectQuery.getCriteria());
                    }
                } else if (cri.getColumn().getTableAlias().equals("TechnicianAccountMapping") && cri.getColumn().getColumnAlias().equals("ACCOUNTID")) {
                    Long accId = (Long) value;
                    return null;
                } else if (cri.getColumn().getTableAlias().equals("RequesterAccountMapping") && cri.getColumn().getColumnAlias().equals("ACCOUNTID")) {
                    Long accId = (Long) value;
                    return null;
                }
            }
        }
        return cri;
    }

    /**
     * Adds "shared_accounts" only when asset sharing is enabled and the request is not internal,
     * and only to assets owned by the MSP organisation.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
        EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
        if (FeatureConfigurator.IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED && !apiRequest.isInternalReq) {
            Long assetId = toReturn.getId();
            if (assetId != null) {
                Long assetAccountId = null;
                EntityBeanObject accBean = toReturn.getEntityBeanObject("account");
                if (accBean != null && accBean != JSONObject.NULL && accBean.getId() != null) {
                    assetAccountId = accBean.getId();
                } else {
                    // When the converted bean carries no account id, the account is looked up by
                    // asset id.
                    assetAccountId = MSPAssetUtil.getInstance().getResourceAccount(assetId);
                }
                // equals is called on the MSP organisation id, so a null asset account simply
                // fails the test.
                if (AccountUtil.getInstance().getMSPOrganization().equals(assetAccountId)) {
                    toReturn.put("shared_accounts", MSPDeskUtil.getInstance().getSharedAccountsForAsset(assetId));
                }
            }
        }
        return toReturn;
    }

    /**
     * Rewrites "shared_accounts" history entries, whose values are JSON array strings of account
     * ids, into comma-separated account names; a null value becomes an empty string.
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        super.transformHistoryDiffJson(histDiff);
        if (FeatureConfigurator.IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED) {
            if (histDiff.has("field") && !histDiff.isNull("field")) {
                JSONObject field = histDiff.getJSONObject("field");
                if (field.has("name") && !field.isNull("name")) {
                    String name = field.getString("name");
                    if ("shared_accounts".equals(name)) {
                        JSONArray oldAccIdJson = histDiff.isNull("previous_value") ? new JSONArray() : new JSONArray(histDiff.getString("previous_value"));
                        JSONArray newAccIdJson = histDiff.isNull("current_value") ? new JSONArray() : new JSONArray(histDiff.getString("current_value"));
                        histDiff.put("previous_value", getAccountNameFromAccountIDList(oldAccIdJson));
                        histDiff.put("current_value", getAccountNameFromAccountIDList(newAccIdJson));
                    }
                }
            }
        }
        return histDiff;
    }

    /**
     * Prefixes each name with ", " and then removes the first separator, so ids 4 and 7 give
     * "name4, name7" and an empty array gives "".
     */
    private String getAccountNameFromAccountIDList(JSONArray accIds) throws Exception {
        String commaSeperatedAccountNamesStr = "";
        for (int i = 0; i < accIds.length(); i++) {
            commaSeperatedAccountNamesStr+=", "+AccountUtil.getInstance().getAccountName(accIds.getLong(i));
        }
        return commaSeperatedAccountNamesStr.replaceFirst(", ", "");
    }
}
