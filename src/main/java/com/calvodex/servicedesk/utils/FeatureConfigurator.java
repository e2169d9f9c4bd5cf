/*
 * Public static, non-final flags, so any code can change them at run time.
 */
package com.calvodex.servicedesk.utils;

/**
 * Features of this build that can be switched on or off.
 */
public class FeatureConfigurator
{
	public static boolean IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED = true;

	public static boolean IS_CHILD_REQUEST_ENABLED = false;
}
