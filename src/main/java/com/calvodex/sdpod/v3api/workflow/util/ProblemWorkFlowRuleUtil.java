package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Map;

/**
 * Rules of problem workflows: whom a notification node of the workflow notifies.
 */
public class ProblemWorkFlowRuleUtil
{
	/**
	 * The addresses of the users to notify, by address type.
	 */
	public WorkFlowNotificationActionDispatcher.NotificationActionDetail getNotificationActionDetail(Map<WorkFlowNotificationActionDispatcher.NotificationAddressType, List<Long>> userIds, WorkFlowConfig.NotificationModeType mode) throws Exception
	{
		WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionOutput = new WorkFlowNotificationActionDispatcher.NotificationActionDetail();
		for (Map.Entry<WorkFlowNotificationActionDispatcher.NotificationAddressType, List<Long>> entry : userIds.entrySet()) {
			appendUserAddress(entry.getValue(), mode, notificationActionOutput, entry.getKey());
		}
		return notificationActionOutput;
	}

	/**
	 * Adds the e-mail addresses of the users to the address list of the type.
	 */
	protected void appendUserAddress(List<Long> userIds, WorkFlowConfig.NotificationModeType mode, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionOutput, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType) throws Exception
	{
		for (Long userId : userIds) {
			String emailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
			if (emailId != null) {
				notificationActionOutput.getAddressList(addressType).add(emailId);
			}
		}
	}
}
