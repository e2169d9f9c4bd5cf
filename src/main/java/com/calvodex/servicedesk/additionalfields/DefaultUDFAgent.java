/*
 * Default agent for a category's additional fields: changes to fields and to options both require
 * the HelpdeskConfig role, the post-save steps do nothing, and every value gets the cascade
 * foreign-key rule. The category passed to the constructor is not kept.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * The additional fields (UDF) of one category (the entity they extend): who may change them, what follows a
 * change, and the foreign-key rule of their values. Categories name their agent in v3-entities.json.
 */
public class DefaultUDFAgent {
	public DefaultUDFAgent(String category) {
	}

	/**
	 * Only help-desk configurers (HelpdeskConfig) add, change or delete additional fields.
	 */
	public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// Checks the user recorded on the API request; without the role the call fails with
		// SDPAPIException code 4002.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", apiRequest.userId)) {
			throw new SDPAPIException(4002);
		}
	}

	public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// Options are guarded by exactly the same role check as fields.
		fieldsAuthorization(authInfo, beanObj, apiRequest);
	}

	public void fieldsPostDBOperations(EntityEvent eventObj) {
	}

	public void optionsPostDBOperations(EntityEvent eventObj, boolean isImported) {
	}

	/**
	 * Values of a field die with the record they refer to ("cascade").
	 */
	public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
		// The reverse lookup of "cascade" gives 1; tableName and udfBean never change the result.
		return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("cascade");
	}
}
