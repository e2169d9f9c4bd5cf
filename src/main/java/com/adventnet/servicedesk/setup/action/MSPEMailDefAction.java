/*
 * Handles MSP email notification settings on top of EMailDefAction. execute rejects a To address
 * that is already an account's support email and fills in an account id when the form has none. It
 * serves two extra modes (resetting an account's outgoing config and returning account config
 * JSON), then runs the parent inside a thread-local scope. The overridden hooks tie mail servers
 * to accounts. They build account-filtered outgoing queries, add account mapping rows for the
 * enabled outgoing server when saving, read the account back into the form, and store SMTP auth
 * per account.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.MSPEMailDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Email Notification Setting Action class for MSP
 * Overrides certain functions in EMailDefAction
 */
public class MSPEMailDefAction extends EMailDefAction {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		MSPEMailDefForm mailForm = (MSPEMailDefForm) form;

		String accountIdStr = request.getParameter("accountId");
		String mailType = request.getParameter("mailType");

		HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
		// For outgoing mail with no accountId, the parent runs with a new scope map whose key "1"
		// holds "0" instead of the thread's current map.
		if ("outgoing".equals(mailType) && (accountIdStr == null || "".equals(accountIdStr))) {
			scopeMap = new HashMap<>();
			scopeMap.put("1", "0");
		}

