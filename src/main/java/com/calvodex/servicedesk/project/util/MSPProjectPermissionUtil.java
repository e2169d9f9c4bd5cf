/*
 * Answers a project permission question for the signed-in user, using one shared instance.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Project permissions of the signed-in user in the MSP layer.
 */
public class MSPProjectPermissionUtil {

    private static MSPProjectPermissionUtil instance = null;

    public static synchronized MSPProjectPermissionUtil getInstance() {
        if (instance == null) {
            instance = new MSPProjectPermissionUtil();
        }
        return instance;
    }

    /**
     * Administrators (SDAdmin) see the projects of every account.
     */
    public boolean checkAccessForViewAllProjects() throws Exception {
        // True only when ServiceDeskUtil reports the SDAdmin role for the current user; every
        // other role gets false.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }
}
