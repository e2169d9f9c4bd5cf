/*
 * Adds MSP account rules to task validation. Before TaskValidator.preProcess runs, preProcess does
 * three things. It clears the account on a general task, deleting its TaskAccountMapping rows when
 * the diff shows the account changed. When diff is null, it copies the account of the linked
 * request, project, milestone or other entity onto the task. Under an MSP license, it rejects an
 * owner or marked owner who is restricted for the general task's account. Once the parent's checks
 * pass, validate additionally requires an account on general tasks when MSPDeskUtil's setting
 * makes it mandatory.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPTaskValidator extends TaskValidator{



    /**
     * GENERAL is the associated_entity value of a task that is not tied to another record. Any
     * other value is an entity name, and the node under that key holds the linked record's id.
     */
    public static final String ASSOCIATED_ENTITY = "associated_entity";
    public static final String MARKED_OWNER = "marked_owner";
    public static final String OWNER = "owner";
    public static final String GENERAL = "general";


    public MSPTaskValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        String associatedEntity = currentBean.getString(ASSOCIATED_ENTITY);
        boolean isGeneralTask = associatedEntity.equals(GENERAL);
        boolean isAccountUserGiven = currentBean.isUserGivenField("account");
        JSONObject accountJSON = currentBean.optJSONObject("account");
        // optJSONObject gives null for a missing or null account, so accountID stays null in that
        // case.
        boolean isAccountNull = accountJSON == null ;
        Long accountID = !isAccountNull ? accountJSON.getLong("id") : null;
        if(isGeneralTask && isAccountUserGiven && isAccountNull ){ // account cleared on a general task: remove it
            // Mapping rows are deleted only when the diff shows the account changed; a null diff
            // only strips the node from the bean.
            if(diff != null && diff.containsKey("account")) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                // The API request's transaction is begun before the mapping delete, so the delete
                // runs inside it.
                apiRequest.beginTxn();
                apiRequest.beginNewTxn = false;
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), currentBean.getLong("id"), QueryConstants.EQUAL));
            }
            removeAccountFromBean(currentBean);
        }
        else if(diff == null && !isGeneralTask && (!(Entity.getByName(associatedEntity).isDynamicEntity()) || "request".equals(associatedEntity) ) ){ // account auto-assign
            Long entityID = currentBean.getJSONObject(associatedEntity).getLong("id");
            Long entityAccountID = null;
            // Each linked kind has its own account lookup, and a milestone takes its parent
            // project's account. For example, a task on milestone 7 whose project 3 has account 11
            // gets account 11.
            if (associatedEntity.equals("request")) {
                entityAccountID = MSPDeskUtil.getInstance().getWOAccountId(entityID);
            } else if(associatedEntity.equals("project")){
                entityAccountID = MSPProjectUtil.getInstance().getProjectAccountIdMap(new Long[]{entityID}).get(entityID);
            }
            else if(associatedEntity.equals("milestone")){
                Long parentProjectID = MileStoneUtil.getInstance().getParentProjectID(entityID);
                entityAccountID = MSPProjectUtil.getInstance().getProjectAccountIdMap(new Long[] {parentProjectID}).get(parentProjectID);
            }
            else{
                entityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(associatedEntity, entityID);
            }
            // If no account is found, the bean's account is left as it is.
            if(entityAccountID != null){
                currentBean.put("account",EntityBeanUtil.getTempObject("account",entityAccountID));
            }
        }
        // Uses the accountID read at the start of the method. The auto-fill branch above applies
        // only to non-general tasks, so it never feeds this check.
        if (ServiceDeskUtil.isMSPLicense() && isGeneralTask && accountID != null ) {
            // general task + account + (account or owner or marked owner)
            //Account is set and technician is allowed/restricted for that account

            boolean isMarkedOwnerUserGiven = currentBean.isUserGivenField(MARKED_OWNER);
            boolean isOwnerUserGiven = currentBean.isUserGivenField(OWNER);
            // The restriction check runs only when the account or either owner field was sent by
            // the caller.
            if (isAccountUserGiven || isMarkedOwnerUserGiven || isOwnerUserGiven) {

                Long ownerID = null;
                String ownerValidationField = null;
                JSONObject ownerJSON = currentBean.optJSONObject(OWNER);
                // owner takes precedence over marked_owner, and the error names whichever field
                // supplied the id.
                if (ownerJSON != null) {
                    ownerID = ownerJSON.getLong("id");
                    ownerValidationField = OWNER;
                } else {
                    ownerJSON = currentBean.optJSONObject(MARKED_OWNER);
                    if (ownerJSON != null) {
                        ownerID = ownerJSON.getLong("id");
                        ownerValidationField = MARKED_OWNER;
                    }
                }
                if(ownerID != null && AccountUtil.getInstance().isTechRestrictedForAccount(accountID, ownerID)){
                    //tech is restricted for the account, and cannot be assigned to the task.
                    throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", 4001,ownerValidationField);
                }
            }
        }
        super.preProcess(diff, currentBean);
    }


    /**
     * Subclasses can override how a cleared account leaves the bean.
     */
    protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
        newBean.remove("account");
    }


    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // A parent failure returns false first, so the account rule applies only to tasks the
        // parent accepted.
        if (!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }
        if(GENERAL.equals(currentBean.getString(ASSOCIATED_ENTITY)) && MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory()) {
            //mandatory account for general task check
            EntityOperation oper = apiRequest.operation;
            // On ADD, a general task with a null account fails with 4012. On UPDATE it fails only
            // when the diff contains account, so updates that leave the account untouched pass
            // even without one.
            if((oper.equals(EntityOperation.ADD)  || (oper.equals(EntityOperation.UPDATE) && diff.containsKey("account"))) && currentBean.isNull("account")) {
                throw new SDPAPIException(4012, "account");
            }
        }
        return true;
    }

}
