/*
 * Adjusts how a bill report list renders. renderCell lets the parent fill in its default rendered
 * attributes first, then replaces the VALUE or LINK_ATTR of two columns, which it picks by the
 * property name in the column's config row. checkIfColumnRendererable hides the contract, account
 * and plan columns whenever the request carries a contractId, and leaves every other column to the
 * parent's decision.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

public class BillReportListColumnTransformer extends SDDefaultTransformer{
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        // The parent must run first so that the puts below overwrite its default attributes rather
        // than being overwritten by them.
        super.renderCell(tableContext);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Field 3 of the column config row holds the property name that the branches below compare
        // against.
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        if("RegenerateBill".equals(propName)) {
            // The cell's VALUE becomes a link that carries the bill and contract ids as data
            // attributes, plus an inline script stamped with the request's CSP nonce. The script
            // removes any earlier delegated click handler before adding its own, so many rows
            // still bind only one handler.
            tableContext.getRenderedAttributes().put("VALUE", "<a href=\"javascript:void(0);\" class=\"regen-bill\" data-billid=\""+tableContext.getAssociatedPropertyValue("BillId")+"\" data-contractid=\""+tableContext.getAssociatedPropertyValue("ContractId")+"\">"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.tech.sdpapi.key.regenerate")+"</a><script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.regen-bill').on('click','.regen-bill',function(e){e.preventDefault();regenerateBill(jQuery(this).data('billid'),jQuery(this).data('contractid'));});</script>");
        } else if(propName.equals("EditBillDetail")){
            String editBill = bnd.getString("sdp.msp.billreport.edit");
            // When the BILL_INVOICE_ATTACHMENTS migration flag is true, the parent's link is kept
            // and only gets a tooltip. Otherwise the link is replaced with one that opens the
            // migration popup.
            boolean ismigrationcompleted = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MIGRATION", "BILL_INVOICE_ATTACHMENTS");
            if(ismigrationcompleted){
                tableContext.getRenderedAttributes().put("LINK_ATTR","title='" + editBill + "' rel='uitip'");
            } else {
                tableContext.getRenderedAttributes().put("VALUE","<a href=\"javascript:void(0);\" class=\"billInvoiceMigrationPopUp\">Open</a><script nonce=\""+com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest())+"\">jQuery(document).off('click','.billInvoiceMigrationPopUp').on('click','.billInvoiceMigrationPopUp',function(){billInvoiceMigrationPopUp();});</script>");
            }
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        String propName = (String)tableContext.getColumnConfigRow().get(3);
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        // Any contractId parameter, even an empty one, suppresses the four columns named below.
        if(req.getParameter("contractId")!=null){
            if("ContractNo".equals(propName)
                    || "ContractName".equals(propName)
                    || "AccountName".equals(propName)
                    || "ServicePlanName".equals(propName)){
                return false;
            }
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
