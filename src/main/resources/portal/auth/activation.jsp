<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="esc.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Регистрация</title></head>
<body>
<h2>Регистрация</h2>
<% if( request.getAttribute( "error" ) != null ) { %><div class="error"><%= h( request.getAttribute( "error" ) ) %></div><% } %>
<form method="post" action="<%= request.getContextPath() %>/auth/activate.do">
<input type="hidden" name="method" value="<%= h( request.getAttribute( "activateOperation" ) ) %>">
<input type="hidden" name="activateOperation" value="<%= h( request.getAttribute( "activateOperation" ) ) %>">
<%
	// поля активации: param_<name>, подпись title (GlobalConfig.getActivateParams)
	java.util.List<?> parameters = (java.util.List<?>)request.getAttribute( "parameters" );
	if( parameters != null )
	{
		for( Object o : parameters )
		{
			java.util.Map<?, ?> parameter = (java.util.Map<?, ?>)o;
%><div><%= h( parameter.get( "title" ) ) %>: <input name="param_<%= h( parameter.get( "name" ) ) %>" value="<%= h( request.getParameter( "param_" + parameter.get( "name" ) ) ) %>"></div>
<%
		}
	}
%><input type="submit" value="Зарегистрироваться">
</form>
</body></html>
