<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><table class="list"><tr><th>Месяц</th><th>Услуга</th><th>Сумма</th></tr>
<%
	for( Object o : list( request.getAttribute( "balanceAccounts" ) ) )
	{
		Object[] row = (Object[])o;
%><tr><td><%= new java.text.SimpleDateFormat( "MM.yyyy" ).format( (Date)row[0] ) %></td><td><%= h( row[1] ) %></td><td class="sum"><%= h( row[2] ) %></td></tr>
<%
	}
%></table>
