/*
 * Adapts the generic additional-field handling to account fields on top of DefaultUDFAgent. During
 * field and option authorization it sets a thread-local "global_add" flag when multi-helpdesk
 * setup is off. The matching post-DB hooks clear that flag, so the two calls are expected to run
 * in pairs on the same thread. When a field is deleted, it is removed from the layouts and default
 * values of every account template, switching the helpdesk thread-local as it goes. It also picks
 * a different foreign-key constraint for attachment fields under an SCP license.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUDFAgent extends DefaultUDFAgent {

    private static final Logger LOGGER=Logger.getLogger(AccountUDFAgent.class.getName());

    public AccountUDFAgent(String category) {
        super(category);
    }

    @Override
    public void fieldsAuthorization(AuthInfo userAuthInfo, EntityBeanObject new_beanobj, APIRequest apiInputRO) throws Exception {
        // The flag is set only when MDH is not set up, and it stays on the thread until
        // fieldsPostDBOperations removes it.
        if (!MDHSettings.getInstance().isMDHSetup()) {
            MDHThreadLocal.setAdditionalInfo("global_add", "true");
        }
        super.fieldsAuthorization(userAuthInfo,new_beanobj,apiInputRO);
    }

    @Override
    public void optionsAuthorization(AuthInfo userAuthInfo, EntityBeanObject beanobj, APIRequest apiInputRO) throws Exception {
        if (!MDHSettings.getInstance().isMDHSetup()) {
            MDHThreadLocal.setAdditionalInfo("global_add", "true");
        }
        super.optionsAuthorization(userAuthInfo,beanobj,apiInputRO);
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent eventObj) {
        // The flag is cleared for every event type, before the delete handling, matching what
        // fieldsAuthorization set.
        MDHThreadLocal.removeAdditionalInfo("global_add");
        if (eventObj.getType().equals(EventType.DELETE)) {
            try {
                // On delete the new bean may be null, so the old read-only bean supplies the field
                // name. A failure here is only logged, so the parent post-DB step still runs.
                EntityBeanObject udfBean = eventObj.new_beanobj != null ? eventObj.new_beanobj : eventObj.old_ro_beanobj;
                removeUDFFromAccountTemplates(udfBean.get("name").toString());
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception while removing deleted account UDF field from account templates", ex);
            }
        }
        super.fieldsPostDBOperations(eventObj);
    }
    /*
    Removes the field from the layouts and default values of all account templates,
    in every helpdesk when in an ESM directory, otherwise in the current one.
    * */
    private void removeUDFFromAccountTemplates(String fieldName) throws Exception{
        // The current helpdesk is saved so the finally block can restore it after the loop
        // switches it for each helpdesk.
        Long defHelpdeskId =MDHThreadLocal.getHelpdesk();
        try {
            // In an ESM directory, the keys of the helpdesk-name map give every helpdesk.
            // Otherwise only the current one is processed.
            Set<Long> helpdeskIDs = MDHThreadLocal.isESMDirectory() ? MDHSettings.getInstance().getAllHelpdeskNames().keySet() : Collections.singleton(defHelpdeskId);
            for (Long helpDeskID: helpdeskIDs) {
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                // The listing asks only for ids; each template is then fetched in full with a GET
                // before it is edited.
                JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray().put("id"));
                JSONArray templateBeanArr = TemplateUtil.getAllTemplates("account_template",listInfo);
                for (int i = 0; i < templateBeanArr.length(); i++) {
                    Long templateId = ((EntityBeanObject) templateBeanArr.getJSONObject(i)).getId();
                    APIRequest getRequest = SDPAPIUtil.invokeGetAPI("account_template", templateId, null, APIContext.getLoggedInUserId(), false, false, true, null);
                    // A failed fetch skips just that template and does not stop the loop.
                    if (!SDPAPIUtil.isAPICallSuccessfull(getRequest)) {
                        LOGGER.log(Level.WARNING, "Skipping account template {0} while removing deleted UDF {1}: unable to fetch template", new Object[]{templateId, fieldName});
                        continue;
                    }
                    EntityBeanObject templateBean = (EntityBeanObject) getRequest.result.er.getResultJSON(EntityOperation.GET).get("account_template");
                    // The update runs only when removeFieldsFromLayout returns true, so templates
                    // without the field are never written. Default values are stripped only when a
                    // non-null account section exists.
                    if(TemplateUtil.removeFieldsFromLayout(TemplateUtil.getLayouts(templateBean), Collections.singletonList(fieldName))){
                        if(templateBean.has("account") && !templateBean.isNull("account")){
                            TemplateUtil.removeDefaultValueForFields("account",templateBean,Collections.singletonList(fieldName));
                        }
                        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("account_template", templateBean.getId(), null, templateBean, APIContext.getLoggedInUserId(), true, false, true, false, null, false, false);
                        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                            // A failed update throws, which stops the remaining templates and
                            // helpdesks. The finally block still restores the helpdesk, and the
                            // caller logs the error.
                            throw new Exception("Exception while updating account template");
                        }
                    }
                }
            }
        }finally {
            MDHThreadLocal.setHelpdeskId(defHelpdeskId);
        }

    }

    @Override
    public void optionsPostDBOperations(EntityEvent eventObj, boolean is_imported) {
        // The flag set in optionsAuthorization is cleared before the parent logic runs.
        MDHThreadLocal.removeAdditionalInfo("global_add");
        super.optionsPostDBOperations(eventObj,is_imported);
    }

    @Override
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
        // For example, under an SCP license with field_type "Attachment", the set_null constraint
        // is returned. A missing or null field_type falls through to the parent's constraint.
        if (ServiceDeskUtil.isSCPLicense() && udfBean.has("field_type") && !udfBean.isNull("field_type") && "Attachment".equals(udfBean.getString("field_type"))) { //No I18N
            return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null"); //No I18N
        }else{
            return super.getFKConstraint(tableName, udfBean);
        }
    }
}
