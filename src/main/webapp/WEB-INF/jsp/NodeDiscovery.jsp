<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%@ include file="escape.jspf" %>
<html><head><title>Node discovery</title></head>
<body><h1>Node discovery</h1>
<% if (request.getAttribute("scanId") != null) { %><p>Scan <%= h(request.getAttribute("scanId")) %> recorded.</p><% } %>
<p>Domains or networks:</p><ul><% for (Object name : (List) request.getAttribute("DomainsList")) { %><li><%= h(name) %></li><% } %></ul>
<p>Credentials:</p><ul><% for (Object name : (List) request.getAttribute("CredentialsList")) { %><li><%= h(name) %></li><% } %></ul>
<form method="post" action="NodeDiscovery.do">
Account id: <input name="persistentAccountId"> Site id: <input name="site">
<select name="domain_network"><option value="0">Domain</option><option value="1">Network</option></select>
Domain or network: <input name="target"> Device type: <input name="devType">
<input type="submit" name="scan" value="Scan">
</form></body></html>
