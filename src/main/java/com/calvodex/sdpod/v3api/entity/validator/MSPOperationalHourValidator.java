/*
 * Forces MSP operational hours to be non-special. Before the parent validation runs, is_special is
 * set to false, associated_operational_hours is dropped and special_operational_hours is replaced
 * with an empty array, whatever the request sent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.simple.JSONArray;

public class MSPOperationalHourValidator extends OperationalHourValidator {
    public MSPOperationalHourValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        newBean.put("is_special",false);
        newBean.remove("associated_operational_hours");
        newBean.put("special_operational_hours",new JSONArray());
        super.validateAndPreProcess(oldBean, newBean);
    }
}
