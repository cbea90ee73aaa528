<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Map<?, ?> tariffMap = map( request.getAttribute( "tariffMap" ) );
%><table class="list"><tr><th>Тариф</th><th>С</th><th>По</th><th>Комментарий</th></tr>
<%
	for( Object o : list( request.getAttribute( "tariffList" ) ) )
	{
		Object period = p( o, "period" );
%><tr><td><%= h( p( tariffMap.get( p( o, "tariffPlanId" ) ), "title" ) ) %></td><td><%= h( p( period, "dateFrom" ) ) %></td><td><%= h( p( period, "dateTo" ) ) %></td><td><%= h( p( o, "comment" ) ) %></td></tr>
<%
	}
%></table>
