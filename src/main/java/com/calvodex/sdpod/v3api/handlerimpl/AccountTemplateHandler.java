/*
 * Adapts the generic template handling to account templates. Under an SCP license, a template
 * whose id matches the "subaccounts" template is treated as a "subaccount" entity, and that name
 * decides which key is read and rewritten during JSON conversion. The convenience operations
 * accounts and account_info, plus subaccounts under SCP, are turned into a template id and
 * answered by an internal GET on account_template. DELETE is rejected in handleAPICall; every
 * other request goes to TemplateHandler, with the template criteria extended under SCP when the
 * request has no entity id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler class for Account Template entities. Extends TemplateHandler with
 * account-specific behavior: convenience templates (accounts, account_info,
 * subaccounts), SCP license handling, and default value handling.
 */
public class AccountTemplateHandler extends TemplateHandler {
	/**
	 * Shared logger; the lookup and API failures below are logged at INFO and not rethrown.
	 */
	private static Logger logger = Logger.getLogger(AccountTemplateHandler.class.getName());

	public AccountTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	public String getEntityNameForTemplate() {
		// Without an SCP license the result is always "account". With one, the request's entity id
		// is checked first and then the URI context's; a match on either gives "subaccount".
		if (ServiceDeskUtil.isSCPLicense()) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			if (apiRequest != null && isSubAccountTemplate(apiRequest.entityId)) {
				return "subaccount";
			}
			URIParseResult uriParseResult = APIContext.getURIContext();
			if (uriParseResult != null && isSubAccountTemplate(uriParseResult.entityId)) {
				return "subaccount";
			}
		}
		return "account";
	}

	private boolean isSubAccountTemplate(Long templateId) {
		if (!ServiceDeskUtil.isSCPLicense()) {
			return false;
		}
		try {
			// Gives false when the ids differ, when templateId is null, or when the lookup throws
			// (a null lookup result throws here and is caught), so a failed lookup falls back to
			// "account".
			return AccountUtil.getInstance().getAccountTemplateId("subaccounts").equals(templateId);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isSubAccountTemplate : {0}", e.getMessage());
		}
		return false;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// "subaccounts" counts as a convenience operation only under SCP; without the license it
		// falls through to the base handler.
		if ("accounts".equals(convenienceOperationName) || "account_info".equals(convenienceOperationName)
				|| (ServiceDeskUtil.isSCPLicense() && "subaccounts".equals(convenienceOperationName))) {
			Long templateId = AccountUtil.getInstance().getAccountTemplateId(convenienceOperationName);
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account_template");
			try {
				// Fetches the template by the resolved id for the caller's user; on success its
				// result is returned as is.
				APIRequest tempReq = SDPAPIUtil.invokeGetAPI("account_template", templateId, null, apiRequest.userId, false, false, true, null);
				if (SDPAPIUtil.isAPICallSuccessfull(tempReq)) {
					return tempReq.result;
				}
				else {
					logger.log(Level.INFO, "failed to invoke get API call in acc temp hand");
					if (tempReq.er != null) {
						JSONObject errorJson = tempReq.er.getResultJSON(EntityOperation.GET);
						if (errorJson != null && errorJson != JSONObject.NULL) {
							logger.log(Level.INFO, "errorJson : {0}", errorJson.toString());
						}
					}
					// A failed inner call produces a 4004 failure plus the inner response's
					// messages, all reported under account_template.
					em.addFailure(new SDPAPIException(4004));
					er.addMessages(tempReq.er.getMessages());
				}
			} catch (Exception e) {
				// Exceptions from the lookup or the inner call become failures in the response
				// instead of escaping the method.
				em.addFailure(e);
			}
			er.addMessages(em);
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject eob = super.convertToJSON(apiRequest, dobj);
		String entityName = getEntityNameForTemplate();
		// Post-processing runs only when the converted object holds a non-null value under the
		// current entity name.
		if (entityName != null && eob != null && eob!=JSONObject.NULL && eob.has(entityName) && !eob.isNull(entityName)) {
			EntityBeanObject entityObj = eob.getEntityBeanObject(entityName);
			if(entityObj.has("domain_name") && !entityObj.isNull("domain_name")){
				Object defDomain = entityObj.get("domain_name");
				// A default stored as the literal string "[]" becomes a real empty array, so
				// "domain_name":"[]" turns into "domain_name":[].
				if(defDomain instanceof String && "[]".equals(defDomain.toString())){
					entityObj.put("domain_name", new JSONArray());
				}
			}
			
			// Under SCP, an account's manager is cut down to a temporary bean that keeps only its
			// id and name.
			if (ServiceDeskUtil.isSCPLicense() && "account".equals(entityName) && entityObj.has("account_manager") && !entityObj.isNull("account_manager")) {
				EntityBeanObject accountManagerBean = entityObj.getEntityBeanObject("account_manager");
				EntityBeanObject newAMBean = EntityBeanUtil.getTempObject("account_manager", accountManagerBean.getId());
				newAMBean.put("name", accountManagerBean.get("name"));
				entityObj.put("account_manager", newAMBean);
			}

			// Applies only to a subaccount update whose input body carries a non-null
			// accountudf_fields object.
			if (ServiceDeskUtil.isSCPLicense() && "subaccount".equals(entityName)
					&& EntityOperation.UPDATE.equals(apiRequest.operation) 
					&& apiRequest.inputData!=null 
					&& apiRequest.inputData.getCurrentBeanObject()!=null 
					&& apiRequest.inputData.getCurrentBeanObject()!=JSONObject.NULL 
					&& apiRequest.inputData.getCurrentBeanObject().has(entityName) && !apiRequest.inputData.getCurrentBeanObject().isNull(entityName)
					&& apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).has("accountudf_fields") && !apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).isNull("accountudf_fields")) {
				
				JSONObject udfObj = apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).getJSONObject("accountudf_fields");
				if(udfObj!=JSONObject.NULL && !udfObj.isEmpty()){
					Iterator<String> it = udfObj.keys();
					while(it.hasNext()) {
						String key = it.next();
						// Picklist UDFs sent as the string "{}" or as an empty object are cleared,
						// e.g. {"udf_pick_1":{}} becomes {"udf_pick_1":null}; other keys are left
						// untouched.
						if(key.startsWith("udf_pick_") && !udfObj.isNull(key)) {
							Object val = udfObj.get(key);
							if(val instanceof String && "{}".equals(val.toString())) {
								udfObj.put(key, JSONObject.NULL);
							} else if(val instanceof JSONObject) {
								JSONObject valJson = (JSONObject)val;
								if(valJson==null || valJson==JSONObject.NULL || valJson.isEmpty()) {
									udfObj.put(key, JSONObject.NULL);
								}
							}
						}
					}
					// The cleaned fields are written back into the request input, not into the
					// converted output.
					apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).put("accountudf_fields", udfObj);
				}
			}
			// Stores the adjusted entity object back under its name before returning.
			eob.put(entityName, entityObj);
		}
		return eob;
	}

	@Override
	protected void setDefaultValueInDO(DataObject templateDO, String fieldName, Object fieldValue, LayoutField layoutField, BidiMap<Long, String> entityFieldMap) throws DataAccessException {
		// A null default for a multiselect account UDF becomes an empty array before the base
		// class stores it.
		if (layoutField != null && "accountudf_fields".equals(layoutField.getContext()) && fieldName != null && fieldName.startsWith("udf_multiselect_") && fieldValue == null) {
			fieldValue = new JSONArray();
		}
		super.setDefaultValueInDO(templateDO, fieldName, fieldValue, layoutField, entityFieldMap);
	}

	@Override
	protected Criteria getModuleCriteriaForTemplate() throws SDPAPIException {
		Criteria retCrit = super.getModuleCriteriaForTemplate();
		APIRequest apiRequest =  APIContext.getAPIRequest();
		// When the request names a template id, the base criteria are returned unchanged.
		if(apiRequest!=null && apiRequest.entityId!=null){
			return retCrit;
		}
		if(ServiceDeskUtil.isSCPLicense()) {
			SDModule module = SDModuleUtil.getModuleDetails("subaccount");
			// Otherwise, under SCP, the base criteria are merged with a match on the subaccount
			// module's id in TemplateDefinition.ENTITY_ID.
			retCrit = APIFrameworkUtil.mergeCriteria(retCrit, new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL),false);
		}
		return retCrit;
	}
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception{
		// DELETE fails with error 4007 before the base handler runs; a null request is passed on
		// to super.
		if(request!=null && EntityOperation.DELETE.equals(request.operation)) {
			throw new SDPAPIException(4007, "Delete operation is not supported for Account Templates");
		}
		super.handleAPICall(request);
	}
}
