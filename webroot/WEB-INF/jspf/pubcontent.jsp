<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="include/util.jspf" %><%
	// Публичные страницы (без входа в кабинет): страница действия jspPage, по умолчанию - список сервисов
	String jspPage = (String)request.getAttribute( "jspPage" );
	Object[] errorStatus = (Object[])request.getAttribute( "errorStatus" );
	Object pageTitle = request.getAttribute( "pageTitle" );
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= pageTitle != null ? h( pageTitle ) : "Личный кабинет" %></title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/custom.css">
</head>
<body>
<h2><%= pageTitle != null ? h( pageTitle ) : "Личный кабинет" %></h2>
<%
	if( errorStatus != null )
	{
%><div class="error">Ошибка: <%= h( errorStatus[1] ) %></div>
<%
	}
	if( jspPage != null )
	{
%><jsp:include page="<%= jspPage %>"/>
<%
	}
%><p><a href="<%= request.getContextPath() %>/pubexecuter?module=admin&amp;action=Login">Вход в личный кабинет</a>
| <a href="<%= request.getContextPath() %>/pubexecuter?module=admin.navigation">Сервисы</a></p>
</body>
</html>
