/*
 * Runs the MSP work order checks in MSPWorkOrderValidationUtil, then rejects a caller-given
 * parent_request with 4001 while FeatureConfigurator has child requests disabled. Finally it hands
 * the bean to WorkOrderValidator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.logging.Logger;

public class MSPWorkOrderValidator extends WorkOrderValidator{
    private static final Logger LOGGER = Logger.getLogger(MSPWorkOrderValidator.class.getName());

    public MSPWorkOrderValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The MSP checks run first, before the child-request rule and the parent validator.
        MSPWorkOrderValidationUtil.getInstance().validateAndPreProcess(oldBean, newBean);
        if (!FeatureConfigurator.IS_CHILD_REQUEST_ENABLED) {
            // Both has and isUserGivenField must hold, so a parent_request that the caller did not
            // send is let through.
            if (newBean.has("parent_request") && newBean.isUserGivenField("parent_request")) {
                //return 4001 if parent request node is present but child requests are disabled.
                throw new SDPAPIException(4001, "parent_request");
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }
}
