<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map" %>
<%@ include file="escape.jspf" %>
<html><head><title>Projects</title></head>
<body><h1>Projects</h1>
<ul><% for (Object e : ((Map) request.getAttribute("ProjectList")).entrySet()) { Map.Entry entry = (Map.Entry) e; %>
<li><a href="Project.do?submitaction=ViewProject&amp;projectid=<%= h(entry.getKey()) %>"><%= h(entry.getValue()) %></a></li><% } %></ul>
<a href="Project.do?submitaction=NewProject">New project</a>
</body></html>
