/*
 * Guards purchase-order actions by checking that the current user may access the account that owns
 * each referenced purchase order before the superclass runs. The PO id comes from the first
 * present of several request parameters, and invoice and payment ids are mapped back to their POs
 * and checked the same way; any failed check forwards to "AuthError". After the superclass runs,
 * view mode receives the PO's account as a request attribute, while other modes refresh the
 * "sites" attribute for the thread-local account.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MSPPurchaseOrderAction extends PurchaseOrderAction {

	public MSPPurchaseOrderAction() throws Exception {
		super();
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		String mode = (String) req.getAttribute("mode");
		String module = req.getParameter("module");
		Long poId = null;
		Long poAccId = null;  
		// Parameters are tried in the order poID, po_id, purchaseOrderID (skipped when module is
		// add_new_po), then checkbox (only when module is delete_po); for example, poID=5 with
		// po_id=7 gives 5. Long.valueOf throws on non-numeric text.
		if (req.getParameter("poID") != null) {
			poId = Long.valueOf(req.getParameter("poID"));
		}else if (req.getParameter("po_id") != null) {
			poId = Long.valueOf(req.getParameter("po_id"));
		} else if (!"add_new_po".equals(module) && req.getParameter("purchaseOrderID") != null) {
			poId = Long.valueOf(req.getParameter("purchaseOrderID"));
		} else if ("delete_po".equals(module) && req.getParameter("checkbox") != null) {
			poId = Long.valueOf(req.getParameter("checkbox"));
		}  
		// Looked up before validation and kept for the view-mode attribute set after the
		// superclass runs.
		poAccId = MSPDeskUtil.getInstance().getPOAccountId(poId);
	    if(!validatePoId(poId)){
	    	return mapping.findForward("AuthError");
	     }
		Long invoiceDetailsId = null;
		// Blank values are ignored, and invoiceDetailsID takes precedence over invDetID.
		if (req.getParameter("invoiceDetailsID") != null && !req.getParameter("invoiceDetailsID").trim().isEmpty()) {
			invoiceDetailsId = Long.valueOf(req.getParameter("invoiceDetailsID"));
		} else if (req.getParameter("invDetID") != null && !req.getParameter("invDetID").trim().isEmpty()) {
			invoiceDetailsId = Long.valueOf(req.getParameter("invDetID"));
		}
         
		if (invoiceDetailsId != null) {
			HashMap invMap = POUtil.getInstance().getInvoiceDetails(invoiceDetailsId.toString());
			// An unknown invoice, or one without a POID, passes this check.
			if (invMap != null && invMap.containsKey("POID")) {
				Long invPOId = (Long) invMap.get("POID");
				if (!validatePoId(invPOId)) {
					return mapping.findForward("AuthError");
				}
			}
		}

		Long paymentDetailsId = null;
		if (req.getParameter("paymentDetID") != null && !req.getParameter("paymentDetID").trim().isEmpty()) {
			paymentDetailsId = Long.valueOf(req.getParameter("paymentDetID"));
		} else if (req.getParameter("paymentDetailsID") != null && !req.getParameter("paymentDetailsID").trim().isEmpty()) {
			paymentDetailsId = Long.valueOf(req.getParameter("paymentDetailsID"));
		}

		if (paymentDetailsId != null) {
			HashMap paymentMap = POUtil.getInstance().getPOPaymentDetails(paymentDetailsId.toString());
			if (paymentMap != null && paymentMap.containsKey("POID")) {
				Long paymentPOId = (Long) paymentMap.get("POID");
				if (!validatePoId(paymentPOId)) {
					return mapping.findForward("AuthError");
				}
			}
		} 
		ActionForward aFwd = super.execute(mapping, form, req, res);
		if("view".equals(mode)){
			req.setAttribute("account",poAccId);
		}else{
			Long account =AccountUtil.getInstance().getThreadLocalAccount();
			// Sites are replaced only when the superclass has already set the attribute.
			if(req.getAttribute("sites") != null){
				req.setAttribute("sites",AccountUtil.getInstance().getSiteDetails(account));
			}
		}
		return aFwd;
	}

	/**
	 * Returns true when poId is null or the PO has no account, so only POs tied to an account are
	 * restricted.
	 */
	private boolean validatePoId(Long poId) throws Exception {
		if (poId != null) {
			Long poAccId = MSPDeskUtil.getInstance().getPOAccountId(poId);
			if (poAccId != null) {
				return AccountUtil.getInstance().isUserAuthorizedForAccount(poAccId.toString());
		    }
		}
		return true;
	}
}
