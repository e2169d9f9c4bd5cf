/*
 * Queries and changes sites (SiteDefinition) through DataAccessUtil. It finds the sites that may
 * be deleted, deactivates one site, and deletes the rows of the tables keyed by its SITEID. The
 * constructor is protected, so instances come from subclasses or from this package.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Sites (SiteDefinition): the ones to delete, deactivating a site and deleting what belongs to it.
 */
public class SiteUtil {
	/**
	 * Each of these tables has a SITEID column, and deleteChildEntity deletes from them in this
	 * order.
	 */
	private static final String[] CHILD_TABLES = {"DepartmentDefinition", "UserSiteMapping", "HolidayDefinition", "OperationalHours"};

	protected SiteUtil() throws Exception {
	}

	/**
	 * The sites of the ids that are not deleted yet and match the criteria (null: all).
	 */
	public DataObject getBaseSiteDOForDelete(Long[] ids, Criteria criteria) throws Exception {
		// Only ids of sites with ISDELETED false are kept, and the caller's criteria is merged in
		// by mergeCriteria.
		Criteria sites = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ids, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("SiteDefinition", APIFrameworkUtil.mergeCriteria(sites, criteria));
	}

	public void deactivateSites(Long siteId) throws Exception {
		// ISACTIVE is set to false on the one site row. The row and its child rows stay in place.
		UpdateQuery query = new UpdateQueryImpl("SiteDefinition");
		query.setUpdateColumn("ISACTIVE", Boolean.FALSE);
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(query);
	}

	/**
	 * Deletes the site's departments, user mappings, holidays and operational hours.
	 */
	public void deleteChildEntity(Long siteId) throws Exception {
		for (String table : CHILD_TABLES) {
			// One delete runs per table. A failure stops the loop, and the tables earlier in the
			// list are already deleted.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "SITEID"), siteId, QueryConstants.EQUAL));
		}
	}
}
