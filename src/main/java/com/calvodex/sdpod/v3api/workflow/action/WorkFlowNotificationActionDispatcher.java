/*
 * Collects the recipient addresses of one workflow notification in separate TO and CC lists.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification action of a workflow: the addresses collected for one notification, by address type.
 */
public class WorkFlowNotificationActionDispatcher
{
	public enum NotificationAddressType
	{
		TO, CC
	}

	public static class NotificationActionDetail
	{
		public List<String> toAddress = new ArrayList<String>();
		public List<String> ccAddress = new ArrayList<String>();

		public List<String> getAddressList(NotificationAddressType addressType)
		{
			// Only CC selects the CC list; TO and null both select the TO list.
			return addressType == NotificationAddressType.CC ? ccAddress : toAddress;
		}
	}
}
