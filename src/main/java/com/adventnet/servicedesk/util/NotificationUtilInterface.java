/*
 * Implementations map a user id and a notification type to the address that user is notified at.
 */
package com.adventnet.servicedesk.util;

/**
 * The help-desk notification helper that NotificationFactory asks for the address a user is notified at.
 */
public interface NotificationUtilInterface
{
	public String getNotifyToAddress(Long userId, String type) throws Exception;
}
