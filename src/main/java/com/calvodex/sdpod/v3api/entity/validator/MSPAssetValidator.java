/*
 * On an API add that names a site, fills the asset's account from that site's account when the
 * account is missing, null or flagged by MSPAssetUtil's non-MSP-user check. It then rejects a name
 * already held by another asset in the same site, unless the Assets global setting
 * allowDuplicateAssetNamesInSameSite is on. Both steps run before the parent AssetValidator's
 * validateAndPreProcess, so the parent receives the bean with the derived account and an accepted
 * name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPAssetValidator extends AssetValidator {
    Logger logger = Logger.getLogger(MSPAssetValidator.class.getName());
    public MSPAssetValidator(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The account is derived only for ADD requests that carry a non-null site and either lack
        // an account or have one flagged by isMSPAssetAssociatedToNonMSPUser. Updates, and calls
        // made outside an API request, keep the account as sent.
        if (apiRequest != null && apiRequest.operation == EntityOperation.ADD && newBean.has("site") && !newBean.isNull("site") &&
                (!newBean.has("account") || newBean.isNull("account") ||
                        MSPAssetUtil.getInstance().isMSPAssetAssociatedToNonMSPUser(newBean, true))) {
            // MSP API: set account based on site.
            Long siteId = newBean.getEntityBeanObject("site").getId();

            if (siteId != null) {
                Long accId = AccountUtil.getInstance().getAccountForSite(siteId);

                // A site with no account leaves the bean untouched, so any account node the
                // request sent stays.
                if (accId != null) {
                    // getTempObject builds an account reference from the id alone, and it replaces
                    // whatever account node was given.
                    newBean.put("account", EntityBeanUtil.getTempObject("account", accId));
                }
            }
        }
        // The name check runs before the parent validator, so a duplicate fails with 4008 before
        // any parent processing happens.
        validateAssetNameForMSP(apiRequest, oldBean, newBean);
        super.validateAndPreProcess(oldBean, newBean);
    }

    private void validateAssetNameForMSP(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (apiRequest != null && (EntityOperation.UPDATE == apiRequest.operation || EntityOperation.ADD == apiRequest.operation)) {
            // When the global setting allows duplicate names in a site, no lookup is done at all.
            if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Assets", "allowDuplicateAssetNamesInSameSite")) {
                return;
            }
            String assetName = null;
            // Add Operation always affects name & site. For Update operation also we need to check for change in these fields only
            boolean nameOrSiteChanged = EntityOperation.ADD == apiRequest.operation;
            if (EntityOperation.UPDATE == apiRequest.operation) {
                // For example, an update that changes only the description gives a diff with
                // neither name nor site, and the lookup is skipped.
                Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
                nameOrSiteChanged = diff != null && (diff.containsKey("name") || diff.containsKey("site"));
            }

            if (!nameOrSiteChanged) {
                return;
            }

            assetName = ((AssetBean) newBean).getName();
            if (assetName == null) {
                return; //If name is not set, skip
            }
            Long siteId =  ((AssetBean) newBean).getSiteID();

            if (siteId == null) {
                // invalid JSON. Skip checking.
                return;
            }

            // Finds the id of an existing asset with this name in this site; null means the name
            // is free.
            Long assetId = AssetDOUtil.getInstance().getResourceID(assetName, siteId);

            if (assetId != null) {
                //Asset name already there for update
                if (EntityOperation.UPDATE == apiRequest.operation) {
                    Long curId = newBean.getId();
                    // An update that keeps its own name is not a duplicate, for example when the
                    // found id and the bean id are both 42. On ADD, any match fails.
                    if (curId != null && curId.equals(assetId)) {
                        // Asset name is not changed.
                        return;
                    }
                }
                throw new SDPAPIException("sdp.inventory.assetDefAction.assetAlreadyExist", 4008, "name");
            }
        }
    }
}
