/*
 * Filters problem-workflow notification recipients by account before any addresses are added. The
 * account is read from the current thread's MSP scope, each user ID is checked against it with the
 * "problem" eligibility rule, and only accepted users reach the inherited appendUserAddress.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProblemWorkFlowRuleUtil extends ProblemWorkFlowRuleUtil {

    private static Logger logger = Logger.getLogger(MSPProblemWorkFlowRuleUtil.class.getName());


    @Override
    protected void appendUserAddress(List<Long> userIds, WorkFlowConfig.NotificationModeType mode, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionOutput, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType) throws Exception {
        List<Long> validUserIds = new ArrayList<>();
        // The account is read once from thread-local state and applied to every user in the list.
        Long probAccountId = MSPThreadLocal.getAccountId();
        for(Long userId : userIds) {
            if(!MSPDeskUtil.getInstance().isUserEligibleForMail(userId,probAccountId, "problem")){
                logger.log(Level.INFO," Excluding notification for User with ID {0} of unauthorized account for problem with ID {1} ",new Object[]{userId,probAccountId});
                continue;
            }
            validUserIds.add(userId);
        }
        // Only the filtered list is passed on; if every user is rejected, the parent still runs,
        // with an empty list.
        super.appendUserAddress(validUserIds, mode, notificationActionOutput, addressType);
    }
}
