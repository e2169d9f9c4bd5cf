/*
 * Renders the service-plan mapping column of a top-up plan list view. The default rendering runs
 * first, then, for the "ServicePlanMapping" column only, the service plans linked to the row's
 * top-up plan are looked up. The cell value is replaced with a link showing their count, or a
 * localized "none". An inline script carrying the request's CSP nonce routes clicks on such links
 * to associateServicePlan with the plan id. Every other column keeps the default rendering.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPTopUpPlanMappingTransformer extends SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(MSPTopUpPlanMappingTransformer.class.getName()); 

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The property name can be null, in which case the column alias from the column
        // configuration is used to identify the column.
        String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);

        // Default rendering runs before any override, so the VALUE put below replaces whatever the
        // superclass wrote.
        super.renderCell(tableContext);

        if("ServicePlanMapping".equals(propName)) {
            Long topUpPlanId = (Long) tableContext.getAssociatedPropertyValue("TopUpPlanId");
            HashMap associatedServicePlans = TopUpPlanUtil.getInstance().getServicePlans(topUpPlanId);
            // Starting from the localized "none" text means a plan whose lookup returns null or an
            // empty map still gets a readable label.
            StringBuffer str = new StringBuffer(bnd.getString("common.none"));

            if (associatedServicePlans != null && !associatedServicePlans.isEmpty()) {
                // For example, three mapped service plans give "3 " followed by the localized
                // service-plans label.
                str = new StringBuffer(String.valueOf(associatedServicePlans.size()));
                str.append(" ");
                str.append(bnd.getString("sdp.msp.admin.common.serviceplans"));
                columnProperties.put("VALUE", str.toString());
            }

            // The script appears once per rendered row, so removing the delegated handler before
            // adding it keeps a single binding on document; the nonce lets the inline script run
            // under the page's content security policy.
            columnProperties.put("VALUE", "<a href=\"javascript:void(0);\" class=\"text-link associate-service-plan\" data-planid=\"" + tableContext.getAssociatedPropertyValue("TopUpPlanId") + "\"><span class=\"cspr link icon-sm mr5\"></span> "+ str +"</a>"+
                        "<script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.associate-service-plan').on('click','.associate-service-plan',function(e){e.preventDefault();associateServicePlan(jQuery(this).data('planid'));});</script>");
            logger.log(Level.FINE, "Associated Service Plans:{0}", new Object[]{str.toString()});
        }
    }
}
