<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><table class="list"><tr><th>Дата</th><th>Заголовок</th></tr>
<%
	for( Object o : list( request.getAttribute( "noteList" ) ) )
	{
%><tr><td><%= h( p( o, "date" ) ) %></td><td><a href="<%= request.getContextPath() %>/webexecuter?module=contract.basic&amp;action=Notes&amp;operation=note&amp;id=<%= p( o, "id" ) %>"><%= h( p( o, "title" ) ) %></a></td></tr>
<%
	}
%></table>
