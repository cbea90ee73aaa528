<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem,seltevo.billing.server.contract.bean.Contract" %><%@ include file="include/util.jspf" %><%
	// Страница личного кабинета: договор, меню кабинета и страница выбранного пункта (jspPage)
	String contextPath = request.getContextPath();
	Contract contract = (Contract)request.getAttribute( "contract" );
	String jspPage = (String)request.getAttribute( "jspPage" );
	Object[] errorStatus = (Object[])request.getAttribute( "errorStatus" );
	String pageTitle = (String)request.getAttribute( "pageTitle" );
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Личный кабинет<%= pageTitle != null ? " - " + h( pageTitle ) : "" %></title>
<link rel="stylesheet" href="<%= contextPath %>/custom.css">
<script src="<%= contextPath %>/js/custom.js"></script>
</head>
<body>
<div id="header">
	<b>Договор: <%= contract != null ? h( contract.getTitle() ) : "" %></b> <%= contract != null ? h( contract.getComment() ) : "" %>
<%
	Object notificationsCount = request.getAttribute( "notificationsCount" );
	if( notificationsCount != null && !"0".equals( notificationsCount ) )
	{
%>	| <a href="<%= contextPath %>/webexecuter?module=contract.basic&amp;action=Notification">Новых уведомлений: <%= h( notificationsCount ) %></a>
<%
	}
%>	| <a href="<%= contextPath %>/webexecuter?module=contract.basic&amp;action=Exit">Выход</a>
</div>
<div id="menu">
	<a href="<%= contextPath %>/webexecuter">Главная</a>
<%
	for( Object o : list( request.getAttribute( "menuItemList" ) ) )
	{
		MenuItem item = (MenuItem)o;
%>	| <a href="<%= contextPath %>/webexecuter?module=<%= h( item.getModule() ) %>&amp;mid=<%= item.getModuleId() %>&amp;action=<%= h( item.getAction() ) %>"><%= h( item.getTitle() ) %></a>
<%
	}
%></div>
<hr>
<%
	if( pageTitle != null )
	{
%><h2><%= h( pageTitle ) %></h2>
<%
	}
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
%>
</body>
</html>
