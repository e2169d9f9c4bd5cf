/*
 * Renders the action and status cells of a SAML service-provider list. After the default
 * rendering, the column name picks which cell is rewritten. Each rewritten cell becomes an anchor
 * tagged with the row's SPID plus an inline, nonce-bearing script. That script binds a delegated
 * click handler to a samlmsp function: delete for DeleteSP, edit form for EditSP and SPName, or
 * enable/disable for Enabled. The name column keeps its default rendered text inside the anchor.
 * Columns that match none of these keep the default rendering.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class SAMLColumnTransformer extends SDDefaultTransformer{
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // A null property name falls back to the configured column alias, so the name checks below
        // still match.
        String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}

        HashMap columnProperties = tableContext.getRenderedAttributes();
		// This must run before the SPName branch, which reads the default VALUE it produces and
		// wraps it in a link.
		super.renderCell(tableContext);
		// Read once because every branch below stamps this id into the anchor's data-spid
		// attribute.
		Long serviceProviderID = (Long) tableContext.getAssociatedPropertyValue("SPID");

		if("DeleteSP".equals(propName)) {
			columnProperties.put("VALUE", "<a href=\"javascript:void(0);\" class=\"delete-msp-saml-row\" data-spid=\""+serviceProviderID+"\"></a>"+
				"<script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.delete-msp-saml-row').on('click','.delete-msp-saml-row',function(e){e.preventDefault();samlmsp.deleteRow(this,jQuery(this).data('spid'));});</script>");

        }else if("EditSP".equals(propName)) {
			// EditSP and SPName share the edit-msp-saml class and the same script, and off before
			// on means their handler is rebound rather than stacked, so one click opens the edit
			// form once.
			columnProperties.put("VALUE", "<a href=\"javascript:void(0);\" class=\"edit-msp-saml\" data-spid=\""+serviceProviderID+"\"></a>"+
				"<script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.edit-msp-saml').on('click','.edit-msp-saml',function(e){e.preventDefault();samlmsp.initEditForm(jQuery(this).data('spid'));});</script>");
        }else if("SPName".equals(propName)) {
			String defaultRenderedValue = (String) columnProperties.get("VALUE");
			columnProperties.put("VALUE", "<a href=\"javascript:void(0);\" class=\"edit-msp-saml\" data-spid=\""+serviceProviderID+"\">"+defaultRenderedValue+"</a>"+
				"<script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.edit-msp-saml').on('click','.edit-msp-saml',function(e){e.preventDefault();samlmsp.initEditForm(jQuery(this).data('spid'));});</script>");
        }else if("Enabled".equals(propName)) {
			// The title describes what a click will do, so an enabled provider starts with "click
			// to disable" and the plain enable icon class.
			String title = bnd.getString("common.click.to.disable");
			String enableClass = "enable";
			Boolean isEnabled = (Boolean) tableContext.getAssociatedPropertyValue("Enabled");
			// A disabled provider flips the tooltip to "click to enable" and uses the disable-no
			// icon class.
			if(!isEnabled) {
				title = bnd.getString("common.click.to.enable");
				enableClass = "disable-no";
			}
			// data-enabled carries the current state as true or false text; the handler gets the
			// anchor itself and the provider id to perform the toggle.
			columnProperties.put("VALUE", "<a href=\"javascript:void(0);\" class=\"toggle-msp-saml\" data-spid=\""+serviceProviderID+"\" data-enabled=\""+isEnabled+"\" title=\""+title+"\"><span class=\"cspr "+enableClass+" icon-sm vmiddle cur-ptr\"></span></a>"+
				"<script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.toggle-msp-saml').on('click','.toggle-msp-saml',function(e){e.preventDefault();samlmsp.enableSAMLFromList(this,jQuery(this).data('spid'));});</script>");
		}
    }
}
