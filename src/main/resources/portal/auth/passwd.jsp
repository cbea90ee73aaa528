<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="esc.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Напоминание пароля</title></head>
<body>
<h2>Напоминание логина и пароля</h2>
<% if( request.getAttribute( "error" ) != null ) { %><div class="error"><%= h( request.getAttribute( "error" ) ) %></div><% } %>
<form method="post" action="<%= request.getContextPath() %>/password.do">
<div>E-mail: <input name="email" value="<%= h( request.getParameter( "email" ) ) %>"></div>
<input type="submit" name="submit" value="Отправить">
</form>
<p><a href="<%= request.getContextPath() %>/auth.do">Вход</a></p>
</body></html>
