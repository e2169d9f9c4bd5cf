/*
 * Finds and checks the outgoing mail server of the current scope, and keeps the mail port, TLS and
 * SMTP sign-in settings. Every server query goes through getServerQuery, which keeps either the
 * ESM directory rows (HELPDESKID null) or the help desk rows, depending on the thread's
 * MDHThreadLocal flag; getEnabled then adds ISENABLED. getSelectedOutgoingServer tries the kinds
 * in SERVERS order and caches the first one that has an enabled row, and most other methods start
 * from that choice. SMTP sending pairs getSMTPSession with connectSMTP, and both read the same
 * protocol-named sign-in property. Port rows live in MailPortDetails; sign-in flags live in
 * GlobalConfig, one per account.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.CloudMailClient;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The help desk's mail servers: the outgoing server selected in the thread's scope ("javamail" for SMTP,
 * "ews", "graph"), its enabled rows, its valid-configuration flag and connectivity, the sender address,
 * and the ports and TLS per protocol and auth type.
 */
public class MailUtilities {
	private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());

	/**
	 * The order is the preference order of getSelectedOutgoingServer. Its indexes line up with
	 * SERVER_TABLES, so the two lists must change together.
	 */
	private static final String[] SERVERS = {"javamail", "ews", "graph"};

	public static final List<String> SERVER_TABLES = List.of("OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer");

	/**
	 * The cached server choice is tied to these tables, so a change in any server or
	 * account-mapping table drops it.
	 */
	private static final List<String> OUTGOING_TABLES = Arrays.asList("OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer", "OutgoingMailAccountMapping", "OutgoingEWSAccountMapping", "GraphMailServerAccountMapping");

	private static MailUtilities instance = null;

	public static synchronized MailUtilities getInstance() {
		if (instance == null) {
			// The instance comes from ServiceDeskUtil.getUtilClassInstance under MAIL_UTIL, with a
			// plain MailUtilities as the second argument. Whatever it answers must be a
			// MailUtilities for the cast to pass.
			instance = (MailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", new MailUtilities());
		}
		return instance;
	}

	public static void setSuccessAlert(HttpServletRequest request, String message) {
		// Stores {type: success, message} under the request attribute "alert", the same shape that
		// checkOutgoingConnectivity answers.
		request.setAttribute("alert", new JSONObject().put("type", "success").put("message", message));
	}

	/**
	 * The value cached under the name (CacheUtil), or null when there is none or one of its tables changed since.
	 */
	public Object getFromCache(String cacheName, List<String> tableNames) {
		try {
			// The list is copied into an ArrayList first. A lookup failure is logged and treated
			// as a cache miss, so the caller recomputes the value.
			return CacheUtil.getFromCache(cacheName, new ArrayList(tableNames), false);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Unable to read the mail cache " + cacheName, ex);
			return null;
		}
	}

	public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
		// Unlike getFromCache, a failure here propagates to the caller.
		CacheUtil.addToCache(cacheName, toBeCached, new ArrayList(tableNames));
	}

	protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
		SelectQuery sq = getServerQuery("OutgoingMailServer");
		// Inner join: a JavaMail server with no OutgoingMailAliases row is not found at all.
		// getOutgoingEmailAddress reads the sender from these alias columns.
		sq.addJoin(new Join("OutgoingMailServer", "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "*"));
		return sq;
	}

	protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
		return getServerQuery("OutgoingEWSServer");
	}

	protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
		return getServerQuery("GraphMailServer");
	}

	private SelectQuery getServerQuery(String table) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		// Example: inside the ESM directory only rows with a null HELPDESKID match; everywhere
		// else only rows that have a help desk match.
		sq.setCriteria(isESMOperation() ? applyNullCriteria(table) : applyNotNullCriteria(table));
		return sq;
	}

	public DataObject getEnabledOutgoingJavaMailServer() throws Exception {
		return getEnabled(getOutgoingJavaMailServerQuery(), "OutgoingMailServer");
	}

	public DataObject getEnabledOutgoingEWSMailServer() throws Exception {
		return getEnabled(getOutgoingEWSMailServerQuery(), "OutgoingEWSServer");
	}

	public DataObject getEnabledOutgoingGraphMailServer() throws Exception {
		return getEnabled(getOutgoingGraphMailServerQuery(), "GraphMailServer");
	}

	private DataObject getEnabled(SelectQuery sq, String table) throws Exception {
		// ISENABLED is ANDed with the scope criteria already on the query; replacing them would
		// drop the help desk restriction.
		sq.setCriteria(new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL).and(sq.getCriteria()));
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * The table of the outgoing server kind ("javamail", "ews", "graph").
	 */
	public static String getServerTable(String server) {
		// An unknown kind gives index -1, and get then throws IndexOutOfBoundsException.
		return SERVER_TABLES.get(Arrays.asList(SERVERS).indexOf(server));
	}

	private DataObject getEnabledOutgoingServer(String server) throws Exception {
		// Any value other than "javamail" or "ews", null included, falls through to the Graph
		// server.
		return "javamail".equals(server) ? getEnabledOutgoingJavaMailServer() : "ews".equals(server) ? getEnabledOutgoingEWSMailServer() : getEnabledOutgoingGraphMailServer();
	}

	/**
	 * "javamail", "ews" or "graph": the kind of the enabled outgoing server in the thread's scope, or null.
	 */
	public String getSelectedOutgoingServer() throws Exception {
		// The cached value is reused until one of OUTGOING_TABLES changes.
		String server = (String) getFromCache("selectedOutgoingServer", OUTGOING_TABLES);
		if (server == null) {
			server = "";
			// The loop ends at the first kind with rows, because server is then no longer empty.
			// Example: with only an EWS row enabled, "javamail" gives an empty DataObject, "ews"
			// matches, and "ews" is cached.
			for (int i = 0; i < SERVERS.length && server.isEmpty(); i++) {
				server = getEnabledOutgoingServer(SERVERS[i]).isEmpty() ? "" : SERVERS[i];
			}
			// "None" is cached as the empty string, not null, because null from getFromCache means
			// a miss. The empty string is answered as null.
			addToCache("selectedOutgoingServer", server, OUTGOING_TABLES);
		}
		return server.isEmpty() ? null : server;
	}

	public boolean isOutgoingMailConfigured() throws Exception {
		String server = getSelectedOutgoingServer();
		// False both when no server is enabled and when the enabled server has not been marked
		// valid.
		return server != null && isOutgoingServerValidConfig(server);
	}

	public boolean isOutgoingServerValidConfig(String outgoingServer) throws Exception {
		String table = getServerTable(outgoingServer);
		// Boolean.TRUE.equals makes a null or missing IS_VALID_CONFIGURATION read as false; only
		// the first enabled row counts.
		return Boolean.TRUE.equals(getEnabledOutgoingServer(outgoingServer).getFirstValue(table, "IS_VALID_CONFIGURATION"));
	}

	public void updateOutgoingValidConfigStatus(boolean isValid) throws Exception {
		String server = getSelectedOutgoingServer();
		// With no enabled server there is no row to flag, so the call does nothing.
		if (server != null) {
			DataObject dob = getEnabledOutgoingServer(server);
			dob.getFirstRow(getServerTable(server)).set("IS_VALID_CONFIGURATION", isValid);
			ResourcesUtil.getInstance().update(dob);
		}
	}

	/**
	 * Connects to the enabled outgoing server of the thread's scope, stores whether that worked as its
	 * valid-configuration flag and answers an alert {type: success|failure, message}.
	 */
	public JSONObject checkOutgoingConnectivity(HttpServletRequest request) throws Exception {
		String server = getSelectedOutgoingServer();
		if (server == null) {
			// Without a selected server, the method answers a failure alert and leaves every flag
			// untouched.
			return new JSONObject().put("type", "failure").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.outgoing.notconfigured"));
		}
		Row row = getEnabledOutgoingServer(server).getFirstRow(getServerTable(server));
		// The alert starts as success and only a MessagingException switches it to failure. Any
		// other exception propagates and leaves the stored flag unchanged.
		JSONObject alert = new JSONObject().put("type", "success").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.outgoing.reachable"));
		try {
			if ("javamail".equals(server)) {
				// The transport is closed at once; connecting is the whole test.
				connectSMTP(row, getSMTPSession(row, false)).close();
			} else {
				// EWS and Graph servers are checked through CloudMailClient with the row's
				// EMAILADDRESS.
				CloudMailClient.checkConnection(server, row.get("EMAILADDRESS"));
			}
		} catch (MessagingException ex) {
			LOGGER.log(Level.INFO, "Outgoing mail server not reachable: {0}", ex.getMessage());
			alert.put("type", "failure").put("message", ex.getMessage());
		}
		// The outcome is written back, so isOutgoingServerValidConfig reflects the last check.
		updateOutgoingValidConfigStatus("success".equals(alert.get("type")));
		return alert;
	}

	/**
	 * A mail session for the SMTP server row: the TLS of its protocol and auth type, the SMTP sign-in flag
	 * of the thread's account, 10 s timeouts, and whether a mail goes out to its valid addresses only.
	 */
	public Session getSMTPSession(Row server, boolean sendPartial) throws Exception {
		String protocol = (String) server.get("PROTOCOL");
		Properties props = new Properties();
		// TLS is on only when the MailPortDetails row for the protocol and auth type says true; no
		// row, or null, means off. Property names are built from PROTOCOL, so "smtp" gives
		// mail.smtp.starttls.enable.
		props.put("mail." + protocol + ".starttls.enable", String.valueOf(Boolean.TRUE.equals(getTLS(protocol, MailAuthType.getAuthType((Long) server.get("AUTHTYPEID")), "javamail"))));
		// Sign-in follows the thread account's GlobalConfig flag, not the server row. connectSMTP
		// reads this property back to decide whether to send credentials.
		props.put("mail." + protocol + ".auth", String.valueOf(isSMTPAuthRequired(MSPThreadLocal.getAccountId())));
		// When true, JavaMail sends to the valid addresses instead of failing the whole message if
		// some addresses are rejected.
		props.put("mail." + protocol + ".sendpartial", String.valueOf(sendPartial));
		// Both timeouts are in milliseconds, so 10000 means 10 s for connecting and for each
		// socket read.
		props.put("mail." + protocol + ".connectiontimeout", "10000");
		props.put("mail." + protocol + ".timeout", "10000");
		// Session.getInstance builds a new session on every call rather than sharing the default
		// one.
		return Session.getInstance(props);
	}

	/**
	 * A transport of the session connected to the SMTP server row at its port, signed in with the row's
	 * user when the session asks for sign-in.
	 */
	public Transport connectSMTP(Row server, Session session) throws Exception {
		String protocol = (String) server.get("PROTOCOL");
		// The port comes from the MailPortDetails row that matches the server's PORTID. Without
		// such a row, -1 lets JavaMail use the protocol's default port.
		Row port = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), server.get("PORTID"), QueryConstants.EQUAL));
		// Reads the auth property that getSMTPSession set, so the session should come from
		// getSMTPSession for the same row. If the property is absent, auth is false and no user or
		// password is sent.
		boolean auth = Boolean.parseBoolean(session.getProperty("mail." + protocol + ".auth"));
		Transport transport = session.getTransport(protocol);
		transport.connect((String) server.get("SERVERNAME"), port != null ? ((Long) port.get("PORT")).intValue() : -1, auth ? (String) server.get("USERNAME") : null, auth ? (String) server.get("PASSWORD") : null);
		// The caller owns the transport and must close it, as sendMail does with
		// try-with-resources.
		return transport;
	}

	/**
	 * The sender of the outgoing server selected in the thread's scope: {emailAddress, senderName}, or
	 * null when none is enabled.
	 */
	public JSONObject getOutgoingEmailAddress() throws Exception {
		String server = getSelectedOutgoingServer();
		if (server == null) {
			return null;
		}
		DataObject dob = getEnabledOutgoingServer(server);
		// JavaMail servers keep their sender details in the joined OutgoingMailAliases columns;
		// EWS and Graph servers keep them in their own table.
		String table = "javamail".equals(server) ? "OutgoingMailAliases" : getServerTable(server);
		// Values come from the first row. A null value leaves its key out, because JSONObject.put
		// with null removes the key.
		return new JSONObject().put("emailAddress", dob.getFirstValue(table, "EMAILADDRESS")).put("senderName", dob.getFirstValue(table, "SENDERNAME"));
	}

	protected boolean isESMOperation() {
		return MDHThreadLocal.isESMDirectory();
	}

	/**
	 * Servers of the ESM directory, which belong to no help desk.
	 */
	protected Criteria applyNullCriteria(String table) {
		return new Criteria(Column.getColumn(table, "HELPDESKID"), null, QueryConstants.EQUAL);
	}

	/**
	 * Servers of a help desk.
	 */
	protected Criteria applyNotNullCriteria(String table) {
		return new Criteria(Column.getColumn(table, "HELPDESKID"), null, QueryConstants.NOT_EQUAL);
	}

	public DataObject getMailPortDetails() throws Exception {
		// Reads all MailPortDetails rows with no criteria; callers then filter the DataObject in
		// memory.
		return DataAccessUtil.getInstance().get("MailPortDetails", null);
	}

	/**
	 * Matches by EMAILTYPE equal to the protocol and by the auth type's AUTHTYPEID.
	 * applyPortDetails and getTLS share this criteria, so both address the same row.
	 */
	protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, String mailOption) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, QueryConstants.EQUAL);
		return cri.and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
	}

	/**
	 * The ports of the account (null = global) as {auth type: {protocol: {port, tls}}}.
	 */
	public JSONObject getMailPortDetailsJson(Long accId) {
		JSONObject json = new JSONObject();
		try {
			// The rows are filtered by ACCOUNTID in memory, out of the full port table.
			Iterator it = getMailPortDetails().getRows("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "ACCOUNTID"), accId, QueryConstants.EQUAL));
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String authType = MailAuthType.getAuthType((Long) row.get("AUTHTYPEID")).toString();
				// optJSONObject with a default reuses the auth type's object, so rows of one auth
				// type merge. Example: rows (A, smtp, 25, false) and (A, smtps, 465, true) give
				// {A: {smtp: {port: 25, tls: false}, smtps: {port: 465, tls: true}}}. A repeated
				// protocol overwrites the earlier entry.
				json.put(authType, json.optJSONObject(authType, new JSONObject()).put((String) row.get("EMAILTYPE"), new JSONObject().put("port", row.get("PORT")).put("tls", row.get("TLSENABLED"))));
			}
		} catch (Exception ex) {
			// On failure the error is logged and whatever was built so far is returned, possibly
			// {}.
			LOGGER.log(Level.WARNING, "Unable to read the mail ports", ex);
		}
		return json;
	}

	/**
	 * Stores the port and TLS of the protocol and auth type, and answers the PORTID of its row.
	 */
	public Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType) throws Exception {
		DataObject dob = getMailPortDetails();
		// The lookup runs on the full table, so an existing row is updated rather than duplicated.
		Row row = dob.getRow("MailPortDetails", getCriteiraForPortDetails(protocol, authType, null));
		if (row == null) {
			row = new Row("MailPortDetails");
			row.set("EMAILTYPE", protocol);
			row.set("AUTHTYPEID", MailAuthType.getId(authType));
			dob.addRow(row);
		}
		row.set("PORT", port);
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// stores false.
		row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
		ResourcesUtil.getInstance().update(dob);
		return (Long) row.get("PORTID");
	}

	public Boolean getTLS(String protocol, MailAuthType authType, String mailOption) throws Exception {
		Row row = getMailPortDetails().getRow("MailPortDetails", getCriteiraForPortDetails(protocol, authType, mailOption));
		// Answers null, not false, when no row matches, so callers can tell "unset" from "off";
		// getSMTPSession treats both as off.
		return row == null ? null : (Boolean) row.get("TLSENABLED");
	}

	/**
	 * The name of the trust store module holding the certificates accepted from this mail server.
	 */
	public String getCustomTrustStoreModuleName(String mailConfig, String mailType, MailAuthType auth) throws Exception {
		// Example: ("outgoing", "smtp", an auth type) gives "outgoing_smtp_" followed by the auth
		// type's toString.
		return mailConfig + "_" + mailType + "_" + auth;
	}

	public void setSMTPAuthentication(boolean isRequired, Long accountId) throws Exception {
		DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", getSMTPAuthCriteria(accountId));
		Row row = dob.getFirstRow("GlobalConfig");
		if (row == null) {
			row = new Row("GlobalConfig");
			row.set("CATEGORY", "SMTPAuthentication");
			// The account id is stored as text in PARAMETER, with 0 for no account (global),
			// matching getSMTPAuthCriteria.
			row.set("PARAMETER", String.valueOf(accountId == null ? 0L : accountId));
			dob.addRow(row);
		}
		// Stored as "true" or "false"; isSMTPAuthRequired compares against "true".
		row.set("PARAMVALUE", String.valueOf(isRequired));
		ResourcesUtil.getInstance().update(dob);
	}

	public boolean isSMTPAuthRequired(Long accountId) throws Exception {
		// No row means false; only the exact text "true" turns sign-in on.
		return "true".equals(DBUtilities.getInstance().getResultObject("GlobalConfig", getSMTPAuthCriteria(accountId), "PARAMVALUE"));
	}

	private Criteria getSMTPAuthCriteria(Long accountId) {
		Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPAuthentication", QueryConstants.EQUAL);
		// Example: account 42 matches CATEGORY SMTPAuthentication with PARAMETER "42"; a null
		// account matches PARAMETER "0".
		return cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), String.valueOf(accountId == null ? 0L : accountId), QueryConstants.EQUAL));
	}
}
