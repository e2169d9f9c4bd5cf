/*
 * Adapts the archived-request queries of SDArchiveQueryUtil to accounts. List and detail views
 * left-join each archived work order to its account mapping, and the list view also joins to the
 * account definition, so account id and name appear as columns. Requester scope is narrowed to a
 * sales rep's accounts, or widened for account-request managers to the requester's own account.
 * The requests archive rule is extended so that requests of inactive accounts are archived too.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MSPArchiveQueryUtil class apply query related criteria for MSP archive.
 *
 */
public class MSPArchiveQueryUtil extends SDArchiveQueryUtil {

    /**
     * mspArchiveQueryUtilObj Static Variable
     */
    public static MSPArchiveQueryUtil mspArchiveQueryUtilObj = null;

    /**
     * logger logs that are logged using this object
     */
    public Logger logger = Logger.getLogger(MSPArchiveQueryUtil.class.getName());

    protected MSPArchiveQueryUtil() throws Exception {
    }

    /**
     * getInstance for MSPArchiveQueryUtil. Singleton object is created using getInstance().
     *
     * @return mspArchiveQueryUtilObj Object
     * @throws java.lang.Exception
     */
    public static MSPArchiveQueryUtil getInstance() throws Exception {
        // Lazy singleton: the first call creates the instance through the protected constructor,
        // and every later call returns that same object.
        if (mspArchiveQueryUtilObj == null) {
            mspArchiveQueryUtilObj = new MSPArchiveQueryUtil();
        }
        return mspArchiveQueryUtilObj;
    }
    
    @Override
    protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria) throws Exception {
       // Any filter view whose name contains "_Account" gets the status criteria back unchanged,
       // so none of the superclass requester restriction is applied to it.
       if (filterViewName.indexOf("_Account") != -1) { 
            return statusCriteria;
       }
       return super.getFilterViewRequesterCriteria(userId, filterViewName, statusCriteria);
    }
    
    private Criteria getAccountCriteria(Long userId, String userType) throws Exception {
        Criteria userAccountCriteria = null;

        // Only the "Requester" type builds a criteria, matching archived requests mapped to the
        // requester's own account. Every other type returns null, which callers must check for.
        if (userType.equals("Requester")) {
            Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            userAccountCriteria = new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"), requesterAccount, QueryConstants.EQUAL);
       
        } 
       
        logger.log(Level.FINE, " getAccountCriteria @ getAccountCriteria >> {0}", userAccountCriteria);
        return userAccountCriteria;
    }
    
    @Override
    protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
        SelectQuery sq = super.getListViewQuery(isExportOperation);
        // All three joins are LEFT joins, so archived requests without an account mapping still
        // appear, with null accountId and AccountName. The chain runs from WORKORDERID to the
        // mapping, then from the mapping's ACCOUNTID to AccountDefinition.ORG_ID, then from that
        // ORG_ID to PortalAccounts.ACCOUNTID.
        sq.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Arc_WorkOrderAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"},new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"},new String[]{"ACCOUNTID"}, Join.LEFT_JOIN));
        // The aliases "accountId" and "AccountName" are the names under which these values are
        // read from the result rows.
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping","ACCOUNTID","accountId"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"));
        return sq;
    }
    
    @Override
    protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
        if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            // A sales rep sees archived requests of every account returned for them. The keys of
            // the returned map are used as the IN list for the mapping's ACCOUNTID.
            return new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getSalesRepAccounts(requesterId).keySet().toArray(), QueryConstants.IN);
        } else {
            return super.getRequsterScopeCriteria(requesterId);
        }
    }
   
    /**
     * modifyScopeCriteriaForManagerRole method will modify the scope criteria for advanced roles based on account
     *
     * @param requesterScopeCriteria criteria from superclass
     * @param requesterID requester id
     * @param managerRole manager role type
     * @return Criteria
     * @throws Exception
     */
    @Override
    protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long requesterID, Integer managerRole) throws Exception {
         // For the account-request manager role the superclass is not called. The scope is widened
         // with OR, so the result matches the original requester scope plus any archived request
         // in the requester's account.
         if (UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole)) {
            Criteria accountCriteria = getAccountCriteria(requesterID, "Requester");
            if (accountCriteria != null) {
                requesterScopeCriteria = requesterScopeCriteria.or(accountCriteria);
            }
        } else {
            requesterScopeCriteria = super.modifyScopeCriteriaForManagerRole(requesterScopeCriteria, requesterID, managerRole);
        }
        return requesterScopeCriteria;
    }
    
    @Override
     public SelectQuery getDetailViewQuery(Long id, boolean includeUDF) throws Exception{
        SelectQuery sq = super.getDetailViewQuery(id, includeUDF);
        sq.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        // The wildcard column pulls every field of the account mapping row into the detail view,
        // again through a LEFT join so that unmapped requests still load.
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "*"));
        return sq;
    }

    @Override
   public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery,String type, Boolean isArchiveDelete) throws Exception
   {
       // Only the requests archive rule is changed, and every other archive type returns the
       // superclass query untouched.
       if(!"REQUESTS_ARCHIVE".equals(type)) {
          return super.getArchiveRuleSelectQuery(doNotArchiveQuery, type, isArchiveDelete);
       }
       SelectQuery archiveRuleQuery=super.getArchiveRuleSelectQuery(doNotArchiveQuery, type, isArchiveDelete);
       Criteria inactiveAccountRequestsCriteria = new Criteria(Column.getColumn("WorkOrder", "IS_ACCOUNT_ACTIVE"), false, QueryConstants.EQUAL);
       // In inactive-entities mode the superclass rule criteria is replaced outright, so only
       // requests whose account is inactive are selected. Otherwise the inactive-account condition
       // is ORed in, so the rule selects its usual requests plus those of inactive accounts.
       if(MSPArchiveUtil.getInstance().isInactiveEntitiesArchiving()){
           archiveRuleQuery.setCriteria(inactiveAccountRequestsCriteria);
       } else{
           Criteria archiveCriteria=archiveRuleQuery.getCriteria();
           archiveRuleQuery.setCriteria(archiveCriteria.or(inactiveAccountRequestsCriteria));
       }
       logger.log(Level.FINE,"Archive Rule SelectQuery: {0}",archiveRuleQuery);
       return archiveRuleQuery;
   }
}
