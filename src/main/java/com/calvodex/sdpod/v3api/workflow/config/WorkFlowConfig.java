/*
 * Declares the notification mode type passed to workflow notification code.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * Settings of a workflow: how a notification node notifies its recipients.
 */
public class WorkFlowConfig
{
	public enum NotificationModeType
	{
	}
}
