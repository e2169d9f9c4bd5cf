package com.adventnet.mspdesk.util;

import java.util.logging.Logger;

/**
 * MSP look-ups across modules: the account of a record (work order, purchase order, task, asset).
 */
public class MSPDeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(MSPDeskUtil.class.getName());

	private static MSPDeskUtil instance = null;

	public static synchronized MSPDeskUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPDeskUtil();
		}
		return instance;
	}
}
