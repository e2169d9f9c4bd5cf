/*
 * Answers requester and department questions through a lazily created shared instance that
 * delegates to ServiceDeskUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Look-ups of the user administration.
 */
public class UserAdminUtil {

    private static UserAdminUtil instance = null;

    /**
     * The method is synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized UserAdminUtil getInstance() {
        if (instance == null) {
            instance = new UserAdminUtil();
        }
        return instance;
    }

    /**
     * Whether the user is a requester, that is not a technician.
     */
    public boolean isRequester(Long userId) throws Exception {
        // Every user whom isTechnicianCheck does not count as a technician is reported as a
        // requester.
        return !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /**
     * Manager role of a requester who sees the requests of the whole account.
     */
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;

    /**
     * The user's department (RequesterAccountMapping.DEPTID), or null.
     */
    public Long getUserDepartment(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserDeptID(userId);
    }
}
