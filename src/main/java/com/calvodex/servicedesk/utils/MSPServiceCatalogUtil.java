/*
 * Resolves service-catalog approval workflows and service-category visibility per account on top
 * of the inherited ServiceCatalogUtil behaviour. A template's workflow is a ServiceTempAccMapping
 * row holding its approval flags and SLA, keyed by template and account, where a null ACCOUNTID is
 * the default workflow. That row owns up to five TempAccToApproveMapping stages, and each stage
 * points through an EscalateToMediator id to its EscalateToN approver rows. Account context comes
 * from the servlet request or the MSPThreadLocal map, and several overrides rerun the superclass
 * call inside MSPThreadLocalScope.run with a replaced map, so the inherited queries see a
 * different account. Services-per-account lists and default-workflow template ids are cached
 * against the tables they are read from.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPServiceCatalogUtil extends ServiceCatalogUtil {

	private static Logger logger = Logger.getLogger(MSPServiceCatalogUtil.class.getName());
	private static final String UNDERSCORE = "_";
	/**
	 * Tables the per-account services cache depends on; getServiceCategoriesListForAccount and its
	 * addToCache call both pass this list.
	 */
	private static ArrayList serviceDefTables = null;
	static {
		serviceDefTables = new ArrayList(2);
		serviceDefTables.add("ServiceTempAccMapping");
		serviceDefTables.add("ServiceDefinition");
		serviceDefTables.add("RequestTemplate_Fields");
	}
	/**
	 * Shared instance handed out by getInstance; it is built on first use and then reused.
	 */
	private static MSPServiceCatalogUtil mspServiceCatalogUtil = null;
	
	public static MSPServiceCatalogUtil getInstance() throws Exception {
		if(mspServiceCatalogUtil == null) {
			mspServiceCatalogUtil = new MSPServiceCatalogUtil();
		}
		return mspServiceCatalogUtil;
	}
	
	/**
	 * Gives the account ids a query should be limited to: the current account alone when it is
	 * nonzero, otherwise every account the logged-in user can read.
	 */
	private Set getCriteriaAccountsList() throws Exception {
		String accountId = this.getThreadLocalAccountID();
		Set accountList = null;
		if(new Long(accountId.toString()) != 0) {
			accountList = new HashSet();
			accountList.add(accountId);
		}
		else {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
		}
		return accountList;
		
	}
	
	private String getThreadLocalAccountID()
	{
		return this.getThreadLocalAccountID(false);
	}

	/**
	 * Reads the account id from the request that MSPThreadLocal holds under "15", in this order:
	 * the persistentAccountId parameter, then the WF_ACCOUNTID parameter and session attribute,
	 * then the persistentAccountId session attribute, then "0". The WF_ACCOUNTID step runs only
	 * when the first value is missing or "0" and either considerWFAccountID is set or the command
	 * is getSCTemplateDetails. A parameter of "0" that skips the WF step stays "0" and never
	 * reaches the session lookup.
	 */
	private String getThreadLocalAccountID(boolean considerWFAccountID) {
		String accountId = null;
		try {
			HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
			accountId = request.getParameter("persistentAccountId");
			String templateAction = request.getParameter("command");
			if ( ((accountId == null) || "0".equals(accountId)) && (considerWFAccountID || "getSCTemplateDetails".equals(templateAction)) ){
				accountId = request.getParameter("WF_ACCOUNTID");
				if(accountId == null){
					accountId = (String) request.getSession().getAttribute("WF_ACCOUNTID");
				}
			}
			if(accountId == null){
				accountId = (String) request.getSession().getAttribute("persistentAccountId");
			}
			if(accountId == null) {
				accountId = "0";
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "Exception Occured while getting servletrequest for Email/API request");
			accountId="0";
		}
		return accountId;
	}
	
	private Object getColumnValueForTemplate(Long templateid, Long requesterId, String columnName) throws Exception {
		return getColumnValueForTemplate(templateid, requesterId, columnName, null);
	}
	
	/**
	 * Reads one column of the template's workflow mapping row. A null accountId is replaced with
	 * the requester's account, and the result is null when getServiceTemplateDO finds no mapping
	 * row for that account or for the default workflow.
	 */
	private Object getColumnValueForTemplate(Long templateid, Long requesterId, String columnName, Long accountId) throws Exception {
		if(accountId == null) {
			accountId = AccountUtil.getInstance().getRequesterAccount(requesterId);
		}
		DataObject dob = this.getServiceTemplateDO(templateid, accountId);
		if(dob.getRow("ServiceTempAccMapping") == null)
			return null;
		return dob.getFirstValue("ServiceTempAccMapping", columnName);
	}

	/**
	 * Reads the AUTOAPPROVAL flag. When a mapping DO is supplied, its ACCOUNTID picks the workflow
	 * and the requester is ignored; otherwise the requester's account is used. Both missing is an
	 * error, and a template with no mapping row gives false.
	 */
	public boolean autoSendApprovalNotification(Long templateid, DataObject serviceApproverMappingDO, Long requesterid) throws Exception
	{
		boolean autoApproval = false;
		if(serviceApproverMappingDO != null) {
			Long accountId = (Long) serviceApproverMappingDO.getFirstValue("ServiceTempAccMapping", "ACCOUNTID");
			Object obj = getColumnValueForTemplate(templateid, null, "AUTOAPPROVAL", accountId);
			if(obj != null)
			{
				// Boolean.valueOf on the text form gives true only for "true" ignoring case, so
				// any other stored value reads as false.
				autoApproval = Boolean.valueOf(obj.toString());
			}
		}
		else if(requesterid == null) {
			throw new Exception("Unable to find autoapproval config");
		}
		else{
			Object obj = getColumnValueForTemplate(templateid, requesterid, "AUTOAPPROVAL");
			if(obj != null)
			{
				autoApproval = Boolean.valueOf(obj.toString());
			}		
		}
		return autoApproval;
	}

	public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long requesterId) throws Exception
	{
		return this.isAssignTechIfApprovedEnabled(requestTemplate, requesterId, null);
	}
	
	/**
	 * Same lookup as autoSendApprovalNotification but for ASSIGNTECHIFAPPROVED; a missing mapping
	 * row gives false. With accountId null, the requester's account decides the workflow.
	 */
	public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long requesterId, Long accountId) throws Exception
	{
		Object isAssignTechIfApprovedEnabled = getColumnValueForTemplate(requestTemplate, requesterId, "ASSIGNTECHIFAPPROVED", accountId);
		if(isAssignTechIfApprovedEnabled == null)
		{
			return false;
		}
		return Boolean.valueOf(isAssignTechIfApprovedEnabled.toString());			
	}
	
	/**
	 * Catalog templates count as available unless the install has the SCP license; if the license
	 * check throws, the method also answers true.
	 */
	public boolean isServiceTemplatesAvailable() {
		try
		{
	         ServiceDeskUtil.getInstance();
	         if(!ServiceDeskUtil.isSCPLicense())
	         {
	           return true;
	         }
	         return false;
		}
	    catch(Exception e)
	    {
	      logger.log(Level.SEVERE, "Exception occured in isServiceTemplatesAvailable()", e);
	    }
		return true;
	}
	
	/**
	 * Saves the approval settings of one template for one account and returns the mapping DO.
	 * saccountId "0" means the default workflow and is stored as a null ACCOUNTID. approverMap is
	 * read per stage under keys "Stage1Approval" to "Stage5Approval", and
	 * approvalLevelDisplayNames is keyed by stage number.
	 */
	public DataObject updateConfigForServiceTemplate(String saccountId, String templateId, Long slaID, boolean isAutoApproval, boolean isAllShouldApprove, boolean isAnyCanApprove, boolean isAssignTechIfApproved, HashMap approverMap, HashMap<Integer, String> approvalLevelDisplayNames, Boolean deleteAllAccBasedWFs) throws Exception
	{
		Long accountId = "0".equals(saccountId) ? null : new Long(saccountId);
		// Only when the default workflow is saved and the caller asks for it, every
		// account-specific workflow of this template is removed first, so all accounts then fall
		// back to the default.
		if ((accountId == null) && deleteAllAccBasedWFs) {
			ArrayList<Long> accountIds = MSPDeskUtil.getInstance().getAccountsForItem(templateId, "ServiceTempAccMapping", "TEMPLATEID", "ACCOUNTID");
			if (!accountIds.isEmpty()) {
				this.deleteWorkflow(Long.valueOf(templateId), accountIds.toArray());
			}
		}

		Criteria criteria = new Criteria (Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL));
		DataObject templateMappingDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping",criteria);
		// No workflow exists yet for this template and account. ResourcesUtil.add persists the new
		// row, and the DO it returns carries the TEMPACCMAPID that the stage rows below are keyed
		// on.
		if(templateMappingDO.isEmpty()) {
			templateMappingDO = DataAccessUtil.getInstance().constructDataObject();
			Row mappingRow = new Row("ServiceTempAccMapping");
			mappingRow.set("TEMPLATEID", new Long(templateId));
			mappingRow.set("ACCOUNTID", accountId);
			templateMappingDO.addRow(mappingRow);
			templateMappingDO = ResourcesUtil.getInstance().add(templateMappingDO);
		}
		Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
		Long mappingId = (Long) mappingRow.get("TEMPACCMAPID");
		mappingRow.set("SLAID", slaID);
		mappingRow.set("AUTOAPPROVAL", isAutoApproval);
		mappingRow.set("ALLSHOULDAPPROVE", isAllShouldApprove);
		// The any-one-can-approve choice is stored in the FIRSTRESPONSE column;
		// getApprovalConfigurations reads it back as any_one_can_approve.
		mappingRow.set("FIRSTRESPONSE",isAnyCanApprove);
		mappingRow.set("ASSIGNTECHIFAPPROVED",isAssignTechIfApproved);
		templateMappingDO.updateRow(mappingRow);
		// Stages are written against mappingId before the flag changes on the mapping row are
		// saved by the update below.
		handleTempApproveDO(approverMap, mappingId, approvalLevelDisplayNames);
		ResourcesUtil.getInstance().update(templateMappingDO);
		return templateMappingDO;
	}
        
        /**
         * Walks stages 1 to 5 and syncs each one against approverMap. A stage with no entry loses
         * its TempAccToApproveMapping row. A stage with approvers is loaded together with its
         * mediator and approver rows and handed to addApproversForServiceTemp. For example, a map
         * with only Stage1Approval and Stage2Approval deletes the rows of stages 3, 4 and 5.
         */
        private void handleTempApproveDO(HashMap<String, String[]> approverMap, Long mappingId, HashMap<Integer, String> approvalLevelDisplayNames) throws Exception {
		DataObject approveDO = null;
		Criteria cri;
		for(Long i = 1L; i <= 5; i++ ) {
			cri = new Criteria (Column.getColumn("TempAccToApproveMapping","STAGEID"),i,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("TempAccToApproveMapping","TEMPACCMAPID"), mappingId, QueryConstants.EQUAL));
			if(approverMap.get("Stage" + i + "Approval") == null)
			{
				// deleting the row from the tempAccToApporve Mapping table when no approver was chosen for the particular stage
				DataAccessUtil.getInstance().delete(cri);
			}
			else
			{
				// Both joins are inner, so a stage row whose mediator or approver rows are gone
				// comes back empty and is handled as a new stage.
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TempAccToApproveMapping"));  
				String[] escMedCol = new String[]{"ESCALATETOID"};
				sq.addJoin(new Join("TempAccToApproveMapping","EscalateToMediator",escMedCol, escMedCol, Join.INNER_JOIN)); 
				sq.addJoin(new Join("EscalateToMediator","EscalateToN",escMedCol, escMedCol, Join.INNER_JOIN)); 
				sq.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "*"));
				sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
				sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
				sq.setCriteria(cri);
				approveDO = DataAccessUtil.getInstance().get(sq);
				// The display-name map is keyed by Integer, so the Long stage counter is converted
				// before the lookup. A stage that has approvers needs a display name, because the
				// next method compares it with equals.
				addApproversForServiceTemp(approverMap.get("Stage" + i + "Approval"), approveDO, i, mappingId, approvalLevelDisplayNames.get(Integer.parseInt(i.toString())));
			}
		}
	}

	/**
	 * Updates one approval stage. For an existing stage it renames the stage if needed and applies
	 * the difference between the stored approvers and the posted ones. For a missing stage it
	 * creates the mediator and stage rows and adds every posted approver. Approver ids follow the
	 * getApproverId format: a plain user id, or an org role id followed by "_orgRoleId".
	 */
	private void addApproversForServiceTemp(String[] approverIds,
			DataObject approveDO, Long stageId, Long mappingId, String approvalLevelDisplayName) throws Exception {
		Row escMedRow = null;
		Row tempapproverRow = null;
		// approveDO comes from the stage query in handleTempApproveDO, so a non-empty DO holds
		// exactly one stage with its mediator and its approvers.
		if(!approveDO.isEmpty()){
			escMedRow = approveDO.getRow("EscalateToMediator");
			tempapproverRow = approveDO.getRow("TempAccToApproveMapping");
                        String existingDisplayName = tempapproverRow.getString("STAGENAME");
                        // Setting the approval level display name when the admin changes it in edit mode after the level has been created in UI.
                        if(!approvalLevelDisplayName.equals(existingDisplayName)) {
                            tempapproverRow.set("STAGENAME", approvalLevelDisplayName);
                            approveDO.updateRow(tempapproverRow);                            
                            DataAccessUtil.getInstance().update(approveDO);
                        }
			if(approverIds != null){
				Object escalateToId = escMedRow.get("ESCALATETOID");
				Set existingApproverIds = new HashSet();
				Criteria escalateCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
				// the stage's approvers, read with it, in the form of approverIds
				Iterator<Row> approverRows = approveDO.getRows("EscalateToN");
				while (approverRows.hasNext()) {
					existingApproverIds.add(getApproverId(approverRows.next()));
				}
				// toBeAdded ends up as the posted ids minus the stored ones, and
				// existingApproverIds as the stored ids minus the posted ones. For example, posted
				// {"1","2","3_orgRoleId"} against stored {"2","4_orgRoleId"} adds "1" and
				// "3_orgRoleId" and removes role 4.
				Set toBeAdded = new HashSet();
				Set newApproverSet = new HashSet(Arrays.asList(approverIds));
				toBeAdded.addAll(newApproverSet);
				toBeAdded.addAll(existingApproverIds);
				toBeAdded.removeAll(existingApproverIds);
				existingApproverIds.removeAll(newApproverSet);
				List removedUsers = new ArrayList(), removedOrgRoles = new ArrayList();
				// Ids to remove are split into users and org roles by the "orgRoleId" marker,
				// keeping only the number before the underscore, so "4_orgRoleId" becomes "4" in
				// removedOrgRoles.
				for (Object approver : existingApproverIds) {
					(approver.toString().contains("orgRoleId") ? removedOrgRoles : removedUsers).add(approver.toString().split(UNDERSCORE)[0]);
				}
				// The OR is limited to this stage's ESCALATETOID, so only this stage's approver
				// rows are deleted.
				Criteria deleteCriteria = escalateCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), removedUsers.toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), removedOrgRoles.toArray(), QueryConstants.IN)));
				DataAccessUtil.getInstance().delete(deleteCriteria);
				// A fresh DO is used because the approvers to add are inserted on their own; the
				// loaded rows already exist.
				this.addApproversForServiceTemplate(new ArrayList(toBeAdded),escalateToId,ResourcesUtil.getInstance().constructDataObject());
			}
		}
		else { 
			// A new stage is given a new mediator row, and the ESCALATETOID it carries links the
			// stage row and its approver rows before all of them go into approveDO.
			escMedRow = new Row("EscalateToMediator");
			tempapproverRow = new Row("TempAccToApproveMapping");
                        tempapproverRow.set("STAGENAME", approvalLevelDisplayName);
			if(approverIds != null){
				List approvers = Arrays.asList(approverIds);
				Object escalateToId = escMedRow.get("ESCALATETOID");
				tempapproverRow.set("ESCALATETOID", escalateToId);
				tempapproverRow.set("STAGEID", stageId);
				tempapproverRow.set("TEMPACCMAPID", mappingId);
				approveDO.addRow(escMedRow);
				approveDO.addRow(tempapproverRow);
				// The stage, mediator and approver rows are persisted together by the single add
				// at the end of addApproversForServiceTemplate.
				this.addApproversForServiceTemplate(approvers,escalateToId,approveDO);
			}
		}
	}
	
	/**
	 * Adds one EscalateToN row per approver to dObj under escalateToId and persists dObj in one
	 * call. An id containing "orgRoleId" is stored as ORGROLEID from the number before the
	 * underscore, and any other id is stored as USERID as given.
	 */
	private void addApproversForServiceTemplate(List approversToAdd,Object escalateToId,DataObject dObj) throws Exception
	{
		Row row =  null;
		for(int i = 0; i < approversToAdd.size() ; i++)
		{
			row = new Row("EscalateToN");
			row.set("ESCALATETOID", escalateToId);

			String approversToAddString = approversToAdd.get(i).toString();
			if(approversToAddString.contains("orgRoleId")){
				String[] orgRoleIdParts = approversToAddString.split(UNDERSCORE);
				row.set("ORGROLEID", new Long(orgRoleIdParts[0]));
			}else{
				row.set("USERID", approversToAdd.get(i));
			}
			dObj.addRow(row);
		}
		ResourcesUtil.getInstance().add(dObj);
	}
		
	/**
	 * An approver row as the approver ids are posted: the user's id, or the org role's id with "_orgRoleId".
	 */
	private static String getApproverId(Row row)
	{
		// For example, a row with USERID 7 gives "7", and a row with only ORGROLEID 3 gives
		// "3_orgRoleId"; the USERID check comes first.
		if(row.get("USERID") != null) {
			return ((Long)row.get("USERID")).toString();
		}
		return ((Long)row.get("ORGROLEID")).toString()+UNDERSCORE+"orgRoleId";
	}

	/**
	 * Builds the approver choices for an account as an ordered map from approver id to a
	 * NAME/EMAIL map. Org roles come first, keyed "roleId_orgRoleId" with an empty email. Users of
	 * the given account and of the MSP organization follow, keyed by user id.
	 */
	public LinkedHashMap getApproversForAccount(Long accountId) throws Exception
	{
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		Long[] accountIds = new Long[]{accountId,mspAccountId};
		SelectQuery sq = ServiceTemplateUtil.getInstance().getServiceApproverSQL();
		sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
		// The MSP organization's id is added next to the account, so its users are offered as
		// approvers for every account.
		sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN)));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		LinkedHashMap apprData = new LinkedHashMap();
		getOrgApprovers(apprData);
		if(dObj.containsTable("AaaUser") )
		{
			for (Iterator rows = dObj.getRows("AaaUser"); rows.hasNext();) 
			{
				Row aaarow = (Row) rows.next();
				String name = (String) aaarow.get("FIRST_NAME");
				String email ="";
				Row ucRow = dObj.getRow("AaaUserContactInfo",aaarow);
				// Email stays empty when the user has no contact-info link or the linked contact
				// row is missing.
				if (ucRow != null) {
					Row ctRow = dObj.getRow("AaaContactInfo",ucRow);
					email = ctRow!=null?(String)ctRow.get("EMAILID"):"";
				}
				Map mp = new HashMap(2);
				mp.put("NAME",name);
				mp.put("EMAIL",email);
				apprData.put(aaarow.get("USER_ID").toString(), mp);
			}
		}		
		return apprData;
	}

	/**
	 * Adds every org role except the account-managers role to apprData under "roleId_orgRoleId",
	 * the same key form getApproverId produces.
	 */
	private void getOrgApprovers(HashMap apprData) throws Exception {
		DataObject orgDO = ServiceTemplateUtil.getInstance().getOrgRoles();
        String name = null;
        String orgRoleId = null;
		for(Iterator orgRows = orgDO.getRows("OrgRoles");orgRows.hasNext();) {
			Row orgRow = (Row) orgRows.next();
			orgRoleId = String.valueOf(orgRow.get("ORGROLEID"));
            name = (String)orgRow.get("ORGROLENAME");
			if(Long.parseLong(orgRoleId) != MSPFactory.getMSPDeskUtil().getAccountManagersRoleId()) {
				Map mp = new HashMap(2);
				mp.put("NAME",name);
				mp.put("EMAIL","");
				apprData.put(orgRoleId+"_orgRoleId", mp);
			}
		}
    }

	/**
	 * Returns the approval levels of a template's workflow in API form: one object per level with
	 * level, display_name, internal_name and approvers split into users and org_roles. An
	 * accountId of 0 selects the default workflow (null ACCOUNTID).
	 */
	public JSONArray getSelectedApproversForServiceTemplate(Long templateId, Long accountId) throws Exception
	{
		accountId = (accountId == 0) ? null: accountId;
		JSONArray approverLevels = new JSONArray(); // per pproval level consists of 1 approval level and corresponding approvers
		JSONObject per_approval_level = new JSONObject();
		JSONObject approvers = null;// differrent approvers (ex can be org_roles or users)
		JSONArray org_roles = null;// org roles
		JSONArray users = null; // individua users wno were selected in multi seleact drop down to be addd as approver
		JSONObject per_approver = null;// each approver's details (name, id , email_id)
		HashMap orgRolesMap = ServiceTemplateUtil.getInstance().getOrgRoleMap();
		String[] escMedCol = new String[]{"ESCALATETOID"};
		String[] mappCol = new String[]{"TEMPACCMAPID"};
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));  
		sql.addJoin(new Join("ServiceTempAccMapping","TempAccToApproveMapping",mappCol, mappCol, Join.LEFT_JOIN)); 
		sql.addJoin(new Join("TempAccToApproveMapping","EscalateToMediator",escMedCol, escMedCol, Join.INNER_JOIN)); 
		sql.addJoin(new Join("EscalateToMediator","EscalateToN",escMedCol, new String[]{"ESCALATETOID"}, Join.INNER_JOIN)); 
		Criteria cri = new Criteria (Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping","*"));
		sql.addSelectColumn(Column.getColumn("TempAccToApproveMapping","*"));
		sql.addSelectColumn(Column.getColumn("EscalateToMediator","*"));
		sql.addSelectColumn(Column.getColumn("EscalateToN","*"));
		// Stages are sorted ascending, so the getLastRow call below gives the highest stored stage
		// and iterator it yields stage rows in level order.
		sql.addSortColumn(new SortColumn(Column.getColumn("TempAccToApproveMapping","STAGEID"), true));
		DataObject srapDO = DataAccessUtil.getInstance().get(sql);
		Iterator<Row> it = srapDO.getRows("TempAccToApproveMapping");
		int maxStages = 5;
		Long maxStageId = 0L;
		if(!srapDO.isEmpty() && srapDO.containsTable("TempAccToApproveMapping")) 
		{
			// maxStageId stays 0 when no stage is stored, which makes the loop stop after the
			// empty level 1.
			maxStageId = (Long)srapDO.getLastRow("TempAccToApproveMapping").get("STAGEID");
		}
		for(int stageNo = 1; stageNo <= maxStages; stageNo++ )
		{
			users = new JSONArray();
			org_roles = new JSONArray();
			approvers = new JSONObject();
			per_approval_level = new JSONObject();
			String approvalLevelDisplayName = (String) MSPRequestTemplateAPIHandler.getInstance().getDefaultLevelNamesMap().get(stageNo);
			// When this stage exists, it.next() is taken as this stage's row. That holds only
			// because the iterator is in ascending stage order and one row is taken per stored
			// stage.
			Row stageRow = srapDO.getRow("TempAccToApproveMapping", new Criteria(Column.getColumn("TempAccToApproveMapping", "STAGEID"), stageNo, QueryConstants.EQUAL)); //For checking that a level exists for the particular account 
			if(stageRow != null)
			{
				Row row = it.next();
				Object escalateToId = row.get("ESCALATETOID");
				Iterator<Row> iter = srapDO.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL));
				while(iter.hasNext())
				{
					Row approverRow = iter.next();
					per_approver = new JSONObject();
					if(approverRow.get("USERID") != null)
					{
						Long approverId = ((Long)approverRow.get("USERID"));
						String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
						per_approver.put("id", approverId);
						per_approver.put("name", approverName);
						per_approver.put("email_id", emailId);
						users.put(per_approver);
					}
					else
					{
						Long approverId = ((Long)approverRow.get("ORGROLEID"));
						// The org role's name comes from getOrgRoleMap; email_id is only given for
						// user approvers.
						String approverName = (String)orgRolesMap.get(approverId);
						per_approver.put("id", approverId);
						per_approver.put("name", approverName);
						org_roles.put(per_approver);
					}
				}
				// A stored STAGENAME replaces the default level name; internal_name below always
				// keeps the default.
				if(row.getString("STAGENAME") != null)
				{
					approvalLevelDisplayName = row.getString("STAGENAME");
				}
			}
			else 
			{
				// Missing levels below the highest stored stage, and level 1, are still emitted
				// with empty approver lists; the first missing level above it ends the output. For
				// example, stored stages 1 and 3 give levels 1, 2 (empty) and 3, and the loop
				// returns at level 4.
				if(stageNo != 1 && maxStageId < stageNo)
				{
					return approverLevels;
				}
			}
			approvers.put("org_roles", org_roles);
			approvers.put("users", users);
			per_approval_level.put("level", stageNo);
			per_approval_level.put("approvers", approvers);
			per_approval_level.put("display_name", approvalLevelDisplayName);
			per_approval_level.put("internal_name",MSPRequestTemplateAPIHandler.getInstance().getDefaultLevelNamesMap().get(stageNo));
			approverLevels.put(per_approval_level);
		}
		return approverLevels;
	}

	/**
	 * Returns stage id to approver ids for a template and account, with the ids in getApproverId
	 * form so they can be compared with posted approver arrays. The literal string "null" as
	 * accountId selects the default workflow.
	 */
	public HashMap getSelectedApproversForServiceTemplate(String templateId, String accountId ) throws Exception
	{
		HashMap stageToApprove = new HashMap();
		String[] escMedCol = new String[]{"ESCALATETOID"};
		String[] mappCol = new String[]{"TEMPACCMAPID"};
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		sql.addJoin(new Join("ServiceTempAccMapping","TempAccToApproveMapping",mappCol, mappCol, Join.LEFT_JOIN)); 
		sql.addJoin(new Join("TempAccToApproveMapping","EscalateToMediator",escMedCol, escMedCol, Join.INNER_JOIN)); 
		sql.addJoin(new Join("EscalateToMediator","EscalateToN",escMedCol, new String[]{"ESCALATETOID"}, Join.INNER_JOIN)); 
		Criteria cri = new Criteria (Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
		if(accountId.equals("null")) {
			cri = cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),null,QueryConstants.EQUAL));
		}
		else {
			cri = cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
		}
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping","*"));
		sql.addSelectColumn(Column.getColumn("TempAccToApproveMapping","*"));
		sql.addSelectColumn(Column.getColumn("EscalateToMediator","*"));
		sql.addSelectColumn(Column.getColumn("EscalateToN","*"));
		DataObject srapDO = DataAccessUtil.getInstance().get(sql);
		Iterator<Row> it = srapDO.getRows("TempAccToApproveMapping");
		// Stages with no approver rows are absent because of the inner joins, so the map only
		// holds stages that have approvers.
		while(it.hasNext()) {
			Row row = it.next();
			Long stageId = (Long)row.get("STAGEID");
			Object escalateToId = row.get("ESCALATETOID");
			List<String> approversForService = new ArrayList<>();
			Iterator<Row> iter = srapDO.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL));
			while(iter.hasNext()){
				approversForService.add(getApproverId(iter.next()));
			}
			stageToApprove.put(stageId, approversForService);
		}
		return stageToApprove;		
	}

	/**
	 * Reads the four approval flags of the template's workflow for the account (0 meaning the
	 * default workflow) and returns them as API keys; every flag is false when no mapping row
	 * exists.
	 */
	public JSONObject getApprovalConfigurations(Long templateId, Long accountId) throws Exception
	{
		accountId = (accountId == 0) ? null: accountId;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "*"));
		Criteria cri = new Criteria (Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject templateMappingDO = DataAccessUtil.getInstance().get(sql);
		boolean isAutoApproval  =  false;
		boolean isAllShouldApprove  =  false;
		boolean isFirstResponse  =  false;
		boolean isAssignTechIfApproved  =  false;
		if(!templateMappingDO.isEmpty()) {
			Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
			// The casts unbox the column values, so each flag column is expected to hold a
			// Boolean.
			isAutoApproval  = (boolean)mappingRow.get("AUTOAPPROVAL");
			isAllShouldApprove  = (boolean) mappingRow.get("ALLSHOULDAPPROVE");
			isFirstResponse  = (boolean) mappingRow.get("FIRSTRESPONSE");
			isAssignTechIfApproved  = (boolean) mappingRow.get("ASSIGNTECHIFAPPROVED");
		}
		JSONObject approvalConfig = new JSONObject();
		approvalConfig.put("approval_notification_on_create",isAutoApproval);
		approvalConfig.put("all_should_approve",isAllShouldApprove);
		approvalConfig.put("any_one_can_approve",isFirstResponse);
		approvalConfig.put("assign_tech_after_approve",isAssignTechIfApproved);
		return approvalConfig;
	}
	
	/**
	 * Returns the accounts (id to value from getAllAccounts, in that map's order) that the request
	 * template is visible to. All accounts are kept when the template is visible to everyone.
	 */
	public Map getAccountsForServiceTemplate(String templateId) throws Exception
	{
		Map allAccountsMap = new LinkedHashMap(AccountUtil.getInstance().getAllAccounts());
		ArrayList<Long> templateAccounts =  new ArrayList<Long>();
		MSPAGMappingUtil msprequestTempUtil = MSPAGMappingUtil.getInstance("request_template");
		templateAccounts = msprequestTempUtil.getAccountsForTemplate(Long.valueOf(templateId)); //Getting the accounts for which the request template is visible 
		if(!templateAccounts.remove(-1L))	{ //The list holds -1 when the template is visible to all accounts; otherwise only the template's accounts are kept.
			allAccountsMap.keySet().retainAll(templateAccounts); //retainAll retains only those entries in allAccountsMap whose keys are present in a list of accounts for which the request template is visible
		}
		return allAccountsMap;
	}
	
        /**
         * Loads the workflow mapping of a template for an account. The default workflow (null
         * ACCOUNTID) is used instead when the template has one and the account has no workflow of
         * its own; otherwise the account's own row is queried, which may give an empty DO.
         */
        public DataObject getServiceTemplateDO(Long templateId, Long accountId) throws Exception
	{
		ArrayList defaultTemplates = getTemplatesWithDefaultWorkflow();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		sq.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "*"));
		Criteria criteria = new Criteria (Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
		/* If the template doesn't have a workflow for the account, then that template uses the default account based workflow (without assigning it to particular accounts in the UI).
		 * Only those tmeplates with a default WF (template with ACCOUNTID as null in ServiceTempAccMapping table) can have default workflow.
		*/
		if(defaultTemplates != null && defaultTemplates.contains(templateId) && !MSPDeskUtil.getInstance().isWFConfiguredForAccount(accountId, templateId)) { 
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),null,QueryConstants.EQUAL));
		}
		else {
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
		}
		sq.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sq);
	}
	
        /**
         * Lists ids of templates that have a default workflow, from the cache when possible. The
         * cached value is tied to ServiceTempAccMapping, and it is only stored when at least one
         * default row exists, so an empty result is queried again on each call. If an exception is
         * thrown, whatever was collected so far is returned, or null if the cache read itself
         * failed.
         */
        public ArrayList getTemplatesWithDefaultWorkflow() {
            ArrayList defaultTemplates = null;
            try {
                ArrayList tableNames = new ArrayList();
                tableNames.add("ServiceTempAccMapping");
                defaultTemplates = (ArrayList)CacheUtil.getFromCache("DEFAULT_WORKFLOW_TEMPLATES", tableNames, false);
                if(defaultTemplates == null) {
                    defaultTemplates = new ArrayList();
                    Criteria crit = new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),null,QueryConstants.EQUAL); //Get all the rows in which the accountId is null.Default workflows have accountId as null in ServiceTempAccMapping table
                    DataObject defaultTemplatesDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping",crit);
                    if(!defaultTemplatesDO.isEmpty()) {
                        Row defaultTemplateRow = null;
                        for(Iterator defaultTemplateRows = defaultTemplatesDO.getRows("ServiceTempAccMapping");defaultTemplateRows.hasNext();) {
                            defaultTemplateRow = (Row) defaultTemplateRows.next();
                            Long templateId = (Long) defaultTemplateRow.get("TEMPLATEID");
                            defaultTemplates.add(templateId);
                        }
                        CacheUtil.addToCache("DEFAULT_WORKFLOW_TEMPLATES", defaultTemplates, tableNames);
                    }
                }
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting Ids of templates which have default workflow");
                ex.printStackTrace();
            }
            return defaultTemplates;
        }
        
	/**
	 * Gives the unfiltered service map of the superclass, bypassing the account filtering done by
	 * the getActiveServiceMap override below.
	 */
	public Map getSDPServiceMap() throws Exception {
		return super.getActiveServiceMap();
	}
	
	/**
	 * Returns active services, narrowed to the categories of the current account. The full map is
	 * kept for incident templates, for calls from the request custom menu, and for adding a
	 * Service field (command addUdf with Field_module Service). The account is read with the
	 * WF_ACCOUNTID fallback enabled, and on any exception the map gathered so far is returned.
	 */
	@Override
	public Map getActiveServiceMap() throws Exception {
		Map serviceMap = getSDPServiceMap();
		try {
			boolean isIncidentTemplate = false;
			HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
			if(request != null) {
				isIncidentTemplate = Boolean.valueOf((String)request.getAttribute("isIncidentTemplate"));
				boolean returnOriginalMap = false;
				if((request.getParameter("command") != null) && ("addUdf".equals(request.getParameter("command"))) && (request.getParameter("Field_module") != null) && ("Service".equals(request.getParameter("Field_module")))) {
					returnOriginalMap = true;
				}//No i18n
				if(isIncidentTemplate || isFromRequestCustomMenu() || returnOriginalMap){
					return serviceMap;
				}
			}
			String accountId = getThreadLocalAccountID(true);
			serviceMap = getServiceCategoriesForAccount(new Long(accountId), serviceMap);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception occured while getting service map");
			e.printStackTrace();
		}
		return serviceMap;
	}
	
	/**
	 * True only when the current request has fromRequestCustomMenu set to "true" (ignoring case);
	 * false when there is no request.
	 */
	protected boolean isFromRequestCustomMenu() throws Exception {
		HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if (request == null) {
			return false;
		}
		return (Boolean.valueOf(request.getParameter("fromRequestCustomMenu"))).booleanValue();
	}
	
	/**
	 * Builds a query for the distinct ids of service categories that are the parent of at least
	 * one request template in scope for the account. The column is re-aliased as SERVICEID, which
	 * is how getServiceCategoriesListForAccount reads each row back.
	 */
	public SelectQueryImpl getServiceCategoriesForAccountSQL(Long accountId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		Column serviceIdColumn = Column.getColumn("ServiceDefinition", "SERVICEID");
		serviceIdColumn = serviceIdColumn.distinct();
		serviceIdColumn.setColumnName("SERVICEID");
		serviceIdColumn.setColumnAlias("SERVICEID");
		serviceIdColumn.setTableAlias("ServiceDefinition");
		sql.addSelectColumn(serviceIdColumn);
		sql.addJoin(new Join("ServiceDefinition", "RequestTemplate_List", new String[] { "SERVICEID" }, new String[] { "PARENT_SERVICE" }, Join.INNER_JOIN));
		sql.setCriteria(MSPAGMappingUtil.getInstance("request_template").getTemplateScopeCriteria(new Long[]{accountId}));
		return sql;
	}
	
	/**
	 * Filters serviceMap in place through its key set and returns the same map. For account 0 or
	 * an SCP license it is returned unchanged. For example, keys {1,2,3} filtered by an account
	 * list [2,3,9] leave keys 2 and 3.
	 */
	public Map getServiceCategoriesForAccount(Long accountId, Map serviceMap) throws Exception {
		if ((accountId != 0L) && (!ServiceDeskUtil.isSCPLicense())) {
			List serviceList = getServiceCategoriesListForAccount(accountId);
			Set serviceSet = serviceMap.keySet();
			serviceSet.retainAll(serviceList);
			return serviceMap;
		}
		return serviceMap;
	}
	
	/**
	 * Returns the category ids in scope for the account, cached per account id under a key such as
	 * "SERVICES_LIST_FOR_ACCOUNT_42" and tied to serviceDefTables. A null account is treated as 0.
	 */
	public List<Long> getServiceCategoriesListForAccount(Long accountId) throws Exception {
		if(accountId == null) {
			accountId = 0L;
		}
		String key = "SERVICES_LIST_FOR_ACCOUNT_" + accountId;
		List<Long> serviceList = (List) MSPCacheUtil.getFromCache(key, serviceDefTables, Boolean.FALSE);
		if(serviceList != null) {
			return serviceList;
		}
		serviceList = new ArrayList<>();
		SelectQueryImpl servicesSQL = getServiceCategoriesForAccountSQL(accountId);
		DataObject servicesDO = DataAccessUtil.getInstance().get(servicesSQL);
		Iterator servicesIter = servicesDO.getRows("ServiceDefinition");
		Row serviceRow = null;
		while (servicesIter.hasNext()) {
			serviceRow = (Row) servicesIter.next();
			serviceList.add((Long) serviceRow.get("SERVICEID"));
		}
		MSPCacheUtil.addToCache(key, serviceList, serviceDefTables);
		return serviceList;
	}

	/**
	 * Lists incident templates of a category followed by catalog items, the latter only when the
	 * catalog module is enabled. Returns null for users without the CreateRequests role. When an
	 * exception is thrown, it is logged and the items gathered so far are returned.
	 */
	public ArrayList getMergedListForServiceCategory(Long serviceId) {
		ArrayList mergedList = new ArrayList(100);
		ArrayList incidentTemplatesList = null;
		ArrayList serviceTemplatesList = null;
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
				return null;
			}
			incidentTemplatesList = getInstance().getAllServiceItems(serviceId, false, true);
			if (isServiceCatalogModuleEnabled()) {
				serviceTemplatesList = getInstance().getAllServiceItems(serviceId, true, true);
			}
			if (incidentTemplatesList != null) {
				for (int i = 0; i < incidentTemplatesList.size(); i++) {
					mergedList.add(incidentTemplatesList.get(i));
				}
			}
			if (serviceTemplatesList != null) {
				for (int i = 0; i < serviceTemplatesList.size(); i++) {
					mergedList.add(serviceTemplatesList.get(i));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}
		return mergedList;
	}
    
	/**
	 * Loads templates through getTemplatesDO and filters them with getTemplatesCriteria; failures
	 * are logged and give null.
	 */
	public ArrayList getAllServiceItems(Long serviceId, boolean isCatalog, boolean includeActiveAlone) {
    	logger.log(Level.FINE, "in getAllServiceItems {0} {1}", new Object[]{serviceId,Boolean.valueOf(isCatalog)});
        DataObject dob;
        ArrayList list = null;
        Criteria crit;
        try {
	        if (list == null) {
	        	try {
		        	dob = getTemplatesDO();
		            crit = getTemplatesCriteria(serviceId, isCatalog, includeActiveAlone);
		            list = getServiceOfferingsFromDO(dob, crit);
	        	}
	        	catch(Exception e) {
	        		logger.log(Level.SEVERE, "Exception in getAllServiceItems ", e);
	        	}
	        }
        }catch (Exception ex) {
          logger.log(Level.SEVERE, "Exception while getting the getAllServiceItems ", ex);
        }
        return list;
    }
        
	public Criteria getTemplatesCriteria(Long serviceId, boolean isCatalog, boolean includeActiveAlone) throws Exception {
		return null;
	}
    
    /**
     * The superclass reorder runs with "0" under key "1" of the thread map, the key this class
     * reads as the account id. A copy of the map is used when the current value is anything else,
     * and exceptions then propagate. When it is already "0", the call runs directly and exceptions
     * are logged and swallowed.
     */
    @Override
    protected void  reorderCatalog(Long serviceID, JSONObject sortIndexJSON, String tableName, String columnName) throws Exception {
		HashMap hm = MSPThreadLocal.get();
		String accountId = (String)hm.get("1");
		if(!"0".equals(accountId)){
			HashMap threadMap = new HashMap(hm);
		    threadMap.put("1","0");
			MSPThreadLocalScope.run(threadMap, () -> {
				super.reorderCatalog(serviceID, sortIndexJSON, tableName, columnName);
			});
		}
		else {
			try {
				super.reorderCatalog(serviceID, sortIndexJSON, tableName, columnName);
			}
			catch(Exception ex) {
				logger.log(Level.SEVERE, "Exception while reordering Service Categories", ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * If the template is not found in the current scope, the lookup is tried once more with an
	 * empty scope map.
	 */
	@Override
	public Row getTemplateRow(Long templateId) throws Exception {
		Row templateRow = super.getTemplateRow(templateId);
		if(templateRow == null) {
			templateRow = MSPThreadLocalScope.run(new HashMap(), () -> super.getTemplateRow(templateId));
		}
		return templateRow;
	}
	
    /**
     * Finds the template row for a request. When it is not found in the current scope, the lookup
     * is retried with the request's account under key "1". For catalog templates the approval
     * flags are then overlaid from the workflow of that account, or from the default workflow, so
     * the row reflects account-level settings.
     */
    @Override
    public Row getTemplateRow(Long templateId, Long requestId) throws Exception {
        Row templateRow = super.getTemplateRow(templateId, requestId);
		// Without a request there is no account to resolve, so the plain lookup is the result.
		if (requestId == null) {
			return templateRow;
		}
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		if(templateRow == null && accountId != null) {
			HashMap accHashMap = new HashMap<>();
			accHashMap.put("1",accountId.toString());
			templateRow = MSPThreadLocalScope.run(accHashMap,()-> super.getTemplateRow(templateId, requestId));
		}
		if(templateRow != null && this.isCatalogTemplate(templateId)) {
			DataObject templateMappingDO = this.getServiceTemplateDO(templateId, accountId);
			Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
			if(mappingRow != null) {				
			templateRow.set("AUTOAPPROVAL", mappingRow.getBoolean("AUTOAPPROVAL"));
			templateRow.set("FIRSTRESPONSE", mappingRow.getBoolean("FIRSTRESPONSE"));
			templateRow.set("ALLSHOULDAPPROVE", mappingRow.getBoolean("ALLSHOULDAPPROVE"));
		}
		}
        return templateRow;
    }
	
	/**
	 * Limits a request-template query to the accounts the user may see. Timer searches by users
	 * with the HelpdeskConfig role, and users who see every account, get the query unchanged.
	 */
	protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql, JSONObject listInfo) throws Exception {
		if((listInfo !=null) && (listInfo.has("search_fields")) && listInfo.optJSONObject("search_fields") != null ) {
			if((listInfo.getJSONObject("search_fields")).has("for")) {
				String forParam = listInfo.getJSONObject("search_fields").getString("for");
				if("timer".equals(forParam) && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					return sql;
				}
			}
		}
		boolean getAllAccounts = false; //To fetch templates for the accounts of which the user is an Account Manager
		String tab_name = (listInfo != null) ? listInfo.optString("tab_name") : null;
		// The admin tab for a HelpdeskConfig user widens the scope from the user's own accounts to
		// all accounts when no account is selected.
		if(tab_name != null && (tab_name.equals("admin")) && (ServiceDeskUtil.getInstance().getUserId() != null) && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
			getAllAccounts = true;
		}
		Set accountList  = getAccountList(getAllAccounts);
		if(accountList != null) {
			sql.setCriteria(MSPAGMappingUtil.getInstance("request_template").mergeTemplateScopeCriteria(sql.getCriteria(),accountList.toArray()));
		}
		return sql;
	}
	
	/**
	 * Gives the accounts to scope by: the thread-local account alone when it is nonzero, otherwise
	 * all accounts or the user's accounts. It returns null when that set equals all accounts,
	 * which tells the caller to add no criteria.
	 */
	private Set getAccountList(boolean getAllAccounts) throws Exception {
		Long accountId = MSPThreadLocal.getAccountId();
		Set accountSet = null;
		if(accountId.equals(0L)) {
			if(getAllAccounts) {
				accountSet = AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet();
			}
			else {
				accountSet = AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).keySet();
			}
			if(accountSet.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
				return null; //don't merge any criteria wit the sql query if the user is an SD Admin or an Account Manager for all the accounts of MSP
			}
		}
		else {
			accountSet = new HashSet();
			accountSet.add(accountId);
		}
		return accountSet;
	}
	
	/**
	 * Adds a category entry with an empty request_templates array unless an entry with the same id
	 * is already in the array.
	 */
	public void addServiceCategoryInJsonArray(Long serviceId, JSONArray serviceCategoryArray) throws Exception {
		for (int i = 0; i < serviceCategoryArray.length(); i++) {
			JSONObject category = serviceCategoryArray.getJSONObject(i);
			Long categoryId = category.getLong("id");
			if (categoryId.equals(serviceId)) {
				return;
			}
		}
		JSONObject serviceTemplateJson = new JSONObject();
		serviceTemplateJson.put("id", serviceId);
		serviceTemplateJson.put("name", getServiceName(serviceId));
		serviceTemplateJson.put("request_templates", new JSONArray());
		serviceCategoryArray.put(serviceTemplateJson);
	}
	
	/**
	 * Runs the superclass check with "0" under key "1" and forHelpDeskRole set, and with
	 * isUserBasedTemplatesNeeded set for the duration of the call. The flag is reset to false in
	 * finally, not restored to any earlier value.
	 */
	@Override
	public boolean isCatalogTemplate(Long templateID) throws Exception {
		HashMap accMap = new HashMap();
		accMap.put("1", "0");
		accMap.put("forHelpDeskRole", "true");
		MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", true);
		try {
			return MSPThreadLocalScope.run(accMap,() -> super.isCatalogTemplate(templateID));
		}
		finally {
			MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", false);
		}
	}
	
	/**
	 * The account in scope is taken from an "associated_account" search criterion, the first one
	 * found. When there is none, null is put under key "1" before the superclass call runs.
	 */
	@Override
	public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive, ListInfo listInfo) throws Exception {
		String accountId = null;
		if(listInfo != null && listInfo.getListInfo().has("search_criteria")) {
			JSONArray criteriaObjArray = listInfo.getListInfo().getJSONArray("search_criteria");
			for(int i = 0; i< criteriaObjArray.length(); i++) {
				JSONObject criteriaObj = criteriaObjArray.getJSONObject(i);
				if("associated_account".equals(criteriaObj.getString("field"))) {//No I18N
					accountId = criteriaObj.getString("value");
					break;
				}
			}
		}
		HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
		scopeMap.put("1", accountId);
		return MSPThreadLocalScope.run(scopeMap, () -> super.getTemplatesForCategory(serviceId, templateType, applyScope, searchOption, activeOrInActive, listInfo));
	}
	
	/**
	 * Gets user groups for a template. The accounts come from the account_ids array of the input,
	 * or else from the template's associated accounts read through the API; each entry needs an
	 * "id".
	 */
	public JSONArray getAccountsUserGroups(Object templateID,JSONObject inputJson) throws Exception {
		ArrayList<Long> selectedACList = new ArrayList<>();
		Long templateId = (Long) templateID;
		JSONArray accountArr = inputJson.has("account_ids") ? inputJson.getJSONArray("account_ids") : this.getTemplateAccounts(templateId);//No I18N
		if(accountArr.length()>0){
			for(int i = 0, len = accountArr.length();i< len;i++){
				JSONObject json = accountArr.getJSONObject(i);
				Long accountId = json.getLong("id");//No I18N
				selectedACList.add(accountId);
			}
		}
		return getAccountsUserGroups(templateId,selectedACList);
	}
	
	public JSONArray getAccountsUserGroups(Long templateID, ArrayList accountList) throws Exception {
		return this.getAccountsUserGroups(templateID, accountList, true);
	}

	/**
	 * Returns user groups for the accounts: first the non-super groups mapped to this template,
	 * then the groups of any account that had no such mapping. Each entry carries id, plus name
	 * and text when requireName is set. For example, accounts [10,20] with template mappings only
	 * for account 10 give those groups and then account 20's groups.
	 */
	public JSONArray getAccountsUserGroups(Long templateID, ArrayList accountList, boolean requireName) throws Exception {
		JSONArray array = new JSONArray();
		ArrayList<Long> selectedACList = new ArrayList();//Account Lst to be fetched from user group acc mapping
		selectedACList.addAll(accountList);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceUserGroupMapping"));//No I18N
		sq.addJoin(new Join("ServiceUserGroupMapping","UserGroupsAccMapping",new String[]{"USERGROUPID"},new String[]{"USERGROUPID"},Join.INNER_JOIN));//No I18N
		// The UserGroups join is only added when names are needed, so getAccountsUserGroupsIds
		// skips it.
		if(requireName) {
			sq.addJoin(new Join("UserGroupsAccMapping","UserGroups",new String[]{"USERGROUPID"},new String[]{"ID"},Join.INNER_JOIN));//No I18N
			sq.addSelectColumn(Column.getColumn("UserGroups","ID"));//No I18N
			sq.addSelectColumn(Column.getColumn("UserGroups","NAME"));//No I18N
		}
		Criteria crit = new Criteria(Column.getColumn("UserGroupsAccMapping","ACCOUNTID"),selectedACList.toArray(),QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("UserGroupsAccMapping","ISSUPERGROUP"),false,QueryConstants.EQUAL));//No I18N
		crit =  crit.and(new Criteria(Column.getColumn("ServiceUserGroupMapping","SERVICETEMPLATEID"),templateID,QueryConstants.EQUAL));//No I18N
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping","*"));//No I18N
		sq.addSelectColumn(Column.getColumn("ServiceUserGroupMapping","*"));//No I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		for(Iterator iter = dObj.getRows("UserGroupsAccMapping"); iter.hasNext();){//No I18N
			Row row = (Row) iter.next();
			Long accountId = (Long) row.get("ACCOUNTID");//No I18N
			Long userGroupId = (Long) row.get("USERGROUPID");//No I18N
			JSONObject ugJson = new JSONObject();
			ugJson.put("id",userGroupId);//No I18N
			if(requireName) {
				Row userGroupsRow = dObj.getRow("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), userGroupId, QueryConstants.EQUAL));//No I18N
				String userGroupName = (String) userGroupsRow.get("NAME");//No I18N
				ugJson.put("name",userGroupName);//No I18N
				ugJson.put("text",userGroupName);//No I18N
			}
			array.put(ugJson);
			// One matched row is enough to drop the account from the fallback list; later rows for
			// the same account find no index and are skipped.
			if(selectedACList.indexOf(accountId) > -1){
				selectedACList.remove(selectedACList.indexOf(accountId));
			}
		}
		if(selectedACList.size()> 0){//Accounts without a template-specific mapping fall back to their own user groups
			Long[] accountsList = selectedACList.toArray(new Long[0]);
			DataObject dob = MSPUserGroupUtil.getInstance().getUsergroupsDOForAccounts(accountsList, null);
			if(dob.containsTable("UserGroupsAccMapping")) {//No I18N
				Iterator it = dob.getRows("UserGroupsAccMapping");//No I18N
				while(it.hasNext()) {
					Row row = (Row)it.next();
					Long ugID = (Long)row.get("USERGROUPID");//No I18N
					JSONObject ugJson = new JSONObject();
					ugJson.put("id",ugID);//No I18N
					if(requireName) {
						Row userGroupsRow = dob.getRow("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), ugID, QueryConstants.EQUAL));//No I18N
						String ugName = (String) userGroupsRow.get("NAME");  //No I18N
						ugJson.put("name",ugName);//No I18N
						ugJson.put("text",ugName);//No I18N
					}
					array.put(ugJson);
				}
			}
		}
		return array;
	}
	
	/**
	 * Same groups as getAccountsUserGroups without names, flattened to a list of ids.
	 */
	public ArrayList getAccountsUserGroupsIds(Long templateId, ArrayList accounts) throws Exception {
		ArrayList userGrpList = new ArrayList();
		JSONArray userGrpArray = this.getAccountsUserGroups(templateId, accounts, false);
		for(int i=0;i<userGrpArray.length();i++) {  //Restructuring the userGrpArray to an ArrayList
			JSONObject userGrpJson = userGrpArray.getJSONObject(i);
			userGrpList.add(userGrpJson.getLong("id"));  //No I18N
		}
		return userGrpList;
	}
	
	/**
	 * Gives a criterion that limits service categories to those with a template in scope for the
	 * account. Null means no limit: under an SCP license, or for a system user or SDAdmin with
	 * account 0 selected. Account 0 for other users expands to the accounts the user can read, and
	 * a null accountId passes a null account array to the scope builder.
	 */
	public Criteria getCriteriaForAccountBasedServiceCategories(Long accountId, Long userId) throws Exception
	{
		if(ServiceDeskUtil.isSCPLicense()){
			return null;
		}
        boolean isAllAccounts = Long.valueOf(0L).equals(accountId);
        if (MSPDeskUtil.getInstance().isSystemUser(userId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            if (isAllAccounts) { //Will fetch all the service categories for an MSP admin when all the accounts are selected.
                return null;
            }
        }
		SelectQueryImpl derivedColumnSql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		derivedColumnSql.addSelectColumn(Column.getColumn("ServiceDefinition" , "SERVICEID"));
		derivedColumnSql.addJoin(new Join("ServiceDefinition" , "RequestTemplate_List" , new String[]{"SERVICEID"}, new String[]{"PARENT_SERVICE"} , Join.INNER_JOIN));
		Object[] accounts = null;
		if (accountId != null) {
			if (isAllAccounts) {
				accounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).toArray();
			}
			else {
				accounts = new Object[]{accountId};
			}
		}
		derivedColumnSql.setCriteria(MSPAGMappingUtil.getInstance("request_template").getTemplateScopeCriteria(accounts));
		return new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), new DerivedColumn("SERVICEID", derivedColumnSql), QueryConstants.IN);
	}
	
	/**
	 * Reads the template through the v2 request_templates GET operation and returns its
	 * associated_accounts, or an empty array when the output has no request_template.
	 */
	private JSONArray getTemplateAccounts(Long templateId) throws Exception {
		SDPAPIForm apiForm = new SDPAPIForm();
		apiForm.setOperationName("GET");//No I18N
		apiForm.setEntity("request_templates");//No I18N
		apiForm.setEntityID(templateId);
		SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor("request_templates", apiForm);//No I18N
		apiForm.setModuleExecutor(moduleExecutor);
		moduleExecutor.invokeOperation();
		JSONObject output = apiForm.getOutputJson();
		if(output.has("request_template")){//No I18N
			return output.getJSONObject("request_template").getJSONArray("associated_accounts");//No I18N
		}
		return new JSONArray();
	}

	/**
	 * Runs the superclass query with an empty scope map, so the result is not tied to the current
	 * account.
	 */
	@Override
	public DataObject getActiveServicesDO() throws Exception {
		return MSPThreadLocalScope.run(new HashMap(), () -> super.getActiveServicesDO());
	}
        
	/**
	 * Removes the workflows of the given accounts, for one template or, with templateId null, for
	 * all templates. Mediator rows are deleted first because their ids are found through a
	 * subquery that joins ServiceTempAccMapping; deleting the mapping rows first would leave that
	 * subquery nothing to match.
	 */
	public void deleteWorkflow(Long templateId, Object[] accountIds) throws Exception{
		Criteria deleteCrit = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		if(templateId != null) {
			deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		}
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("TempAccToApproveMapping"));
		subQuery.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "ESCALATETOID"));
		subQuery.addJoin(new Join("TempAccToApproveMapping", "ServiceTempAccMapping", new String [] {"TEMPACCMAPID"}, new String [] {"TEMPACCMAPID"}, Join.LEFT_JOIN));
		subQuery.setCriteria(deleteCrit);

		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), new DerivedColumn("ESCALATETOID", subQuery), QueryConstants.IN));
		DataAccessUtil.getInstance().delete(deleteCrit);
	}
}
