/*
 * Keeps the rows that link a template entity to account groups in step, and rebuilds a request
 * template through the v2 API so that its defaults fit the accounts behind its groups. getInstance
 * caches one instance per entity name. The constructor reads the table and column names from the
 * entity's identifier field and from the account_group collection field. mapEntityToAccountGroup
 * adds one map row per group to the caller's DataObject or, on update, deletes stale rows directly
 * and adds only the new ones. invokeUpdateAPI fetches the template, trims fields, filters user
 * groups and defaults against the accounts, then runs an update inside a scoped thread-local map.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTemplateAccountGroupUtil {

	protected static final Logger LOGGER = Logger.getLogger(MSPTemplateAccountGroupUtil.class.getName());
	/**
	 * Cache keyed by entity name; it is a plain HashMap, so reads and writes must go through the
	 * synchronized getInstance.
	 */
	private static HashMap<String, MSPTemplateAccountGroupUtil> mspTemplateAccountGroupUtilInstances = new HashMap<String, MSPTemplateAccountGroupUtil>();

	protected String parentTable, parentTableIdColumn, agMapTable = "", agMapEntityIdColumn = "", agMapGroupIDColumn = "";
	protected Entity entity;
	protected MSPTemplateAccountGroupUtil(String entityName) {
		entity = Entity.getByName(entityName);
		Field idField = entity.getIdentifierField();
		Field agField = EntityFields.getCollectionFieldFromParentEntity(Entity.getByName("account_group"), entity);
		parentTable = idField.getTableName();
		parentTableIdColumn = idField.getColumnName();
		agMapTable = agField.getTableName();
		agMapGroupIDColumn = agField.getColumnName();
		// The entity-id column of the map table reuses the parent's identifier column name, so
		// both tables must use the same column name.
		agMapEntityIdColumn = idField.getColumnName();
	}

	/**
	 * Synchronized so two threads asking for the same uncached name build and store a single
	 * instance; construction runs under the lock.
	 */
	public static synchronized MSPTemplateAccountGroupUtil getInstance(String entityName) throws Exception {
		/*
		 * Return existing object
		 * 		else
		 * Create a new instance and return the created instance
		 */
		if(mspTemplateAccountGroupUtilInstances .containsKey(entityName)) {
			return mspTemplateAccountGroupUtilInstances.get(entityName);
		}
		else {
			MSPTemplateAccountGroupUtil mspAGUtilInstance = new MSPTemplateAccountGroupUtil(entityName);
			mspTemplateAccountGroupUtilInstances.put(entityName, mspAGUtilInstance);
			return mspAGUtilInstance;
		}
	}

	public void mapEntityToAccountGroup(DataObject dobj, String[] accountGroupIds, String module, Boolean isUpdate) throws DataAccessException, Exception {
		// The set drops duplicate ids, so {"5","5"} yields one map row; isUpdate is unboxed below
		// and must not be null.
		Set<String> accountGroupIdsSet = new HashSet<>(Arrays.asList(accountGroupIds));
		if(isUpdate) {
			updateAccountGroupMapping(dobj, accountGroupIdsSet);
		}
		else {
			addAccountGroupMapping(dobj, accountGroupIdsSet);
		}
	}

	public void deleteAccountGroupMapping(DataObject dobj, String module) throws Exception {
		// The delete goes straight through ResourcesUtil rather than through dobj and removes
		// every map row for this entity id.
		Long entityId = (Long)dobj.getFirstValue(parentTable, parentTableIdColumn);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(agMapTable, agMapEntityIdColumn), entityId, QueryConstants.EQUAL));
	}

	/**
	 * Rows are only added to the caller's DataObject; a failed addRow is logged and the loop moves
	 * on, while a non-numeric id throws NumberFormatException out of the method.
	 */
	private void addAccountGroupMapping(DataObject dobj, Set<String> accountGroupIds) throws DataAccessException {
		for(String accountGroupIdStr : accountGroupIds) {
			Long accountGroupId = Long.valueOf(accountGroupIdStr);
			Row agMapRow = new Row(agMapTable);
			agMapRow.set(agMapEntityIdColumn, dobj.getFirstValue(parentTable, parentTableIdColumn));
			agMapRow.set(agMapGroupIDColumn, accountGroupId);
			try {
				dobj.addRow(agMapRow);
			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE, "Exception happens while adding new account group mapping row: {0} Exception {1}", new Object[]{agMapRow, dae.getMessage()});
			}
		}

	}

	private void updateAccountGroupMapping(DataObject dobj, Set<String> accountGroupIds) throws Exception {
		Long entityId = (Long)dobj.getFirstValue(parentTable, parentTableIdColumn);
		// Existing groups come back keyed by id; they are turned into strings so they compare with
		// the incoming string ids.
		Set<String> oldAccountGroupIds = MSPAGMappingUtil.getInstance(entity).getAccountGroupsForEntity(entityId).keySet().stream().map(key -> String.valueOf(key)).collect(Collectors.toSet());
		Set<String> removedAccountGroupIds = new HashSet<>(oldAccountGroupIds);
		// Removed is old minus new: old {1,2,3}, new {2,4} gives {1}.
		removedAccountGroupIds.removeAll(accountGroupIds);
		Criteria delCrit = new Criteria(Column.getColumn(agMapTable, agMapEntityIdColumn), entityId, QueryConstants.EQUAL);
		// The IN list holds only the removed ids, and the first criterion limits the delete to
		// this entity.
		delCrit = delCrit.and(new Criteria(Column.getColumn(agMapTable, agMapGroupIDColumn), removedAccountGroupIds.toArray(), QueryConstants.IN));
		// Deleting the account groups that are no longer associated
		ResourcesUtil.getInstance().delete(delCrit);
		// This mutates the set passed in, leaving new minus old ({4} in the example), so kept
		// groups are not added twice.
		accountGroupIds.removeAll(oldAccountGroupIds);
		addAccountGroupMapping(dobj, accountGroupIds);
	}

	public void invokeUpdateAPI(String entityName, Long templateId) throws Exception {
		try {
			// Only the API entity name changes; the GET result is still read under the singular
			// request_template key below.
			if("request_template".equals(entityName)) {
				entityName = "request_templates";
			}
			JSONObject entityBean = new JSONObject();
			entityBean.put(entityName, new JSONObject());
			JSONObject getAPIResult = invokeAPIV2Operation("GET", entityBean, entityName, templateId);
			JSONObject entityData = getAPIResult.getJSONObject("request_template");
			// These attributes are stripped so they are not sent back in the update payload.
			entityData.remove("is_enabled");
			entityData.remove("inactive");
			entityData.remove("task_templates");
			entityData.remove("created_time");
			entityData.remove("available_account_groups");
			entityData.remove("associated_accounts");
			entityData.remove("image_token");
			Iterator<String> keysetIter = entityData.keySet().iterator();
			/*
			 * Removing all the top-level attributes whose value is an empty JSON object.
			 */
			while (keysetIter.hasNext()) {
				String key = keysetIter.next();
				Object data = entityData.get(key);
				if (data instanceof JSONObject && ((JSONObject) data).isEmpty()) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the key set.
					keysetIter.remove();
				}
			}
			// Remove the empty icon attribute
			if (entityData.has("icon") && !entityData.getJSONObject("icon").has("id")) {
				entityData.remove("icon");
			}
			// take associated account groups
			JSONArray accountGroupJSONArray = entityData.getJSONArray("associated_account_groups");
			ArrayList<String> accountGroupIdArray = convertJSONArraytoList(accountGroupJSONArray, "id");
			// convertJSONArraytoList returns strings, so each id is parsed back to Long for the
			// account lookup.
			Long[] accountGroupIds = accountGroupIdArray.stream().map(Long::valueOf).toArray(Long[]::new);
			// resolve associated accounts
			Long [] accountsIds = MSPAccountGroupUtil.getInstance().getAccountIdsOfAccountGroups(accountGroupIds);
			// get user groups
			JSONArray userGroups = entityData.getJSONArray("user_groups");
			// An empty user_groups array is left as it is; otherwise only groups that belong to
			// the resolved accounts are kept.
			if (!userGroups.isEmpty()) {
				ArrayList<String> userGroupIds = convertJSONArraytoList(userGroups, "id");
				Map accUgsMap = AccountUtil.getInstance().getUsergroupsForAccounts(accountsIds);
				List<String> accUgIds = new ArrayList<>();
				// The map's keys are the user-group ids, collected as strings to match the
				// template ids.
				accUgsMap.forEach((key, value) -> accUgIds.add(key.toString()));
				// Template groups [7,9] and account groups {9,12} keep only 9, rebuilt below as
				// [{"id":"9"}] with a string id.
				userGroupIds.retainAll(accUgIds);
				userGroups = new JSONArray();
				for (String ugID : userGroupIds) {
					JSONObject ug = new JSONObject();
					ug.put("id", ugID);
					userGroups.put(ug);
				}
				entityData.put("user_groups", userGroups);
			}
			JSONObject default_values = entityData.getJSONObject("request");
			// default_values is pruned in place; the put below stores the same object.
			reqTemplateFieldsDefaultvaluesValidation(default_values, accountsIds);
			entityData.put("request", default_values);
			entityBean.put(entityName, entityData);
			Map inputMap = new HashMap();
			// ArrayList.toString gives "[1, 2]", and removing the spaces leaves "[1,2]".
			inputMap.put("associated_account_groups", accountGroupIdArray.toString().replaceAll(" ", ""));
			inputMap.put("associated_accounts", new JSONArray(accountsIds));
			inputMap.put("select_allaccounts", false);
			SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(inputMap, false);
			// getCurrentMap returns a copy, so adding the wrapper under "17" leaves the live map
			// untouched, and run restores the previous map after the update.
			HashMap newResources = MSPThreadLocalScope.getCurrentMap();
			newResources.put("17", reqWrapper);
			// entityName is reassigned above, so the lambda needs an effectively final copy.
			String finalEntityName = entityName;
			MSPThreadLocalScope.run(newResources, () -> {
				invokeAPIV2Operation("update", entityBean, finalEntityName, templateId);
			});
		} catch (Exception e) {
			// Any failure in the fetch, filtering or update is logged here, and the method returns
			// normally.
			LOGGER.log(Level.SEVERE, "Exception happens while handling account group template mapping during account group update: {0}", e);
		}
	}

	/**
	 * The entity input array holds just the entity's object from inputJson; for the GET call that
	 * object is empty.
	 */
	private JSONObject invokeAPIV2Operation(String operationType, JSONObject inputJson, String entity, Long entityID) throws Exception
	{
		SDPAPIForm apiForm = new SDPAPIForm();
		apiForm.setOperationName(operationType);
		apiForm.setEntity(entity);
		apiForm.setEntityID(entityID);
		apiForm.setAPIInputData(inputJson);
		JSONArray inputJSONArray = new JSONArray();
		inputJSONArray.put(inputJson.getJSONObject(entity));
		apiForm.setEntityInputArray(inputJSONArray);
		SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(entity, apiForm);
		// The executor is attached only if the lookup did not already set one on the form.
		if (apiForm.getModuleExecutor() == null) {
			apiForm.setModuleExecutor(moduleExecutor);
		}
		// The operation runs only when input validation passes; either way the form's output JSON
		// is returned.
		if (SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm)) {
			moduleExecutor.invokeOperation();
		}
		return apiForm.getOutputJson();
	}

	/**
	 * A category not offered to these accounts is removed together with its subcategory and item.
	 */
	private void reqTemplateFieldsDefaultvaluesValidation(JSONObject default_values, Long[] accounts) throws Exception {
		if (default_values.has("category")) {
			Map accCategories = MSPDeskUtil.getInstance().getCategoryHash(accounts, true, true);
			// The id is read with getLong, so the category map's keys are matched as Long values.
			if(!accCategories.containsKey(default_values.getJSONObject("category").getLong("id"))) {
				default_values.remove("category");
				default_values.remove("subcategory");
				default_values.remove("item");
			}
		}
		// Site is always removed, and group and technician go with it, so the support-group check
		// below runs only when there was no site default.
		if (default_values.has("site")) {
			default_values.remove("site");
			if (default_values.has("group")) {
				default_values.remove("group");
				default_values.remove("technician");
			}
		}

		if (default_values.has("group")) {
			JSONArray accSupportGroups = AccountUtil.getInstance().getSupportGroupForAccount(accounts, true);
			ArrayList<String> accSupportGroupsIds = convertJSONArraytoList(accSupportGroups, "id");
			// check for support group availability
			if (!accSupportGroupsIds.contains(default_values.getJSONObject("group").optString("id"))) {
				default_values.remove("group");
				default_values.remove("technician");
			}
		}
	}

	/**
	 * Collects attrName from each JSON object, or the string form of each Long element; other
	 * element types are skipped, and an object without attrName throws.
	 */
	private ArrayList<String> convertJSONArraytoList(JSONArray jsonArray, String attrName) {
		ArrayList<String> fieldList = new ArrayList<>();
		for(int i = 0; i < jsonArray.length(); i++) {
			Object jsonObj = jsonArray.get(i);
			if(jsonObj instanceof JSONObject) {
				JSONObject json_obj = (JSONObject) jsonObj;
				String attr_value = json_obj.get(attrName).toString();
				fieldList.add(attr_value);
			}
			else if(jsonObj instanceof Long) {
				fieldList.add(jsonObj.toString());
			}
		}
		return fieldList;
	}
}
