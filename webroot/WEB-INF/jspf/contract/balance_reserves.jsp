<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ page import="ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve,ru.seltevo.common.model.IdTitle" %><%
	Map<?, ?> types = map( request.getAttribute( "balanceReserveTypes" ) );
%><table class="list"><tr><th>Период</th><th>Тип</th><th>Сумма</th><th>Комментарий</th></tr>
<%
	for( Object o : list( request.getAttribute( "balanceReserves" ) ) )
	{
		Reserve item = (Reserve)o;
		Object type = types.get( item.getTypeId() );
%><tr><td><%= item.getPeriod() != null ? dt( item.getPeriod().getDateFrom() ) + " - " + dt( item.getPeriod().getDateTo() ) : "" %></td><td><%= type instanceof IdTitle ? h( ((IdTitle)type).getTitle() ) : item.getTypeId() %></td><td class="sum"><%= h( item.getSum() ) %></td><td><%= h( item.getComment() ) %></td></tr>
<%
	}
%></table>
