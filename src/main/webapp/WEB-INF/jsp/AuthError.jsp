<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Not authorized</title></head>
<body><h1>Not authorized</h1><p>You are not allowed to use this record of another account.</p></body></html>
