<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><ul>
<%
	for( Object o : list( request.getAttribute( "dashboardItems" ) ) )
	{
%><li><a href="<%= request.getContextPath() %>/pubexecuter?module=contract.function&amp;action=<%= h( p( o, "action" ) ) %>"><%= h( p( o, "title" ) ) %></a><br><%= h( p( o, "description" ) ) %></li>
<%
	}
%></ul>
<a href="<%= request.getContextPath() %>/pubexecuter?module=admin&amp;action=Login">Вход в личный кабинет</a>
