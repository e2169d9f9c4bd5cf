/*
 * Resolves where a notification to a user goes: the user's e-mail address from ServiceDeskUtil,
 * whatever notification type is asked for.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The help desk's notification look-ups in the MSP layer.
 */
public class MSPHdNotificationUtil implements NotificationUtilInterface
{
	/**
	 * The user's e-mail address, the one kind of notification address there is.
	 */
	public String getNotifyToAddress(Long userId, String type) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserEMailID(userId);
	}
}