		// The support-address conflict check runs only outside the ESM directory, and only for add
		// or edit submissions.
		if (!MDHThreadLocal.isESMDirectory()) {
			if (mailForm.getAddEmailSetting() != null || mailForm.getEditEmailSetting() != null) {
				String toEmail = mailForm.getToEmail().trim();

				String existingAccount = (String) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), toEmail, QueryConstants.EQUAL, false), "ORG_NAME");
				// A match returns to emailPage with the owning account's ORG_NAME in the failure
				// message, before anything is saved.
				if (existingAccount != null) {
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.mailserver.supportAddressConflict"), existingAccount), false);
					if (mailForm.getEditEmailSetting() != null) {
						request.setAttribute("editEmailForm", "true");
					}
					return mapping.findForward("emailPage");
				}
			}
		}

		// This must run before the modes and the parent call, because both read the form's account
		// id.
		checkAndSetMSPAccount(form);

        String mode = request.getParameter("mode");
        if ("resetOutgoingEmailConfig".equals(mode)) {
            // The reset mode needs a numeric accountId parameter; Long.parseLong throws on a
            // missing or non-numeric value.
            Long accId = Long.parseLong(request.getParameter("accountId"));
            String status = "success";
            // A failed delete is logged and shown as a failure message rather than thrown, and
            // execution still goes on to the parent call.
            try {
                resetOutgoingEmailConfig(accId);
            } catch (Exception ex) {
                ex.printStackTrace();
                status = "failure";
            }
            // After a reset, the form is switched to outgoing with account 0 for the parent's
            // rendering.
            mailForm.setMailType("outgoing");
            mailForm.setAccountId(0L);
            SDResourceBundle bnd = new SDResourceBundle(request);
            if ("failure".equals(status)) {
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.common.unexpectederror") + ". " + bnd.getString("common.referlogs"), false);
            } else {
                MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
            }
        } else if ("getConfigAndNonConfigAccounts".equals(mode)) {
            JSONObject data = AccountUtil.getInstance().getOutgoingMailSeverAccountConfigJSON();
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(data.toString());
            // The JSON is written straight to the response, and the null return means no forward
            // and no parent call.
            out.close();
            return null;
        }

        return MSPThreadLocalScope.run(scopeMap, () -> {
			return super.execute(mapping, form, request, response);
		});
	}

	/**
	 * Removes the account's SMTP, EWS and Graph outgoing mapping rows. A null or 0 account returns
	 * with nothing deleted.
	 */
	protected void resetOutgoingEmailConfig(Long accId) throws Exception {
	    if (accId == null || accId.equals(0L)) {
	        return;
        }

        Criteria deleteCri = new Criteria(Column.getColumn("OutgoingMailAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(deleteCri);

        deleteCri = new Criteria(Column.getColumn("OutgoingEWSAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(deleteCri);

        deleteCri = new Criteria(Column.getColumn("GraphMailServerAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(deleteCri);
    }

    /**
     * Join on server id with outgoing mail account mapping and then filter by account id.
     */
    public SelectQuery getOutgoingQuery(ActionForm mailForm) throws Exception {
		// Aliases are LEFT-joined to the account mapping on SERVERID, and the result is filtered
		// by ACCOUNTID.
		Join accountMappingJoin = new Join("OutgoingMailAliases", "OutgoingMailAccountMapping", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN);

		SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailAccountMapping"));
		sq.addJoin(accountMappingJoin);
		sq.addSelectColumn(Column.getColumn("OutgoingMailAccountMapping", "*"));

		Long accountId = null;
		if (mailForm != null) {
			MSPEMailDefForm form = (MSPEMailDefForm) mailForm;
			accountId = form.getAccountId();
		}

		// Account 0 and a null form both leave null as the value compared against ACCOUNTID.
		if(accountId != null && accountId.equals(0L)) { //Expecting accountId to be Long here, comparing with 0
			accountId = null;
		}

		sq.setCriteria(new Criteria(new Column("OutgoingMailAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));

		return sq;

	}
	
	protected SelectQuery getOutgoingEWSQuery(ActionForm mailForm) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingEWSAccountMapping"));
		
		// EWS mappings link through EWS_SERVER_ID to the server's ID column, not SERVERID.
		Join accountMappingJoin = new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[]{"ID"}, new String[]{"EWS_SERVER_ID"}, Join.LEFT_JOIN);
		sq.addJoin(accountMappingJoin);
		sq.addSelectColumn(Column.getColumn("OutgoingEWSAccountMapping", "*"));
		
		MSPEMailDefForm form = (MSPEMailDefForm)mailForm;
		Long accountId = form.getAccountId();
		
		if(accountId != null && accountId.equals(0L)) { //Expecting accountId to be Long here, comparing with 0
			accountId = null;
		}
		
		sq.setCriteria(new Criteria(new Column("OutgoingEWSAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		
		return sq;
	}
	
	/**
	 * After the parent runs, an outgoing save for a nonzero account makes sure the enabled server
	 * has a mapping row for that account. For SMTP and EWS it also updates the account's sender
	 * name, and an empty sender name is stored as null. The Graph branch only adds the mapping
	 * row.
	 */
	@Override
	protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject dob, ActionForm form) throws Exception {
		super.disableExcept(isIncoming, mailType, authType, dob, form);

		Long accountId = ((MSPEMailDefForm) form).getAccountId();

		if (!isIncoming && accountId != null && !accountId.equals(0L)) { // accountId being Long here, comparing with 0
			Row outgoingRow = getEnabledOutgoingRow(dob, authType);
			
			if(outgoingRow != null) {
				if(outgoingRow.getTableName().equals("OutgoingMailServer")) {
					// An existing mapping row linked to this server row is kept as it is, so
					// saving again adds no duplicate.
					Row accountRow = dob.getRow("OutgoingMailAccountMapping", outgoingRow);
					if(accountRow == null) {
						Row row = new Row("OutgoingMailAccountMapping");
						row.set("SERVERID", outgoingRow.get("SERVERID"));
						row.set("ACCOUNTID", accountId);

						dob.addRow(row);
					}

					String senderName = (String) dob.getFirstValue("OutgoingMailAliases","SENDERNAME");
					if ("".equals(senderName)) {
						senderName = null;
					}

					AccountUtil.getInstance().updateSenderName(accountId, senderName);
				}
				else if(outgoingRow.getTableName().equals("OutgoingEWSServer")) {
					Row accountRow = dob.getRow("OutgoingEWSAccountMapping", outgoingRow);
					if(accountRow == null) {
						Row row = new Row("OutgoingEWSAccountMapping");
						row.set("EWS_SERVER_ID", outgoingRow.get("ID"));
						row.set("ACCOUNTID", accountId);

						dob.addRow(row);
					}

					String senderName = (String) dob.getFirstValue("OutgoingEWSServer", "SENDERNAME");
					if ("".equals(senderName)) {
						senderName = null;
					}

					AccountUtil.getInstance().updateSenderName(accountId, senderName);

				}
				else {
					Row accountRow = dob.getRow("GraphMailServerAccountMapping", outgoingRow);
					if(accountRow == null) {
						Row row = new Row("GraphMailServerAccountMapping");
						row.set("GRAPH_MAIL_SERVER_ID", outgoingRow.get("ID"));
						row.set("ACCOUNTID", accountId);

						dob.addRow(row);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first enabled outgoing server in the order SMTP, EWS, Graph, or null if none is
	 * enabled. A non-null authType narrows only the SMTP and EWS lookups; Graph is matched on
	 * ISENABLED alone.
	 */
	private Row getEnabledOutgoingRow(DataObject dob, MailAuthType authType) throws Exception {
		Row row = null;
		
		if(dob.containsTable("OutgoingMailServer")) {
			Criteria cri = new Criteria(new Column("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			
			if(authType != null) {
				cri = cri.and(new Criteria(new Column("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
			}
			
			row = dob.getRow("OutgoingMailServer", cri);
		}
		
		if(row != null) {
			return row;
		}
		
		if(dob.containsTable("OutgoingEWSServer")) {
			Criteria cri = new Criteria(new Column("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			
			if(authType != null) {
				cri = cri.and(new Criteria(new Column("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
			}
			
			row = dob.getRow("OutgoingEWSServer", cri);
		}
		
		if(row != null) {
			return row;
		}
		
		if(dob.containsTable("GraphMailServer")) {
			Criteria cri = new Criteria(new Column("GraphMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			
			row = dob.getRow("GraphMailServer", cri);
		}

		return row;
	}

	/**
	 * Reads the account id and mail option ("javamail", "ews" or "graph") from the enabled
	 * server's mapping row into the form. With no enabled server or no mapping row, the form is
	 * left unchanged.
	 */
	protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm mailForm) throws Exception {
		MSPEMailDefForm form = (MSPEMailDefForm) mailForm;
		Long accountId = 0L;
		
		Row row = getEnabledOutgoingRow(outgoing, null);
		
		if(row != null) {
			if(row.getTableName().equals("OutgoingMailServer")) {
				Row accountRow = outgoing.getRow("OutgoingMailAccountMapping", row);
				
				if(accountRow != null) {
					accountId = accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("javamail");
					form.setAccountId(accountId);
				}
			}
			else if(row.getTableName().equals("OutgoingEWSServer")) {
				Row accountRow = outgoing.getRow("OutgoingEWSAccountMapping", row);
				
				if(accountRow != null) {
					accountId = accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("ews");
					form.setAccountId(accountId);
				}
			}
			else if(row.getTableName().equals("GraphMailServer")) {
				Row accountRow = outgoing.getRow("GraphMailServerAccountMapping", row);
				
				if (accountRow != null) {
					accountId = accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("graph");
					form.setAccountId(accountId);
				}
			}
		}
	}

	// If the outgoing mail configured accounts match the account count, assign the MSP organization
	private void checkAndSetMSPAccount(ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;

		if (mspForm.getAccountId() == null) {
			DataObject accountDO = AccountUtil.getInstance().getAccountDefinitionDO();
			HashMap<String, ArrayList<Long>> outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();

			if (outgoingConfigAccounts != null && !outgoingConfigAccounts.isEmpty()) {
				ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");
				ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");
				ArrayList<Long> graphConfiguredAccounts = outgoingConfigAccounts.get("graph");

				if (accountDO.size("AccountDefinition") == emailConfiguredAccounts.size() + ewsConfiguredAccounts.size() + graphConfiguredAccounts.size()) {
					mspForm.setAccountId(AccountUtil.getInstance().getMSPOrganization());
				}
			}
		}
	}

	@Override
	protected void setAuthUriAndAlert(HttpServletRequest request) throws Exception {
		super.setAuthUriAndAlert(request);

		// The account comes from the thread-local, not the form. Example: account 7 appends
		// "&accountId=7" to an existing OauthInitUri, while account 0 or null leaves the URI
		// unchanged.
		Long accountId = MSPThreadLocal.getAccountId();

		if(accountId != null && !accountId.equals(0L)) { //Expecting accountId to be Long here, comparing with 0
			String url = (String) request.getAttribute("OauthInitUri");

			if(url != null) {
				url += "&accountId="+accountId;
				request.setAttribute("OauthInitUri", url);
			}
		}
	}
	
	protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm)form;
		Long accountId = mspForm.getAccountId();
		
		// The SMTP auth flag is stored per account, using the form's account id, which may be
		// null.
		MailUtilities.getInstance().setSMTPAuthentication(isRequired, accountId);
	}
	
	protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm)form;
		Long accountId = mspForm.getAccountId();
		
		return MailUtilities.getInstance().isSMTPAuthRequired(accountId);
	}

}
