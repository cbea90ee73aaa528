<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ page import="ru.seltevo.common.model.Period,ru.seltevo.common.model.IdTitle" %><%
	Period period = (Period)request.getAttribute( "balancePeriod" );
	Map<?, ?> types = map( request.getAttribute( "balanceChargeTypes" ) );
%><div>Период: <%= period != null ? h( period.getDateFrom() ) + " - " + h( period.getDateTo() ) : "" %></div>
<table class="list"><tr><th>Дата</th><th>Тип</th><th>Сумма</th><th>Комментарий</th></tr>
<%
	for( Object o : list( request.getAttribute( "balanceCharges" ) ) )
	{
		ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge item = (ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge)o;
		Object type = types.get( item.getTypeId() );
%><tr><td><%= h( item.getDate() ) %></td><td><%= type instanceof IdTitle ? h( ((IdTitle)type).getTitle() ) : item.getTypeId() %></td><td class="sum"><%= h( item.getSum() ) %></td><td><%= h( item.getComment() ) %></td></tr>
<%
	}
%></table>
