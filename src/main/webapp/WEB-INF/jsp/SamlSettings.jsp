<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.json.JSONObject" %>
<%@ include file="escape.jspf" %>
<html><head><title>SAML settings</title></head>
<body><h1>SAML service providers</h1>
<table border="1"><tr><th>Id</th><th>Name</th><th>Entity id</th><th>Login URL</th><th>ACS URL</th><th>Status</th></tr>
<% for (Object o : (List) request.getAttribute("serviceProviders")) { JSONObject sp = (JSONObject) o; %>
<tr><td><%= h(sp.get("id")) %></td><td><%= h(sp.optString("name")) %></td><td><%= h(sp.optString("entity_id")) %></td><td><%= h(sp.optString("login_url")) %></td><td><%= h(sp.optString("acs_url")) %></td><td><%= h(sp.get("status")) %></td></tr><% } %>
</table>
</body></html>
