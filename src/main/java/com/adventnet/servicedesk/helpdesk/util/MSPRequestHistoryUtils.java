/*
 * Adapts the request history view to MSP features (billing rules, billable marking, contract
 * association, meetings, job sheets and worklog cost items) by overriding hooks of the inherited
 * history builder, passing every other operation or column back to the superclass.
 * createHistoryObject consults isTechnician before rewriting billing diffs, getHistoryDiff
 * suppresses the diff list for job sheets, and createDiffObject decodes HTML-escaped JSON reasons
 * through replaceChar before resolving labels with getFieldName. Display text comes from
 * SDResourceBundle keys, so it follows the bundle passed in or built for the current user. One
 * shared instance is created lazily under a class-level lock.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestHistoryUtils extends RequestHistoryUtils {
	private static Logger logger = Logger.getLogger(MSPRequestHistoryUtils.class.getName());
	private static MSPRequestHistoryUtils mspRequestUtil = null;

	/**
	 * Synchronization ensures concurrent first calls create only one instance.
	 */
	public static synchronized MSPRequestHistoryUtils getInstance() {
		if (mspRequestUtil == null) {
			mspRequestUtil = new MSPRequestHistoryUtils();
		}
		return mspRequestUtil;
	}

	@Override
	public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception {
		String operation = (String) row.get("OPERATION");
		if ("BillRuleHistory".equals(operation)) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				return true;
			}
		}
		else if ("REQNONBILL".equals(operation) || "REQBILL".equals(operation) || "ZOOM_MEETING".equals(operation) || "ZOHO_MEETING".equals(operation) 
				|| "worklog_additional_cost_items_add".equals(operation) || "worklog_additional_cost_items_edit".equals(operation) || "worklog_additional_cost_items_delete".equals(operation)) {
			String sdUserType = ServiceDeskUtil.getInstance().getUserType();
			if (sdUserType.equals("Technician")) {
				return true;
			}
		}
		else if ("Contract Associated".equals(operation)) {
			if (MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
				return true;
			}
		}
		else {
			return super.isTechnician(bnd, row);
		}
		return false;
	}

	@Override
	public String getOperationName(Row row) throws Exception {
		// The bundle is built for the current user, so labels follow that user's locale; listed
		// codes map to MSP resource keys and unlisted ones take the parent's naming.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String operation = (String) row.get("OPERATION");
		String dispOpn = "";
		if ("BillRuleHistory".equals(operation)) {
			dispOpn = "msp.billrulesp.contract.details";
		}
		else if ("REQBILL".equals(operation) || "REQNONBILL".equals(operation)) {
			dispOpn = "msp.bill.status";
		}
		else if ("JOBSHEET".equals(operation)) {
			dispOpn = "sdp.msp.jobsheet.mail.sent";
		}
		else if ("Contract Associated".equals(operation)) {
			dispOpn = "msp.contract.association";
		}
		else if ("Contract Disassociated".equals(operation)) {
			dispOpn = "msp.contract.disassociation";
		}
		else if ("ZOOM_MEETING".equals(operation)) {
			dispOpn = "sdp.msp.zoom.meeting.created";
		}
		else if(operation.equals("ZOHO_MEETING")) {
			dispOpn = "sdp.msp.zoho.meeting.created";
		}
		else if(operation.equals("worklog_additional_cost_items_add")){
			dispOpn ="sdp.msp.worklog.addCost.added";
		}
		else if(operation.equals("worklog_additional_cost_items_delete")){
			dispOpn ="sdp.msp.worklog.addCost.deleted";
		}
		else if(operation.equals("worklog_additional_cost_items_edit")){
			dispOpn ="sdp.msp.worklog.addCost.updated";
		}
		else {
			return super.getOperationName(row);
		}
		return bnd.getString(dispOpn);
	}

	@Override
	public String getClassName(Row row) throws Exception
	{
		String operationName = row.get("OPERATION").toString();
		// Both meeting operations share one fixed icon class; every other operation keeps the
		// parent's class.
		if ("ZOOM_MEETING".equals(operationName) || "ZOHO_MEETING".equals(operationName)) {
			return "cspr monitor2 icon-sm";
		}
		return super.getClassName(row);
	}
	
	/**
	 * Checks run in order and the first failing one answers false: contract columns need the
	 * contract view permission, the two charge columns (matched case-sensitively) need total-cost
	 * permission, and every column must pass the worklog billing-field check. InternalReference is
	 * then hidden regardless of permissions; anything else returns true.
	 */
	public Boolean checkMSPBillingFieldsViewPermission(String operation, String columnName) throws Exception {
		if (("CONTRACTID".equalsIgnoreCase(columnName) || "Contract Associated".equalsIgnoreCase(columnName)) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			return false;
		}
		else if (("Total_charge".equals(columnName) || "Tech_charge".equals(columnName)) && !MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
			return false;
		}
		else if (!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operation, columnName)) {
			return false;
		}
		else if("InternalReference".equalsIgnoreCase(columnName)) {
			return false;
		}
		return true;
	}
	
	@Override
	public JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception {
		// ConsumeAllowance rows yield null here, so callers must skip a null result instead of
		// adding it to the history.
		String operation = row.get("OPERATION").toString();
		if ("ConsumeAllowance".equals(operation)) {
			return null;
		}
		JSONObject historyObject = super.createHistoryObject(row, diffArray, bnd);
		// Rewrites only the three billing operations and only when isTechnician allows them;
		// diffArray must then hold at least one entry, since its first object is edited in place.
		if (isTechnician(bnd, row) && ("BillRuleHistory".equals(operation) || "REQBILL".equals(operation) || "REQNONBILL".equals(operation))) {
			JSONObject diffObject = (JSONObject) diffArray.get(0);
			diffObject.remove("field");
			diffObject.remove("filter_entity");
			diffObject.put("filter_entity", bnd.getString("sdp.admin.leftpanel.billing"));

			if ("BillRuleHistory".equals(operation)) {
				diffObject.put("field", bnd.getString("sdp.msp.billreport.details"));
			}
			// Billable marking shows a Status field whose stored value is replaced by a fixed
			// marked billable or marked non-billable text.
			if ("REQBILL".equals(operation) || "REQNONBILL".equals(operation)) {
				diffObject.put("field", bnd.getString("sdp.tasks.Status"));
				diffObject.remove("current_value");
			}
			if ("REQBILL".equals(operation)) {
				diffObject.put("current_value", bnd.getString("sdp.msp.markedbillable"));
			}
			if ("REQNONBILL".equals(operation)) {
				diffObject.put("current_value", bnd.getString("sdp.msp.markednonbillable"));
			}
			// The rewritten diff becomes the only entry, so any further diffs of the row are
			// dropped from the history object.
			JSONArray mspArray = new JSONArray();
			mspArray.put(diffObject);
			historyObject.remove("diff");
			historyObject.put("diff", mspArray);
		}

		return historyObject;
	}

	@Override
	protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, String requestId, Set templateFieldSet, DataObject udfDO, Row woRow) throws Exception {
		String operation = (String) historyRow.get("OPERATION");
		// Job sheet rows show no field changes: an empty array is returned without walking itr1.
		if ("JOBSHEET".equals(operation)) {
			return new JSONArray();
		}
		return super.getHistoryDiff(itr1, historyRow, bnd, requestId, templateFieldSet, udfDO, woRow);
	}

	@Override
	public String getFieldName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception{
		// A null column name returns null before any lookup; listed MSP columns get their own
		// labels and others fall back to the parent.
		if (columnName == null) {
			return null;
		}
		String resultStr = null;
		if (columnName.equals("CONTRACTID")) {
			resultStr = bundle.getString("msp.contract.name");
		} else if (columnName.equals("ACCOUNTID")) {
			resultStr = bundle.getString("msp.admin.request.account.name");
		} else if (columnName.equals("ISBILLABLE")) {
			resultStr = bundle.getString("sdp.msp.billable");
		} else if (columnName.equals("ZOOM_MEETING_ID")) {
			resultStr = bundle.getString("sdp.msp.zoom.meeting.id");
		} else if (columnName.equals("ZOHO_MEETING_ID")) {
			resultStr = bundle.getString("sdp.msp.zoho.meeting.id");
		} else if (columnName.equals("ZOHO_MEETING_ERROR")) {
			resultStr = bundle.getString("sdp.msp.zoho.meeting.error");
		} else if (columnName.equals("Billingstatus")) {
			resultStr = bundle.getString("msp.billing.status");
		} else if (columnName.equals("Billedthrough")) {
			resultStr = bundle.getString("msp.worklog.billed.through");
		} else if (columnName.equals("Billpaid")) {
			resultStr = bundle.getString("msp.worklog.paid.status");
		}
		if (resultStr != null) {
			return resultStr;
		}
		return super.getFieldName(bundle, columnName, serviceTemplateId);
	}

	@Override
	protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception
	{
		JSONObject mspDiffObject = new JSONObject();
		// A missing COLUMNNAME becomes the text null, so the equals checks below cannot throw and
		// the row reaches the superclass.
		String columnName = row.get("COLUMNNAME") != null ? (String) row.get("COLUMNNAME") : "null";
		String fieldName = columnName;
		String curr_value = null;
		if (columnName.equals("FROM_ADDRESS_REASON"))
		{
			// Requesters get an empty diff object for this column instead of the parent's
			// rendering, so the reason stays hidden from them.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				return new JSONObject();
			}
			// CURRENT_VALUE holds HTML-escaped JSON; it is unescaped before parsing, and the
			// reason code picks a message, some filled with account_name and user_id.
			String jsonString = replaceChar(row.get("CURRENT_VALUE").toString());
			JSONObject tableCurrent_value = new JSONObject(jsonString);
			String fromAddressReason = tableCurrent_value.getString("from_address_reason");
			fieldName = bnd.getString("sdp.request.resolution.comments");
			if (fromAddressReason.equals("ACC_OGMS_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.AccOGMSmail", new Object[] { tableCurrent_value.getString("account_name") });
			}
			else if (fromAddressReason.equals("USER_ACC_SUPPORT_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.UserAccSupportMail", new Object[] { tableCurrent_value.getString("account_name"), tableCurrent_value.getLong("user_id") });
			}
			else if (fromAddressReason.equals("TO_OR_CC_USER_ACC_SUPPORT_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.ToCcUserAccSupportMail", new Object[] { tableCurrent_value.getString("account_name"), tableCurrent_value.getLong("user_id") });
			}
			else if (fromAddressReason.equals("MSP_ACCOUNT"))
			{
				curr_value = bnd.getString("msp.request.notification.history.MspAccount", new Object[] { tableCurrent_value.getString("account_name") });
			}
			else if (fromAddressReason.equals("OGMS_MAIL_1"))
			{
				curr_value = bnd.getString("msp.request.notification.history.OGMSmail_1", new Object[] { tableCurrent_value.getString("account_name") });
			}
			else if (fromAddressReason.equals("OGMS_MAIL_2"))
			{
				curr_value = bnd.getString("msp.request.notification.history.OGMSmail_2");
			}
		}
		else if (columnName.equals("REQUEST_ACCOUNT_REASON"))
		{
			// Same decoding as above; for example {"request_account_reason":"QUEUE_MAIL"} yields
			// the accReason3 text, while an unlisted code leaves curr_value null so the row goes
			// to the superclass.
			String jsonString = replaceChar(row.get("CURRENT_VALUE").toString());
			JSONObject tableCurrent_value = new JSONObject(jsonString);
			String requestAccountReason = tableCurrent_value.getString("request_account_reason");
			fieldName = bnd.getString("sdp.request.resolution.comments");
			if (requestAccountReason.equals("TOADDRESS"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason1");
			}
			else if (requestAccountReason.equals("FROMADDRESS"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason2");
			}
			else if (requestAccountReason.equals("QUEUE_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason3");
			}
			else if (requestAccountReason.equals("SITEBASED"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason4");
			}
		}
		if (curr_value != null)
		{
			// fieldName already holds localized text, so getFieldName matches it only if it equals
			// a listed column; otherwise the lookup passes to the parent with no service template.
			mspDiffObject.put("field", getFieldName(bnd, fieldName, null));
			mspDiffObject.put("current_value", curr_value);
			return mspDiffObject;
		}

		return super.createDiffObject(bnd, row, historyRow);
	}

	/**
	 * Reverses five HTML entities; null or empty input is returned unchanged. &amp; is replaced
	 * first, so a doubly escaped "&amp;lt;" ends as "<".
	 */
	public String replaceChar(String replaceStr) throws Exception{
		if (replaceStr != null && !"".equals(replaceStr)) {
			replaceStr = replaceStr.replaceAll("&amp;", "&");
			replaceStr = replaceStr.replaceAll("&lt;", "<");
			replaceStr = replaceStr.replaceAll("&gt;", ">");
			replaceStr = replaceStr.replaceAll("&quot;", "\"");
			replaceStr = replaceStr.replaceAll("&#39;", "'");
		}
		return replaceStr;
	}
}
