/*
 * Builds the recipient lists of notification nodes in problem workflows from user ids.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

/**
 * Rules of problem workflows: whom a notification node of the workflow notifies.
 */
public class ProblemWorkFlowRuleUtil
{
	/**
	 * Adds the e-mail addresses of the users to the address list of the type.
	 */
	protected void appendUserAddress(List<Long> userIds, WorkFlowConfig.NotificationModeType mode, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionOutput, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType) throws Exception
	{
		// Users are handled in the given order; a user without an e-mail address is skipped, and a
		// repeated address is added again because the target is a plain list.
		for (Long userId : userIds) {
			String emailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
			if (emailId != null) {
				notificationActionOutput.getAddressList(addressType).add(emailId);
			}
		}
	}
}
