/*
 * Adapts CI validation to MSP accounts. A linked module named account resolves through the CI's
 * accounts field and through the account's default site; other modules fall back to CIValidator.
 * After the parent's validation, under an MSP license, the account on the bean is rewritten from
 * the site given in the request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

public class MSPCIValidator extends CIValidator {
    public MSPCIValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected Field getRefField(SDModule moduleDetail) throws Exception {
        // An account module is referenced through the entity's plural accounts field instead of
        // the parent's lookup.
        if ("account".equals(moduleDetail.getName())) {
            return EntityFields.getFieldByName(entity, "accounts");
        }
        else {
            return super.getRefField(moduleDetail);
        }
    }

    @Override
    protected Long getSiteId(SDModule moduleDetail, Long linkedInstanceId) throws Exception {
        if ("account".equals(moduleDetail.getName())) {
            // For an account link, linkedInstanceId is an account id, and that account's default
            // site is returned.
            return AccountUtil.getInstance().getDefaultSiteForAccount(linkedInstanceId);
        }
        return super.getSiteId(moduleDetail, linkedInstanceId);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The parent runs first, so the site-based account set below overrides whatever account
        // the bean holds after the parent's pass.
        super.validateAndPreProcess(oldBean, newBean);

        //Accounts: set account based on site
        if (ServiceDeskUtil.isMSPLicense()) {
            if (newBean.has("site") && !newBean.isNull("site")) {
                EntityBeanObject siteBO = newBean.getEntityBeanObject("site");
                Long siteId = siteBO.getId();
                // A site id of 0 is treated like no site and leaves the account as it is.
                if (siteId != null && siteId != 0) {
                    Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
                    // The old account node is removed before the account derived from the site is
                    // put in its place.
                    newBean.remove("account");
                    newBean.put("account", EntityBeanUtil.getTempObject("account", accId));
                }
            }
        }
    }
}
