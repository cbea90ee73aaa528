<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Map<?, ?> titles = map( request.getAttribute( "statusMap" ) );
%><table class="list"><tr><th>Статус</th><th>С</th><th>По</th><th>Комментарий</th></tr>
<%
	for( Object o : list( request.getAttribute( "statuses" ) ) )
	{
%><tr><td><%= h( titles.get( p( o, "status" ) ) ) %></td><td><%= h( p( o, "dateFrom" ) ) %></td><td><%= h( p( o, "dateTo" ) ) %></td><td><%= h( p( o, "comment" ) ) %></td></tr>
<%
	}
%></table>
