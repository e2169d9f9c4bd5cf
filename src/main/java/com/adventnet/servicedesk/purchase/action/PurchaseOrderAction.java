/*
 * Handles every purchase-order request, choosing the work by the "module" parameter: it shows the
 * new-PO form, creates a PO, deletes POs, adds or deletes an invoice or payment, or loads one PO
 * for display. Each write branch stores its rows through DataAccessUtil and passes the PO id to
 * view. view sets the request attribute mode to "view" and forwards to the view path with that
 * poID. A request that already carries mode "view" skips every write and takes the display branch,
 * so the change is not repeated.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Purchase order pages, by the "module" parameter: add_new_po (the form, or with poName the new PO),
 * delete_po (the "checkbox" ids), add_invoice / add_payment (poID, amount, invoiceNo),
 * delete_invoice (invoiceDetailsID), delete_payment (paymentDetailsID); otherwise the PO of poID /
 * po_id / purchaseOrderID with its invoices and payments. After a change the PO is shown again
 * through the "view" forward with request attribute "mode" = "view".
 */
public class PurchaseOrderAction extends Action
{
	public PurchaseOrderAction() throws Exception
	{
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A forwarded request still holds the original module and form parameters. Treating module
		// as null here sends it to the final else branch, which loads the PO from poID instead of
		// running the add or delete a second time.
		String module = "view".equals(request.getAttribute("mode")) ? null : request.getParameter("module");
		DataAccessUtil dau = DataAccessUtil.getInstance();
		// Without poName, add_new_po only prepares the empty form by giving it the site list to
		// choose from.
		if ("add_new_po".equals(module) && request.getParameter("poName") == null) {
			request.setAttribute("sites", ServiceDeskUtil.getInstance().getAllSite());
		}
		else if ("add_new_po".equals(module)) {
			// The PO row and its optional account mapping go into one DataObject, so a single
			// dau.add stores them together.
			DataObject dobj = dau.constructDataObject();
			Row po = new Row("PurchaseOrder");
			po.set("PONAME", request.getParameter("poName"));
			// toLong turns a missing or blank siteID into null. The PO is then saved without a
			// site, and no account lookup is made.
			Long siteId = toLong(request.getParameter("siteID"));
			po.set("SITEID", siteId);
			dobj.addRow(po);
			Long accountId = siteId != null ? AccountUtil.getInstance().getAccountForSite(siteId) : null;
			if (accountId != null) {
				Row accountRow = new Row("POAccMapping");
				accountRow.set("PURCHASEORDERID", po.get("PURCHASEORDERID"));
				accountRow.set("ACCOUNTID", accountId);
				dobj.addRow(accountRow);
			}
			dau.add(dobj);
			// If the PO row has no PURCHASEORDERID here, view falls back to the "show" forward.
			return view(mapping, request, po.get("PURCHASEORDERID"));
		}
		else if ("delete_po".equals(module) && request.getParameterValues("checkbox") != null) {
			// Each checkbox value is a PO id, and all of them are deleted through one IN criteria.
			// "deleted" is the number of ids submitted, so three ticked boxes give 3.
			dau.delete(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), request.getParameterValues("checkbox"), QueryConstants.IN));
			request.setAttribute("deleted", request.getParameterValues("checkbox").length);
		}
		else if ("add_invoice".equals(module) || "add_payment".equals(module)) {
			DataObject dobj = dau.constructDataObject();
			// One branch serves both invoices and payments. Only an invoice row gets INVOICENO.
			Row row = new Row("add_invoice".equals(module) ? "POInvoiceDetails" : "POPaymentDetails");
			// A missing or non-numeric poID or amount makes Long.valueOf or Double.valueOf throw.
			// Nothing is saved, and the exception leaves execute.
			row.set("POID", Long.valueOf(request.getParameter("poID")));
			row.set("AMOUNT", Double.valueOf(request.getParameter("amount")));
			if ("add_invoice".equals(module)) {
				row.set("INVOICENO", request.getParameter("invoiceNo"));
			}
			dobj.addRow(row);
			dau.add(dobj);
			return view(mapping, request, row.get("POID"));
		}
		else if ("delete_invoice".equals(module) || "delete_payment".equals(module)) {
			boolean invoice = "delete_invoice".equals(module);
			String id = request.getParameter(invoice ? "invoiceDetailsID" : "paymentDetailsID");
			// The details are read before the delete because the deleted row's POID is needed to
			// return to its PO. An id that matches nothing gives an empty map, so POID is null and
			// view returns "show".
			HashMap details = invoice ? POUtil.getInstance().getInvoiceDetails(id) : POUtil.getInstance().getPOPaymentDetails(id);
			dau.delete(invoice ? new Criteria(Column.getColumn("POInvoiceDetails", "INVOICEDETAILSID"), id, QueryConstants.EQUAL) : new Criteria(Column.getColumn("POPaymentDetails", "PAYMENTDETAILSID"), id, QueryConstants.EQUAL));
			return view(mapping, request, details.get("POID"));
		}
		else {
			// The first parameter present wins, in the order poID, po_id, purchaseOrderID. For
			// example, po_id=" 42 " with no poID gives 42 after trimming.
			Long poId = toLong(request.getParameter("poID") != null ? request.getParameter("poID") : request.getParameter("po_id") != null ? request.getParameter("po_id") : request.getParameter("purchaseOrderID"));
			// With no id, the page receives no po, invoices or payments attributes.
			if (poId != null) {
				DataObject dobj = dau.get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL));
				request.setAttribute("po", dobj.getFirstRow("PurchaseOrder"));
				request.setAttribute("invoices", rows("POInvoiceDetails", poId));
				request.setAttribute("payments", rows("POPaymentDetails", poId));
			}
		}
		return mapping.findForward("show");
	}

	/**
	 * A null id returns "show" without setting mode. Otherwise "?poID=" and the id are appended to
	 * the view path, so id 17 gives the view path followed by "?poID=17".
	 */
	private ActionForward view(ActionMapping mapping, HttpServletRequest request, Object poId)
	{
		if (poId == null) {
			return mapping.findForward("show");
		}
		request.setAttribute("mode", "view");
		return new ActionForward(mapping.findForward("view").getPath() + "?poID=" + poId);
	}

	/**
	 * Returns every row of the table whose POID equals poId, in iterator order. The list is empty
	 * when there are none.
	 */
	private ArrayList rows(String table, Long poId) throws Exception
	{
		ArrayList rows = new ArrayList();
		Iterator it = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "POID"), poId, QueryConstants.EQUAL)).getRows(table);
		while (it.hasNext()) {
			rows.add(it.next());
		}
		return rows;
	}

	/**
	 * A null or whitespace-only value gives null. Any other value is trimmed and parsed, so "abc"
	 * throws NumberFormatException.
	 */
	private Long toLong(String value)
	{
		return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
	}
}
