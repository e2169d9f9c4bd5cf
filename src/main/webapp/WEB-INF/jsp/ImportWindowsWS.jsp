<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%@ include file="escape.jspf" %>
<html><head><title>Import Windows workstations</title></head>
<body><h1>Import Windows workstations</h1>
<% if (request.getAttribute("scanId") != null) { %><p>Import recorded as scan <%= h(request.getAttribute("scanId")) %>.</p><% } %>
<p>Windows domains:</p><ul><% for (Object name : (List) request.getAttribute("DomainsList")) { %><li><%= h(name) %></li><% } %></ul>
<form method="post" action="ImportWindowsWS.do">
Account id: <input name="persistentAccountId" value="<%= h(request.getParameter("persistentAccountId")) %>">
Domain: <input name="domainName">
<input type="submit" name="checkSubmit" value="Import">
</form></body></html>
