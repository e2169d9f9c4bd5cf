/*
 * Lazily creates one shared instance for user look-ups: account mappings and user types through
 * DBUtilities, and one global setting through ServiceDeskUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * User look-ups of the MSP layer for the API.
 */
public class MSPUserAPIUtil {

    private static MSPUserAPIUtil instance = null;

    /**
     * synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized MSPUserAPIUtil getInstance() {
        if (instance == null) {
            instance = new MSPUserAPIUtil();
        }
        return instance;
    }

    /**
     * Whether the technician is mapped to the account (TechnicianAccountMapping).
     */
    public boolean isTechAssociatedWithAccount(Long accountId, Long userId) throws Exception {
        // Account and user must both match one mapping row; any USERID found counts as mapped, and
        // none counts as not mapped.
        Criteria criteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, QueryConstants.EQUAL));
        return DBUtilities.getInstance().getResultObject("TechnicianAccountMapping", criteria, "USERID") != null;
    }

    /**
     * Whether organisation users count as contacts: GlobalConfig ("SCP", "OrganizationUserAsContact").
     */
    public boolean isOrganizationUserAsContact() throws Exception {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SCP", "OrganizationUserAsContact");
    }

    /**
     * The SDUser.TYPEID of a user type ("Technician", "Requester", "Contact", "OrganizationUser").
     */
    public Long getSDUserTypeID(String typeName) throws Exception {
        // Returns the TYPEID of the SDUserType row whose TYPENAME equals typeName exactly, cast to
        // Long.
        return (Long) DBUtilities.getInstance().getResultObject("SDUserType", new Criteria(Column.getColumn("SDUserType", "TYPENAME"), typeName, QueryConstants.EQUAL), "TYPEID");
    }
}
