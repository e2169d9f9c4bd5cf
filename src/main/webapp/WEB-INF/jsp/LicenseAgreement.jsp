<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.persistence.Row" %>
<%@ include file="escape.jspf" %>
<html><head><title>Licence agreement</title></head><body>
<% if (request.getAttribute("deleted") != null) { %><p>Deleted agreements: <%= h(request.getAttribute("deleted")) %></p><% } %>
<% Row la = (Row) request.getAttribute("agreement"); if (la != null) { %>
<h1>Licence agreement <%= h(la.get("AGREEMENTID")) %></h1>
<% if (Boolean.TRUE.equals(request.getAttribute("edit"))) { %>
<form method="post" action="LicenseAgreement.do"><input type="hidden" name="operation" value="updateagreement"><input type="hidden" name="agreementId" value="<%= h(la.get("AGREEMENTID")) %>">
Number <input name="agreementNo" value="<%= h(la.get("AGREEMENTNO")) %>"> Description <input name="description" value="<%= h(la.get("DESCRIPTION")) %>">
<input type="submit" value="Update"></form>
<% } else { %>
<p>Number: <%= h(la.get("AGREEMENTNO")) %></p><p>Description: <%= h(la.get("DESCRIPTION")) %></p>
<% } } %>
</body></html>
