<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.project.form.ProjectForm" %>
<%@ include file="escape.jspf" %>
<% ProjectForm project = (ProjectForm) request.getAttribute("ProjectForm"); %>
<html><head><title>Project</title></head>
<body><h1>Project <%= project == null ? "" : h(project.getTitle()) %></h1>
<% if (project != null) { %><p>Id: <%= h(project.getProjectid()) %>, account: <%= h(request.getAttribute("ProjectAccountName")) %></p><% } %>
<a href="Project.do">All projects</a>
</body></html>
