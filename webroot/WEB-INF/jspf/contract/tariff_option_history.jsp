<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><table class="list"><tr><th>Опция</th><th>С</th><th>По</th><th>Стоимость</th></tr>
<%
	for( Object o : list( request.getAttribute( "tariffOptions" ) ) )
	{
%><tr><td><%= h( p( o, "optionTitle" ) ) %></td><td><%= dt( (Date)p( o, "timeFrom" ) ) %></td><td><%= dt( (Date)p( o, "timeTo" ) ) %></td><td class="sum"><%= h( p( o, "sum" ) ) %></td></tr>
<%
	}
%></table>
