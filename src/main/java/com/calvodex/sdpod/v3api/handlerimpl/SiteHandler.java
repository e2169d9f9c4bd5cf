/*
 * Creates sites with a SiteDefinition row that shares the organisation's id, and deletes them by
 * flagging rows rather than removing them. On add only, convertToDO copies ORG_ID of the
 * SDOrganization row in the converted object into the new row's SITEID, so it relies on the
 * inherited conversion having produced that row. delete loads the site first, then asks
 * MSPSiteUtil; on refusal it returns at once with a 4007 failure and nothing changed. Otherwise
 * the technicians' mappings are handled before the fetched SiteDefinition rows get ISDELETED true
 * and are written in one update.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Iterator;

/**
 * Sites. A new site gets its SiteDefinition row (and with "account" its AccountSiteMapping row). A delete is checked
 * by MSPSiteUtil (an account's default site, sites of accounts an account admin may not use are refused with its
 * message), fixes the technicians' account mappings and marks the site deleted.
 */
public class SiteHandler extends DefaultEntityHandler {
	public SiteHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		if (apiRequest.operation == EntityOperation.ADD) {
			Row site = new Row("SiteDefinition");
			site.set("SITEID", dataObject.getRow("SDOrganization").get("ORG_ID"));
			dataObject.addRow(site);
		}
		return dataObject;
	}

	@Override
	protected APIResult delete(APIRequest apiRequest) throws Exception {
		getBean(apiRequest, apiRequest.entityId);
		MSPSiteUtil siteUtil = MSPSiteUtil.getInstance();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		EntityMessages messages = new EntityMessages();
		// The checker may add its own messages; the 4007 failure is added after them.
		if (!siteUtil.checkDeletionForMSP(apiRequest, messages)) {
			messages.addFailure(new SDPAPIException("The site cannot be deleted", 4007, null));
			er.addMessages(messages);
			return new APIResult(er);
		}
		siteUtil.handleTechAccMappingOnSiteDeleteForMSP(apiRequest);
		DataObject sites = siteUtil.getSiteDOForDeleteForMSP(new Long[]{apiRequest.entityId}, null);
		for (Iterator rows = sites.getRows("SiteDefinition"); rows.hasNext();) {
			((Row) rows.next()).set("ISDELETED", Boolean.TRUE);
		}
		DataAccessUtil.getInstance().update(sites);
		return new APIResult(er);
	}
}
