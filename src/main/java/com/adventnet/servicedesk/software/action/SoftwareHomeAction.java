/*
 * Optionally saves one SoftwareInfo row from request parameters, then reads every SoftwareInfo row
 * into the "software" attribute and forwards to "show". Whether swId is present chooses the
 * DataObject (empty or fetched), the row (new or its first row), and whether it is added or
 * updated, so the three checks must stay in step.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The software home page: the software list and the account scope it is shown in. Operation
 * saveSoftwareDetails first saves softwareName, manufacturerId, swTypeId and complianceTypeId of swId
 * (a new software when swId is absent).
 */
public class SoftwareHomeAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		DataAccessUtil dau = DataAccessUtil.getInstance();
		if ("saveSoftwareDetails".equals(request.getParameter("operation"))) {
			String swId = request.getParameter("swId");
			// The ids are passed as the request's strings; an empty swId counts as present and is
			// looked up, not created.
			DataObject dobj = swId == null ? dau.constructDataObject() : dau.get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swId, QueryConstants.EQUAL));
			Row row = swId == null ? new Row("SoftwareInfo") : dobj.getFirstRow("SoftwareInfo");
			row.set("SOFTWARENAME", request.getParameter("softwareName"));
			row.set("MANUFACTURERID", request.getParameter("manufacturerId"));
			row.set("SWTYPEID", request.getParameter("swTypeId"));
			row.set("COMPLIANCETYPEID", request.getParameter("complianceTypeId"));
			if (swId == null) {
				dobj.addRow(row);
				dau.add(dobj);
			}
			else {
				dobj.updateRow(row);
				dau.update(dobj);
			}
		}
		// The list holds every software row, in the order returned, whatever the account; the
		// account id goes to the page separately and is 0 when no account is in scope.
		ArrayList software = new ArrayList();
		Iterator it = dau.get("SoftwareInfo", null).getRows("SoftwareInfo");
		while (it.hasNext()) {
			software.add(it.next());
		}
		request.setAttribute("software", software);
		request.setAttribute("accountId", MSPThreadLocal.getAccountId());
		return mapping.findForward("show");
	}
}
