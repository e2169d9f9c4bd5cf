/*
 * Reads which service plans a top-up plan is tied to, through one shared, lazily created instance;
 * getServicePlans joins the mapping table to ServicePlan and returns the plans' ids and names as a
 * map.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Top-up plans of the MSP billing: extra hours that can be bought on top of service plans.
 */
public class TopUpPlanUtil
{
	/**
	 * Created on the first getInstance call and then kept; the class holds no other state.
	 */
	private static TopUpPlanUtil instance = null;

	public static synchronized TopUpPlanUtil getInstance()
	{
		if (instance == null) {
			instance = new TopUpPlanUtil();
		}
		return instance;
	}

	/**
	 * The service plans mapped to a top-up plan: service plan id to plan name.
	 */
	public HashMap getServicePlans(Long topUpPlanId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("TopUpServicePlanMapping"));
		query.addJoin(new Join("TopUpServicePlanMapping", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		// The filter is on the mapping's TOPUPPLANID, but only ServicePlan columns are selected,
		// so only ServicePlan rows come back; an unmapped id gives an empty map, not null, and a
		// plan id seen twice keeps one entry.
		query.setCriteria(new Criteria(Column.getColumn("TopUpServicePlanMapping", "TOPUPPLANID"), topUpPlanId, QueryConstants.EQUAL));
		DataObject plans = DataAccessUtil.getInstance().get(query);
		HashMap servicePlans = new HashMap();
		Iterator rows = plans.getRows("ServicePlan");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			servicePlans.put(row.get("SERVICEPLANID"), row.get("PLANNAME"));
		}
		return servicePlans;
	}
}
