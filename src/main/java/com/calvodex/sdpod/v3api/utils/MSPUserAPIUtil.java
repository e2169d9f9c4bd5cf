package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * User look-ups of the MSP layer for the API.
 */
public class MSPUserAPIUtil {

    private static MSPUserAPIUtil instance = null;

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
        Criteria criteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, 0)
                .and(new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, 0));
        return DBUtilities.getInstance().getResultObject("TechnicianAccountMapping", criteria, "USERID") != null;
    }
}
