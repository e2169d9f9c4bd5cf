/*
 * Lists the network addresses and domain names used for scanning, filtered by account. Both lists
 * go through getValues, which reads one column of NetworkInfo or DomainInfo and picks the account
 * filter, while getAllDomainDetails returns every DomainInfo row unfiltered. One shared instance
 * comes from getInstance.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

/**
 * Windows domains and networks that discovery scans, by account.
 */
public class MSPScanUtil {

    private static MSPScanUtil mspScanUtil = null;

    public static synchronized MSPScanUtil getInstance() {
        if (mspScanUtil == null) {
            mspScanUtil = new MSPScanUtil();
        }
        return mspScanUtil;
    }

    /**
     * Network addresses of the account; for null or 0, of every account the user may use.
     */
    public ArrayList getNetwork(Long accountId) throws Exception {
        return getValues("NetworkInfo", "NETWORKADDRESS", accountId);
    }

    /**
     * Domain names of the account; for null or 0, of every account the user may use.
     */
    public ArrayList getDomains(Long accountId) throws Exception {
        return getValues("DomainInfo", "DOMAINNAME", accountId);
    }

    private ArrayList getValues(String table, String column, Long accountId) throws Exception {
        Criteria criteria = null;
        // null and 0 both mean no single account; the null test comes first so the comparison with
        // 0L never unboxes a null Long.
        if (accountId != null && accountId != 0L) {
            criteria = new Criteria(Column.getColumn(table, "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Object[] accountIds = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray();
            criteria = new Criteria(Column.getColumn(table, "ACCOUNTID"), accountIds, QueryConstants.IN);
        }
        // The result is copied into a new ArrayList, so each caller gets its own list.
        return new ArrayList(DBUtilities.getInstance().getResultVector(table, criteria, column));
    }

    /**
     * Every DomainInfo row.
     */
    public DataObject getAllDomainDetails() throws Exception {
        return DataAccessUtil.getInstance().get("DomainInfo", null);
    }
}
