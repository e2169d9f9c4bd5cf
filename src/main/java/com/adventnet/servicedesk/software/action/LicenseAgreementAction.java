/*
 * Runs one licence-agreement operation from the form, then always forwards to "show". Add and
 * update write LicenseAgreement rows through DataAccessUtil, delete removes rows by the posted
 * ids, and any other operation, such as viewagreement, editagreement or printpreview, only
 * displays. agreementId starts as the form's value, is replaced by the new key after an add and
 * cleared after a delete. Whether it is null then decides if a row is loaded into the "agreement"
 * attribute.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Software licence agreements, by the form's operation: addagreement (in the current account),
 * viewagreement / printpreview (agreementId parameter), editagreement (the agreement in an edit form),
 * updateagreement (agreementNo, description), deleteLA (every agreementId parameter).
 */
public class LicenseAgreementAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		LicenseAgreementForm form = (LicenseAgreementForm) actionForm;
		String operation = form.getOperation();
		DataAccessUtil dau = DataAccessUtil.getInstance();
		Long agreementId = form.getAgreementId();
		if ("addagreement".equals(operation)) {
			DataObject dobj = dau.constructDataObject();
			Row row = new Row("LicenseAgreement");
			row.set("AGREEMENTNO", form.getAgreementNo());
			row.set("DESCRIPTION", form.getDescription());
			dobj.addRow(row);
			// Only when an account is in the thread scope (account id not 0) does the new
			// agreement get a LicenseAgreementAccMapping row; with 0 it belongs to no account.
			if (MSPThreadLocal.getAccountId() != 0L) {
				Row accountRow = new Row("LicenseAgreementAccMapping");
				// Before add, AGREEMENTID holds the placeholder of the unsaved row; add inserts
				// the parent row and puts the generated key in place of the placeholder, so the
				// mapping row ends up pointing at the new agreement.
				accountRow.set("AGREEMENTID", row.get("AGREEMENTID"));
				accountRow.set("ACCOUNTID", MSPThreadLocal.getAccountId());
				dobj.addRow(accountRow);
			}
			dau.add(dobj);
			// Read after add, so this is the generated key, which makes the page show the
			// agreement just created.
			agreementId = (Long) row.get("AGREEMENTID");
		}
		else if ("updateagreement".equals(operation)) {
			DataObject dobj = dau.get("LicenseAgreement", new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, QueryConstants.EQUAL));
			Row row = dobj.getFirstRow("LicenseAgreement");
			row.set("AGREEMENTNO", form.getAgreementNo());
			row.set("DESCRIPTION", form.getDescription());
			dobj.updateRow(row);
			dau.update(dobj);
		}
		else if ("deleteLA".equals(operation) && request.getParameterValues("agreementId") != null) {
			dau.delete(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), request.getParameterValues("agreementId"), QueryConstants.IN));
			// "deleted" is the number of ids posted, not the count that delete returns.
			request.setAttribute("deleted", request.getParameterValues("agreementId").length);
			// Cleared so the page does not read back a row that is now gone.
			agreementId = null;
		}
		request.setAttribute("edit", "editagreement".equals(operation));
		if (agreementId != null) {
			request.setAttribute("agreement", dau.get("LicenseAgreement", new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, QueryConstants.EQUAL)).getFirstRow("LicenseAgreement"));
		}
		return mapping.findForward("show");
	}
}
