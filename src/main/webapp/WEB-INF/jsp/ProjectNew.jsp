<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="escape.jspf" %>
<html><head><title>New project</title></head>
<body><h1>New project</h1>
<form method="post" action="Project.do">
<input type="hidden" name="submitaction" value="AddNew">
Title: <input name="title"> Account id: <input name="persistentAccountId" value="<%= h(session.getAttribute("WF_ACCOUNTID")) %>" required>
<input type="submit" value="Add">
</form></body></html>
