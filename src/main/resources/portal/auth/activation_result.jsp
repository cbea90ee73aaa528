<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="esc.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Регистрация</title></head>
<body>
<h2>Регистрация выполнена</h2>
<p><%= h( request.getAttribute( "message" ) ) %></p>
<p><a href="<%= request.getContextPath() %>/auth.do">Вход</a></p>
</body></html>
