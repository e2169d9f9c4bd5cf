/*
 * Wraps each add, update and delete of an additional field in calls to an agent chosen by the
 * field's category, and limits listings to rows that have a CONTEXT. handleOperation loads the
 * stored bean when an id is given, takes the category from the input or else from the stored bean,
 * and builds the agent. fieldsAuthorization runs before the inherited operation and
 * fieldsPostDBOperations after it. GET and named convenience operations pass straight through
 * without any agent. convertToDO fills a new field's columns from its category and agent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.DefaultUDFAgent;

/**
 * Additional fields (UDF) of the entities (EntityFieldDefinition rows with a context). Each change runs through
 * the agent of the field's category (named under "agents" in the entity definition): its check before, its
 * follow-up after.
 */
public class UDFFieldHandler extends DefaultEntityHandler {
	public UDFFieldHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (apiRequest.operation == EntityOperation.GET || !apiRequest.convenienceOperationName.isEmpty()) {
			return super.handleOperation(apiRequest);
		}
		// The stored bean is read before the change, so the event can carry the state it replaces.
		EntityBeanObject oldBean = apiRequest.entityId == null ? null : getBean(apiRequest, apiRequest.entityId);
		EntityBeanObject bean = apiRequest.operation == EntityOperation.DELETE ? null : apiRequest.inputData.getCurrentBeanObject();
		// An update without "category" falls back to the stored bean; an add without it has
		// neither and fails with 4012.
		EntityBeanObject categoryBean = bean != null && bean.has("category") ? bean : oldBean;
		if (categoryBean == null) {
			throw new SDPAPIException("No category", 4012, "category");
		}
		DefaultUDFAgent agent = getAgent(categoryBean.getString("category"));
		agent.fieldsAuthorization(apiRequest.authInfo, bean, apiRequest);
		APIResult result = super.handleOperation(apiRequest);
		// Reached only when the inherited operation did not throw; valueOf needs the operation to
		// be named ADD, UPDATE or DELETE.
		agent.fieldsPostDBOperations(new EntityEvent(EventType.valueOf(apiRequest.operation.name()), bean, oldBean));
		return result;
	}

	private DefaultUDFAgent getAgent(String category) throws Exception {
		// A category missing from "agents" gets DefaultUDFAgent itself; a named class needs a
		// public constructor that takes the category.
		String className = entity.getDefinition().getJSONObject("agents").optString(category, DefaultUDFAgent.class.getName());
		return (DefaultUDFAgent) Class.forName(className).getConstructor(String.class).newInstance(category);
	}

	/**
	 * A new field gets the context of its category, its agent's foreign-key rule, and the thread's help desk, or
	 * none (all help desks) when the agent set "global_add".
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		if (apiRequest.operation == EntityOperation.ADD) {
			EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
			String category = bean.getString("category");
			Row row = dataObject.getRow("EntityFieldDefinition");
			// E.g. the category "request" gives the context "requestudf_fields".
			row.set("CONTEXT", category + "udf_fields");
			row.set("FK_CONSTRAINT", getAgent(category).getFKConstraint(Entity.getByName(category).getTableName(), bean));
			row.set("HELPDESKID", "true".equals(MDHThreadLocal.getAdditionalInfo("global_add")) ? null : MDHThreadLocal.getHelpdesk());
		}
		return dataObject;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Merged with AND into any criteria already on the query.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("EntityFieldDefinition", "CONTEXT"), null, QueryConstants.NOT_EQUAL)));
	}
}
