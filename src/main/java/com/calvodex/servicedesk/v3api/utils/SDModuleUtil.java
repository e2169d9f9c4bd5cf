/*
 * Resolves a module name to an SDModule by reading its MODULEID from ModuleDefinition.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Look-up of the help desk's modules (ModuleDefinition).
 */
public class SDModuleUtil {
	/**
	 * The module of that name; 4007 when there is none.
	 */
	public static SDModule getModuleDetails(String moduleName) throws SDPAPIException {
		Object moduleId;
		try {
			moduleId = DBUtilities.getInstance().getResultObject("ModuleDefinition", new Criteria(Column.getColumn("ModuleDefinition", "MODULENAME"), moduleName, QueryConstants.EQUAL), "MODULEID");
		} catch (Exception e) {
			// A database failure becomes an unchecked IllegalStateException, so it passes callers
			// that catch only SDPAPIException.
			throw new IllegalStateException("Cannot read ModuleDefinition", e);
		}
		if (moduleId == null) {
			throw new SDPAPIException("No module " + moduleName, 4007, null);
		}
		// The id is cast to Long, and the name is kept exactly as the caller passed it.
		return new SDModule((Long) moduleId, moduleName);
	}
}
