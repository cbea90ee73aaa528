<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><div>Баланс: <b><%= h( request.getAttribute( "balanceSum" ) ) %></b> <%= h( request.getAttribute( "currencyTitleMedium" ) ) %></div>
<div>К оплате: <%= h( request.getAttribute( "ammountToBePaid" ) ) %></div>
<ul>
<%
	for( Object o : list( request.getAttribute( "dashboardItems" ) ) )
	{
		String type = String.valueOf( p( o, "itemType" ) );
		String href;
		if( "FOLDER".equals( type ) )
			href = request.getContextPath() + "/webexecuter?module=contract.dashboard&amp;action=Dashboard&amp;key=" + h( p( o, "key" ) );
		else if( "LINK".equals( type ) )
			href = h( p( o, "url" ) );
		else
			href = request.getContextPath() + "/webexecuter?module=" + h( p( o, "module" ) ) + "&amp;mid=" + p( o, "moduleId" ) + "&amp;action=" + h( p( o, "action" ) );
%><li><a href="<%= href %>"><%= h( p( o, "title" ) ) %></a> <%= h( p( o, "description" ) ) %></li>
<%
	}
%></ul>
