<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.adventnet.persistence.Row" %>
<%@ include file="escape.jspf" %>
<html><head><title>Software</title></head><body>
<h1>Software</h1><p>Account scope: <%= h(request.getAttribute("accountId")) %></p>
<table border="1"><tr><th>Id</th><th>Name</th><th>Manufacturer</th><th>Type</th><th>Compliance</th></tr>
<% for (Object o : (List) request.getAttribute("software")) { Row r = (Row) o; %><tr><td><%= h(r.get("SOFTWAREID")) %></td><td><%= h(r.get("SOFTWARENAME")) %></td><td><%= h(r.get("MANUFACTURERID")) %></td><td><%= h(r.get("SWTYPEID")) %></td><td><%= h(r.get("COMPLIANCETYPEID")) %></td></tr><% } %>
</table>
</body></html>
