<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><div class="paths">
<%
	for( Object o : list( session.getAttribute( "dashboardPaths" ) ) )
	{
%> / <a href="<%= request.getContextPath() %>/webexecuter?module=contract.dashboard&amp;action=Dashboard&amp;key=<%= h( p( o, "key" ) ) %>"><%= h( p( o, "title" ) ) %></a>
<%
	}
%></div>
