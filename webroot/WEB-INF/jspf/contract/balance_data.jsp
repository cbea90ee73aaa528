<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ page import="seltevo.billing.server.contract.bean.ContractBalanceUtils" %><%
	ContractBalanceUtils.WebBalanceData data = (ContractBalanceUtils.WebBalanceData)request.getAttribute( "webBalanceData" );
%><table class="balance">
<tr><td>Баланс на <%= dt( (Date)request.getAttribute( "balanceDatetime" ) ) %></td><td class="sum"><%= h( request.getAttribute( "balanceSum" ) ) %></td></tr>
<% if( data != null ) { %><tr><td>Период с</td><td><%= String.format( "%02d.%d", data.getMonth(), data.getYear() ) %></td></tr>
<tr><td>Зарезервировано</td><td class="sum"><%= h( data.getReserve() ) %></td></tr>
<% } %></table>
<%
	for( Object o : list( request.getAttribute( "messages" ) ) )
	{
%><div class="message"><%= h( o ) %></div>
<%
	}
	List<?> accounts = list( request.getAttribute( "balanceAccounts" ) );
	if( !accounts.isEmpty() )
	{
%><table class="list"><tr><th>Месяц</th><th>Услуга</th><th>Сумма</th></tr>
<%
		for( Object o : accounts )
		{
			Object[] row = (Object[])o;
%><tr><td><%= new java.text.SimpleDateFormat( "MM.yyyy" ).format( (Date)row[0] ) %></td><td><%= h( row[1] ) %></td><td class="sum"><%= h( row[2] ) %></td></tr>
<%
		}
%></table>
<%
	}
%>
