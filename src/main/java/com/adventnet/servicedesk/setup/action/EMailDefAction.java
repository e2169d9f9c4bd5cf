/*
 * Drives the e-mail settings page. When the form carries an add or edit button, it first saves the
 * incoming or outgoing server; it then always loads what the page shows. A save reads the existing
 * rows into a DataObject, updates or adds the row for the chosen kind and auth type, and sets
 * ISENABLED on every row of that direction through disableExcept. Each save function then writes
 * its DataObject through ResourcesUtil. getOutgoingDO merges the SMTP, EWS and Graph server rows
 * into one DataObject for the page. The overridable hooks return plain table queries, do nothing,
 * or pass null as the scope.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.MSPEMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin e-mail settings page: saves the incoming or outgoing server of the form (add or edit), then
 * shows the incoming servers and the outgoing servers of the form's scope on "emailPage".
 */
public class EMailDefAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		MSPEMailDefForm mailForm = (MSPEMailDefForm) form;
		// Any mailType other than "incoming", including null, is saved as an outgoing server.
		boolean isIncoming = "incoming".equals(mailForm.getMailType());
		// Saving runs before the reads below, so the page shows the state just saved.
		if (mailForm.getAddEmailSetting() != null || mailForm.getEditEmailSetting() != null) {
			if (isIncoming) {
				saveIncoming(mailForm);
			} else {
				saveOutgoing(mailForm);
			}
			MailUtilities.setSuccessAlert(request, new SDResourceBundle(request).getString("sdp.admin.email.savemailsettings.success"));
		}
		// The outgoing servers are read again after any save, and setAccountForOutgoingConfig may
		// adjust them before they reach the page.
		DataObject outgoing = getOutgoingDO(mailForm);
		setAccountForOutgoingConfig(outgoing, mailForm);
		// A null criteria loads every incoming server row.
		request.setAttribute("incoming", DataAccessUtil.getInstance().get("IncomingMailServer", null));
		request.setAttribute("outgoing", outgoing);
		request.setAttribute("emailForm", mailForm);
		request.setAttribute("smtpAuthRequired", isSMTPAuthRequired(mailForm));
		// The port details are for the form's account, which may be null.
		request.setAttribute("portDetails", MailUtilities.getInstance().getMailPortDetailsJson(mailForm.getAccountId()));
		setAuthUriAndAlert(request);
		return mapping.findForward("emailPage");
	}

	/**
	 * Only the first incoming server row is edited. When there is none, a new row is added to the
	 * DataObject.
	 */
	private void saveIncoming(MSPEMailDefForm form) throws Exception {
		MailAuthType authType = getAuthType(form);
		DataObject dob = DataAccessUtil.getInstance().get("IncomingMailServer", null);
		Row row = dob.getFirstRow("IncomingMailServer");
		if (row == null) {
			row = new Row("IncomingMailServer");
			dob.addRow(row);
		}
		setServer(row, form, authType);
		row.set("EMAILADDRESS", form.getToEmail());
		row.set("PROTOCOL", form.getProtocol());
		// PORTID is the result of applyPortDetails for the protocol, port, TLS flag and auth type.
		row.set("PORTID", MailUtilities.getInstance().applyPortDetails(form.getProtocol(), form.getPort(), form.getTlsEnabled(), authType));
		disableExcept(true, form.getProtocol(), authType, dob, form);
		ResourcesUtil.getInstance().update(dob);
	}

	private void saveOutgoing(MSPEMailDefForm form) throws Exception {
		// A missing option is read as "javamail".
		String option = form.getOutgoingMailOption() != null ? form.getOutgoingMailOption() : "javamail";
		// Graph always uses OAUTH, whatever auth type the form sends.
		MailAuthType authType = "graph".equals(option) ? MailAuthType.OAUTH : getAuthType(form);
		String table = MailUtilities.getServerTable(option);
		DataObject dob = getOutgoingDO(form);
		// For SMTP and EWS, the row edited is the one in the option's table with the same auth
		// type. A BASIC row and an OAUTH row can therefore both exist. Graph edits the first row
		// of its table.
		Row row = "graph".equals(option) ? dob.getFirstRow(table) : dob.getRow(table, new Criteria(Column.getColumn(table, "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
		if (row == null) {
			row = new Row(table);
			dob.addRow(row);
		}
		// Every save marks the row as not a valid configuration, and nothing in this class sets it
		// back to true.
		row.set("IS_VALID_CONFIGURATION", false);
		if ("graph".equals(option)) {
			row.set("EMAILADDRESS", form.getToEmail());
		} else {
			setServer(row, form, authType);
			// For options other than "javamail", sender stays the server row itself, so the
			// address and sender name are written onto that row.
			Row sender = row;
			if ("javamail".equals(option)) {
				row.set("PROTOCOL", form.getProtocol());
				row.set("PORTID", MailUtilities.getInstance().applyPortDetails(form.getProtocol(), form.getPort(), form.getTlsEnabled(), authType));
				// For javamail, the alias row linked to the server row holds the sender. When none
				// exists, a new alias row takes the server's SERVERID.
				sender = dob.getRow("OutgoingMailAliases", row);
				if (sender == null) {
					sender = new Row("OutgoingMailAliases");
					sender.set("SERVERID", row.get("SERVERID"));
					dob.addRow(sender);
				}
				// A null smtpAuthRequired is passed on as false.
				setSMTPAuthRequired(Boolean.TRUE.equals(form.getSmtpAuthRequired()), form);
			}
			sender.set("EMAILADDRESS", form.getToEmail());
			sender.set("SENDERNAME", form.getSenderName());
		}
		disableExcept(false, option, authType, dob, form);
		ResourcesUtil.getInstance().update(dob);
	}

	private static MailAuthType getAuthType(MSPEMailDefForm form) {
		// The form's text is upper-cased to find the constant, so "oauth" selects OAUTH. A null
		// auth type gives BASIC.
		return form.getAuthType() != null ? MailAuthType.valueOf(form.getAuthType().toUpperCase()) : MailAuthType.BASIC;
	}

	/**
	 * These are the server fields shared by incoming, SMTP and EWS rows. The password is stored
	 * exactly as the form sends it.
	 */
	private static void setServer(Row row, MSPEMailDefForm form, MailAuthType authType) {
		row.set("SERVERNAME", form.getServerName());
		row.set("USERNAME", form.getUserName());
		row.set("PASSWORD", form.getPassword());
		row.set("AUTHTYPEID", MailAuthType.getId(authType));
	}

	/**
	 * The outgoing servers of the form's scope with their sender rows: SMTP servers through
	 * getOutgoingQuery, EWS servers through getOutgoingEWSQuery (the joins, columns and criteria of those
	 * queries narrow the server query), and the enabled Graph server of the thread's scope.
	 */
	private DataObject getOutgoingDO(MSPEMailDefForm form) throws Exception {
		// The SMTP rows are the base. Every EWS and Graph row is passed to updateRow on that base,
		// so all three sets come back in one DataObject.
		DataObject dob = getServers("OutgoingMailServer", getOutgoingQuery(form));
		DataObject ews = getServers("OutgoingEWSServer", getOutgoingEWSQuery(form));
		DataObject graph = MailUtilities.getInstance().getEnabledOutgoingGraphMailServer();
		for (DataObject other : new DataObject[]{ews, graph}) {
			for (String table : other.getTableNames()) {
				for (Iterator it = other.getRows(table); it.hasNext();) {
					dob.updateRow((Row) it.next());
				}
			}
		}
		return dob;
	}

	/**
	 * Selects all columns of the table. For OutgoingMailServer, an inner join on SERVERID adds
	 * OutgoingMailAliases, so a server with no alias row is not returned. Only the narrowing
	 * query's joins, select columns and criteria are used, not its own table.
	 */
	private DataObject getServers(String table, SelectQuery narrowing) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		if ("OutgoingMailServer".equals(table)) {
			sq.addJoin(new Join(table, "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "*"));
		}
		for (Join join : narrowing.getJoins()) {
			sq.addJoin(join);
		}
		for (Column column : narrowing.getSelectColumns()) {
			sq.addSelectColumn(column);
		}
		sq.setCriteria(narrowing.getCriteria());
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * The base version ignores the form and returns the whole table with no joins or criteria.
	 */
	public SelectQuery getOutgoingQuery(ActionForm mailForm) throws Exception {
		return new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
	}

	protected SelectQuery getOutgoingEWSQuery(ActionForm mailForm) throws Exception {
		return new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
	}

	/**
	 * Enables the servers of the saved kind (incoming: protocol; outgoing: "javamail", "ews", "graph")
	 * and auth type in dob, and disables the other servers of the same direction.
	 */
	protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject dob, ActionForm form) throws Exception {
		// Incoming rows are matched on PROTOCOL, while outgoing rows are matched on their table
		// against the option's table. For example, saving "ews" with OAUTH enables the
		// OutgoingEWSServer rows whose AUTHTYPEID is OAUTH's id or null. Every row of the other
		// outgoing tables gets ISENABLED false.
		List<String> tables = isIncoming ? List.of("IncomingMailServer") : MailUtilities.SERVER_TABLES;
		for (String table : tables) {
			for (Iterator it = dob.getRows(table); it.hasNext();) {
				Row row = (Row) it.next();
				boolean sameKind = isIncoming ? mailType.equals(row.get("PROTOCOL")) : table.equals(MailUtilities.getServerTable(mailType));
				row.set("ISENABLED", sameKind && (row.get("AUTHTYPEID") == null || row.get("AUTHTYPEID").equals(MailAuthType.getId(authType))));
			}
		}
	}

	/**
	 * The base version does nothing, so the outgoing servers reach the page unchanged.
	 */
	protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm mailForm) throws Exception {
	}

	/**
	 * The page's OAuth sign-in link, and a failure message when no valid outgoing server is configured.
	 */
	protected void setAuthUriAndAlert(HttpServletRequest request) throws Exception {
		// The link reopens this action with mailType outgoing and authType oauth.
		request.setAttribute("OauthInitUri", request.getContextPath() + "/EMailDef.do?mailType=outgoing&authType=oauth");
		if (!MailUtilities.getInstance().isOutgoingMailConfigured()) {
			ServiceDeskUtil.addFailureMessage(request, new SDResourceBundle(request).getString("sdp.admin.email.outgoing.notconfigured"), false);
		}
	}

	protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		// The base version ignores the form and passes null as the scope.
		MailUtilities.getInstance().setSMTPAuthentication(isRequired, null);
	}

	protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		return MailUtilities.getInstance().isSMTPAuthRequired(null);
	}
}
