/*
 * Answers three questions about help desks: the fixed default id, whether more than one help desk
 * is set up, and the id-to-name map of all help desks read from the database.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of the multi-help-desk layer.
 */
public class MDHSettings
{
	private static MDHSettings instance = null;

	public static synchronized MDHSettings getInstance()
	{
		if (instance == null) {
			instance = new MDHSettings();
		}
		return instance;
	}

	/**
	 * The default help desk: without a multi-help-desk setup the only one, id 1 (the HELPDESKID columns'
	 * default).
	 */
	public Long getDefaultHelpdeskId()
	{
		// Always 1, whatever isMDHSetup returns.
		return 1L;
	}

	/**
	 * Whether several help desks are set up (GlobalConfig MDH / MDH_SETUP).
	 */
	public boolean isMDHSetup() throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MDH", "MDH_SETUP");
	}

	/**
	 * The help desks (HelpDeskDetails): id to name.
	 */
	public Map<Long, String> getAllHelpdeskNames() throws Exception
	{
		// LinkedHashMap keeps the order in which rows are read; a repeated HELPDESKID keeps the
		// last name read.
		Map<Long, String> helpdesks = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get("HelpDeskDetails", null).getRows("HelpDeskDetails"); rows.hasNext();) {
			Row row = (Row) rows.next();
			helpdesks.put(row.getLong("HELPDESKID"), row.getString("NAME"));
		}
		return helpdesks;
	}
}
