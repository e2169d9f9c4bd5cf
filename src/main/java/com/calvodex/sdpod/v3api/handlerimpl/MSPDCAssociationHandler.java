/*
 * Scopes, authorizes and routes API operations on DCAssociation records, which hold an ACCOUNTID
 * and a CUSTOMERID. Listing limits rows to the caller's requester account, and for technicians
 * also to every account in getUserAccounts. Authorization checks the account named in the body on
 * add. On other operations it checks the account looked up from the customer id, plus any
 * different account named in the body. On add, convertToDO writes into CUSTOMERID the
 * current_dc_id transient value that modifyNavigationInfo stored earlier in the same request.
 * handleOperation sends recognised convenience operations to DCCustomerConvenienceOpUtil and
 * everything else to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOperations;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPDCAssociationHandler extends DefaultEntityHandler {
    public MSPDCAssociationHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(MSPDCAssociationHandler.class.getName());

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        Long userAccountID = AccountUtil.getInstance().getRequesterAccount(loggedInUserID);

        Criteria scopeCri = new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), userAccountID, QueryConstants.EQUAL);

        // For technicians the requester-account condition is OR-ed with an IN over every account
        // from getUserAccounts, so their list covers all of those accounts.
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)) {
            scopeCri = scopeCri.or(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts().toArray(), QueryConstants.IN));
        }

        // The account scope is merged with the parent's search criteria, so list filters from the
        // input still apply on top of it.
        return APIFrameworkUtil.mergeCriteria(super.getSearchCriteria(input, sq), scopeCri);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray jArr, EntityBeanObject eo, APIRequest apiRequest) throws Exception {
        // Account checks run only when account scoping is needed for the V3 API; otherwise the
        // parent's authorization decides alone.
        if (MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(false)) {
            Long customerAccountID = null;
            Long requestedAccountID = null;

            // The request's own user id wins; without a request or a user id on it,
            // ServiceDeskUtil's current user id is used.
            Long userId = (apiRequest != null && apiRequest.userId != null) ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();

            // On add there is no stored record yet, so only the account named in the body is
            // checked.
            if(apiRequest != null && apiRequest.operation == EntityOperation.ADD) {
                if(eo != null && eo.has("account") && (!eo.isNull("account"))) {
                    customerAccountID = eo.getJSONObject("account").getLong("id");
                }
            }
            else {
                Long customerId = null;

                // The entity id of the URL, the record written, takes precedence over a customer_id
                // in the body.
                if (apiRequest != null) {
                    customerId = apiRequest.entityId;
                }

                if (customerId == null && eo != null && eo.has("customer_id") && (!eo.isNull("customer_id"))) {
                    customerId = eo.getLong("customer_id");
                }

                // On other operations the stored account comes from the customer id, and any
                // account in the body is kept apart as requestedAccountID.
                if (customerId != null) {
                    if(eo != null && eo.has("account") && (!eo.isNull("account"))) {
                        requestedAccountID = eo.getJSONObject("account").getLong("id");
                    }

                    String accStr = MSPDCCommonUtil.getAccountIdForCustomerId(customerId.toString());

                    // A null, blank or non-numeric lookup result leaves customerAccountID null, so
                    // the stored-account check below is skipped.
                    if ((accStr != null) && (!accStr.trim().isEmpty())) {
                        try {
                            customerAccountID = Long.parseLong(accStr);
                        } catch (NumberFormatException e) {
                            logger.warning("Invalid account ID format: " + accStr);
                        }
                    }
                }
            }

            if((customerAccountID != null) && (userId != null)) {
                if(!MSPProjectUtil.getInstance().validateRequesterAndAccount(userId, customerAccountID, true)) {
                    return false;
                }
            }

            // Example: the customer maps to account 7 and the body names account 9, so both 7 and
            // 9 must validate. If the body names 7, only one check runs.
            if((requestedAccountID != null) && (userId != null) && (!requestedAccountID.equals(customerAccountID))) {
                if(!MSPProjectUtil.getInstance().validateRequesterAndAccount(userId, requestedAccountID, true)) {
                    return false;
                }
            }
        }

        // Passing the account checks still requires the parent's authorization.
        return super.isAuthorized(authInfo, jArr, eo, apiRequest);
    }

    @Override
    public NavigationInfo modifyNavigationInfo(Long associationID, NavigationInfo info) throws Exception {
        // On add, the id of the bean being added is stored as current_dc_id so that convertToDO
        // can copy it into CUSTOMERID.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            EntityBeanObject currentBeanObject = apiRequest.inputData.getCurrentBeanObject();
            apiRequest.setTransientValue("current_dc_id", currentBeanObject.getId());
        }
        return super.modifyNavigationInfo(associationID, info);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        Row row = dobj.getRow("DCAssociation");
        // Only adds overwrite CUSTOMERID from the transient value; other operations keep what the
        // parent conversion produced.
        if (apiRequest.operation == EntityOperation.ADD) row.set("CUSTOMERID", apiRequest.getTransientValue("current_dc_id"));
        return dobj;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;

        try {
            // getOperation maps the convenience name and the operation to a
            // DCCustomerConvenienceOperations value. Null means a plain entity operation, which
            // goes to the parent.
            DCCustomerConvenienceOperations custConvenienceOperation = DCCustomerConvenienceOperations.getOperation(convenienceOperationName, apiRequest.operation);
            if (custConvenienceOperation != null) {
                result = handleDCCustConvenienceOperation(custConvenienceOperation, apiRequest);
            } else {
                result = super.handleOperation(apiRequest);
            }
        } catch (Exception e) {
            // Any exception other than SDPAPIException is logged and replaced by SDPAPIException
            // code 4004, so callers only ever see API exceptions.
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }

        // When a result exists, its er is copied onto the request.
        if (result!=null){
            apiRequest.er = result.er;
        }

        return result;
    }
    
    /**
     * Dispatches first on the operation, then on the convenience value. GET supports five read
     * operations and ADD only account mapping; every other pairing returns null.
     */
    public APIResult handleDCCustConvenienceOperation(DCCustomerConvenienceOperations dcCustomerConvenienceOperations, APIRequest apiRequest) throws SDPAPIException, Exception {
        try {

            AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation);
            authInfo.operationName = apiRequest.convenienceOperationName;
            EntityOperation entityOperation = apiRequest.operation;

            logger.log(Level.FINE , "entityOperation->" , entityOperation);
            logger.log(Level.FINE , "dcCustomerConvenienceOperations->" , dcCustomerConvenienceOperations);

            switch (entityOperation) {

                case GET: {
                    switch (dcCustomerConvenienceOperations) {
                        case GET_ALL_COUNT: {
                            return DCCustomerConvenienceOpUtil.getInstance().getAllCount(apiRequest);
                        }
                        case GET_UNMAPPED_ACCOUNTS: {
                            return DCCustomerConvenienceOpUtil.getInstance().getUnmappedAccounts(apiRequest);
                        }
                        case GET_MAPPED_ACCOUNTS: {
                            return DCCustomerConvenienceOpUtil.getInstance().getMappedAccounts(apiRequest);
                        }
                        case GET_TOTAL_ACCOUNTS: {
                            return DCCustomerConvenienceOpUtil.getInstance().getTotalAccounts(apiRequest);
                        }
                        case GET_TOTAL_CUSTOMERS: {
                            return DCCustomerConvenienceOpUtil.getInstance().getTotalCustomers();
                        }
                        default: {
                            return null;
                        }
                    }
                }

                case ADD: {
                    switch (dcCustomerConvenienceOperations) {
                        case ADD_ACCOUNT_MAPPING: {
                            return DCCustomerConvenienceOpUtil.getInstance().addAccountMapping(apiRequest);
                        }
                        default: {
                            return null;
                        }
                    }
                }

                default: {
                    return null;
                }

            }

        } catch (Exception e) {
            // Same wrapping as handleOperation: errors that are not already SDPAPIException become
            // code 4004.
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
    }
}
