/*
 * Renders the "User" column of the auto-assign table as HTML, a link that shows the allocated or
 * suggested user and an initially hidden dropdown of requesters to pick from. The suggested user
 * is shown only if they belong to the same account as the resource. The dropdown is filled from
 * every site of the resource's account that the logged-in user can see. All other columns fall
 * back to AutoAssignTransformer.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;
import java.util.Map;

public class MSPAutoAssignTransformer extends AutoAssignTransformer{
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception{
        String propName = tableContext.getPropertyName();
        
        if("User".equals(propName)) {
            // Every element id is suffixed with the workstation id so that rows stay distinct; a
            // workstation id of 42 gives wrapperDiv_42, userText_42, userName_42 and userId_42.
            String wsId = "" + tableContext.getAssociatedPropertyValue("WORKSTATIONID");
            
            String wrapperId = "wrapperDiv_" + wsId; /*NO I18N*/
            String userStrId = "userText_" + wsId; /*NO I18N*/
            String textWrapperId = "userTextWrapper_" + wsId; /*NO I18N*/
            String userTextId = "userName_" + wsId; /*NO I18N*/
            String hiddenId = "userId_" + wsId; /*NO I18N*/
            String divId = "user_div_" + wsId; /*NO I18N*/
            String value = "";
            
            // An allocated user takes priority. A suggested user is shown only when no allocation
            // exists, and with neither the value stays empty.
            if(tableContext.getAssociatedPropertyValue("AllocatedTo") != null) {
                value = (String)tableContext.getAssociatedPropertyValue("User");
            }
            else if(tableContext.getAssociatedPropertyValue("SuggestedTo") != null) {
                value = (String)tableContext.getAssociatedPropertyValue("SuggestedUser");
            }
            
            StringBuilder dispValue = new StringBuilder("");
            dispValue.append(" <div id=\"" + wrapperId + "\" > "); /*NO I18N*/
            
            
            //This is the div that displays information
            dispValue.append(" <div id=\"" + userStrId + "\" style=\"display: block;\" class=\"editAutoAssign\" > "); /*NO I18N*/
            dispValue.append(" <a href=\"javascript:void(0);\" class=\"showTextFieldHide\" data-wsid=\"" + wsId + "\">"); /*NO I18N*/
            
            Long resourceSiteId = (Long) tableContext.getAssociatedPropertyValue("ORG_ID");
            Long suggestedUserId = (Long) tableContext.getAssociatedPropertyValue("SuggestedTo");
            
            Long userSiteId = ServiceDeskUtil.getInstance().getUserSite(suggestedUserId);
            
            // Hide the suggested user when it belongs to a different account than the resource
            if( tableContext.getAssociatedPropertyValue("AllocatedTo") == null && userSiteId != null && !userSiteId.equals(new Long(-1))){
                    Long userAccId = AccountUtil.getInstance().getAccountForSite(userSiteId);
                    Long resourceAccId = AccountUtil.getInstance().getAccountForSite(resourceSiteId);
                    if(!userAccId.equals(resourceAccId)){
                        value = "";
                    }
            }
            
            // The name is HTML-encoded before output, and an empty value becomes &nbsp; so the
            // link keeps a clickable area.
            if(value != null && !"".equals(value)) {
                dispValue.append(XSSEncoder.getInstance().encodeHTML(value));
            }
            else {
                dispValue.append("&nbsp;");
            }
            dispValue.append(" <img src=\"/images/editicon.gif\"> "); /*NO I18N*/
            // Because every row emits this script, the off-then-on pair leaves a single delegated
            // click handler on the document. The nonce is the one for the current request, as the
            // page's content security policy requires.
            dispValue.append(" </a> <script nonce=\"" + com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest()) + "\">jQuery(document).off('click','.showTextFieldHide').on('click','.showTextFieldHide',function(){showTextFieldHideString(jQuery(this).data('wsid'));});</script>");   /*NO I18N*/
            dispValue.append(" </div> "); /*NO I18N*/
            
            
            //This is the text field that is displayed on click of the edit image
            dispValue.append(" <div id=\"" + textWrapperId + "\" style=\"display: none;\"> "); /*NO I18N*/
            
            dispValue.append("<select "); /*NO I18N*/
            dispValue.append(" id=\"" + userTextId + "\" "); /*NO I18N*/
            dispValue.append(" name=\"" + hiddenId + "\" "); /*NO I18N*/
            dispValue.append(" class=\"formStyle\" "); /*NO I18N*/
            dispValue.append(" style=\"width:90%\" "); /*NO I18N*/
            dispValue.append(" > "); /*NO I18N*/
            dispValue.append("<option value=''> -- Select User -- </option>");
            // The account is looked up from the resource's account mapping, not from the site used
            // above, and wsId must parse as a Long here.
            Long accountID = (Long)DBUtilities.getInstance().getResultObject("ResourceAccountMapping", new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), new Long(wsId), QueryConstants.EQUAL), "ACCOUNTID");
            
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            // The sites are restricted by the logged-in user, so the dropdown lists only
            // requesters of sites in that account which the user can access.
            Map allSitesInAccount = AccountUtil.getInstance().getSitesForAccount(accountID, loggedInUserId);
            Map map =  ServiceDeskUtil.getInstance().getRequestersForSites(allSitesInAccount.keySet().toArray());
            
            Iterator iterator = map.keySet().iterator();
            String userName = null;
            Long userIdL = 0L;
            while(iterator.hasNext())
            {
                userIdL =(Long)iterator.next();
                userName =XSSEncoder.getInstance().encodeHTML((String) map.get(userIdL));
                // Both sides are compared in encoded form and without regard to case, so the
                // current user is preselected even when the letter case differs.
                if(userName.equalsIgnoreCase(XSSEncoder.getInstance().encodeHTML(value)))
                {
                    dispValue.append("<option value=\"" + userIdL + "\" selected>" + userName + "</option>");
                }
                else
                {
                    dispValue.append("<option value=\"" + userIdL + "\">" + userName + "</option>");
                }
            }
            dispValue.append("</select>");
            
            dispValue.append(" <input "); /*NO I18N*/
            dispValue.append(" type=\"hidden\" "); /*NO I18N*/
            dispValue.append(" id=\"" + hiddenId + "\" "); /*NO I18N*/
            dispValue.append(" name=\"" + hiddenId + "\" "); /*NO I18N*/
            
            String userId = "";
            // The hidden field carries the current user id, or an empty string when the row has
            // none.
            if(tableContext.getAssociatedPropertyValue("userId") != null) {
                userId = "" + tableContext.getAssociatedPropertyValue("userId");
            }
            
            dispValue.append(" value=\"" + userId + "\" "); /*NO I18N*/
            dispValue.append(" /> "); /*NO I18N*/
            
            dispValue.append(" <div "); /*NO I18N*/
            dispValue.append(" id=\"" + divId + "\" "); /*NO I18N*/
            dispValue.append(" class=\"autocomplete\" "); /*NO I18N*/
            dispValue.append(" ></div> "); /*NO I18N*/
            
            dispValue.append(" </div> "); /*NO I18N*/
            
            dispValue.append(" </div> "); /*NO I18N*/
            
            // The builder itself is stored as the rendered VALUE, and it holds the whole cell
            // markup.
            tableContext.getRenderedAttributes().put("VALUE",dispValue);  /*NO I18N*/
        }
        else {
            super.renderCell(tableContext);
        }
    }
}
