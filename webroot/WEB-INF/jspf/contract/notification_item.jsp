<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Object item = request.getAttribute( "contractNotification" );
	if( item == null || item instanceof Integer )
	{
%><div>Уведомление не найдено</div>
<%
	}
	else
	{
%><h3><%= h( p( item, "title" ) ) %></h3>
<div><%= h( p( item, "dateTime" ) ) %></div>
<div><%= h( p( item, "text" ) ) %></div>
<%
	}
%><a href="<%= request.getContextPath() %>/webexecuter?module=contract.basic&amp;action=Notification">Все уведомления</a>
