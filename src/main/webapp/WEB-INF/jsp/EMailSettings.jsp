<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.List, org.json.JSONObject, com.adventnet.persistence.DataObject, com.adventnet.persistence.Row, com.adventnet.servicedesk.setup.form.MSPEMailDefForm" %>
<%@ include file="escape.jspf" %>
<% MSPEMailDefForm form = (MSPEMailDefForm) request.getAttribute("emailForm"); JSONObject alert = (JSONObject) request.getAttribute("alert"); %>
<html><head><title>E-mail settings</title></head>
<body><h1><%= h(request.getAttribute("tabName")) %>: e-mail settings</h1>
<% if (alert != null) { %><p class="<%= h(alert.get("type")) %>"><%= h(alert.get("message")) %></p><% } %>
<% if (request.getAttribute("failureMessages") != null) { for (Object message : (List) request.getAttribute("failureMessages")) { %><p class="failure"><%= h(message) %></p><% } } %>
<% if (form != null) { %>
<p>Outgoing scope: account <%= h(form.getAccountId() == null ? "global" : form.getAccountId()) %>, option <%= h(form.getOutgoingMailOption()) %>,
SMTP sign-in required: <%= h(request.getAttribute("smtpAuthRequired")) %>, ports: <%= h(request.getAttribute("portDetails")) %>,
<a href="<%= h(request.getAttribute("OauthInitUri")) %>">OAuth sign-in</a></p>
<table border="1"><tr><th>Server</th><th>Kind</th><th>Name or address</th><th>Enabled</th><th>Valid</th></tr>
<% DataObject[] servers = {(DataObject) request.getAttribute("incoming"), (DataObject) request.getAttribute("outgoing")};
for (String table : new String[]{"IncomingMailServer", "OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer"}) {
	for (Iterator it = servers[table.startsWith("In") ? 0 : 1].getRows(table); it.hasNext();) { Row row = (Row) it.next(); %>
<tr><td><%= h(table) %></td><td><%= h(row.get("PROTOCOL")) %></td><td><%= h(row.get("SERVERNAME") != null ? row.get("SERVERNAME") : row.get("EMAILADDRESS")) %></td><td><%= h(row.get("ISENABLED")) %></td><td><%= h(row.get("IS_VALID_CONFIGURATION")) %></td></tr>
<% } } %>
</table>
<% } %>
<form method="post" action="EMailDef.do">
<select name="mailType"><option>outgoing</option><option>incoming</option></select>
<select name="outgoingMailOption"><option>javamail</option><option>ews</option><option>graph</option></select>
Account <input name="accountId"> Server <input name="serverName"> Protocol <input name="protocol" value="smtp"> Port <input name="port" value="25">
TLS <input name="tlsEnabled" value="false"> Auth <input name="authType" value="basic"> User <input name="userName"> Password <input type="password" name="password">
SMTP sign-in <input type="checkbox" name="smtpAuthRequired" value="true"> Address <input name="toEmail"> Sender <input name="senderName">
<input type="submit" name="addEmailSetting" value="Save"></form>
</body></html>
