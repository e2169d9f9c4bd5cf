/*
 * Finds a Windows domain's id by exact name, narrowed to the account held by MSPThreadLocal.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

/**
 * Look-ups of the CSV asset import.
 */
public class CSVAssetUtil {

    /**
     * The id of the Windows domain of that name in the thread's account (in any account when all accounts
     * are selected), or null.
     */
    public Long getDomainId(String domainName, Boolean isUserImport, Boolean fromScan, HashMap props) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
        Long accountId = MSPThreadLocal.getAccountId();
        // An account id of 0 adds no account condition, so the name alone decides; any other id
        // must also match DomainInfo.ACCOUNTID.
        if (accountId != 0L) {
            criteria = criteria.and(new Criteria(Column.getColumn("DomainInfo", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        }
        // Returns the DOMAINID that getResultObject finds for the criteria, cast to Long.
        return (Long) DBUtilities.getInstance().getResultObject("DomainInfo", criteria, "DOMAINID");
    }
}
