<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%@ include file="escape.jspf" %>
<html><head><title>Asset export/import</title></head>
<body><h1>Assets</h1>
<% if (request.getAttribute("importedCount") != null) { %><p>Imported: <%= h(request.getAttribute("importedCount")) %></p><% } %>
<ul><% for (Object name : (List) request.getAttribute("assetList")) { %><li><%= h(name) %></li><% } %></ul>
<form method="post" action="ExportImport.do">
Site id: <input name="site" value="<%= h(request.getParameter("site")) %>"> (-1 for all sites)<br>
CSV to import (first line is the header):<br><textarea name="csvData" rows="8" cols="60">Asset Name
</textarea><br>
<input type="submit" name="submit" value="Import"> <input type="submit" name="submit" value="Export">
</form></body></html>
