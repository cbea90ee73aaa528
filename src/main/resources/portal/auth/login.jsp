<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="esc.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Вход</title></head>
<body>
<h2>Вход в сеть Wi-Fi</h2>
<% if( request.getAttribute( "error" ) != null ) { %><div class="error"><%= h( request.getAttribute( "error" ) ) %></div><% } %>
<form method="post" action="<%= request.getContextPath() %>/auth.do">
<input type="hidden" name="submitted" value="1">
<div>Логин: <input name="login" value="<%= h( request.getParameter( "login" ) ) %>"></div>
<div>Пароль: <input type="password" name="password"></div>
<%
	java.util.List<?> realms = (java.util.List<?>)request.getAttribute( "realms" );
	if( realms != null )
	{
%><div>Домен: <select name="realm"><% for( Object realm : realms ) { %><option><%= h( realm ) %></option><% } %></select></div>
<%
	}
%><input type="submit" value="Войти">
</form>
<% if( request.getAttribute( "remindPassword" ) != null ) { %><p><a href="<%= request.getContextPath() %>/password.do">Забыли пароль?</a></p><% } %>
<% if( request.getAttribute( "cardLink" ) != null ) { %><p><a href="<%= h( request.getAttribute( "cardLink" ) ) %>">Купить карту доступа</a></p><% } %>
<% if( request.getAttribute( "securityLink" ) != null ) { %><p><a href="<%= h( request.getAttribute( "securityLink" ) ) %>">Защищённое соединение</a></p><% } %>
<% if( request.getAttribute( "activateOperation" ) != null ) { %><p><a href="<%= request.getContextPath() %>/auth/activate.do?method=<%= h( request.getAttribute( "activateOperation" ) ) %>">Регистрация</a></p><% } %>
</body></html>
