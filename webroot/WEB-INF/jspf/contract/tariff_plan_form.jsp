<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	String mode = (String)request.getAttribute( "mode" );
	Map<?, ?> tariffMap = map( request.getAttribute( "tariffMap" ) );
	Object fromTariff = request.getAttribute( "fromTariff" );
	if( "selectTariff".equals( mode ) )
	{
%><div>Смена тарифа <b><%= h( p( tariffMap.get( p( fromTariff, "tariffPlanId" ) ), "title" ) ) %></b> на:</div>
<form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffPlan"><input type="hidden" name="operation" value="selectDate">
<input type="hidden" name="fromTariffId" value="<%= p( fromTariff, "id" ) %>">
<select name="toTariffId"><% for( Object t : list( request.getAttribute( "toTariffList" ) ) ) { %><option value="<%= p( t, "id" ) %>"><%= h( p( t, "title" ) ) %></option><% } %></select>
<input type="submit" value="Далее"></form>
<%
	}
	else if( "selectDate".equals( mode ) )
	{
		Object toTariff = request.getAttribute( "toTariff" );
%><div>Смена тарифа <b><%= h( p( tariffMap.get( p( fromTariff, "tariffPlanId" ) ), "title" ) ) %></b> на <b><%= h( p( toTariff, "title" ) ) %></b></div>
<form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffPlan"><input type="hidden" name="operation" value="changeTariff">
<input type="hidden" name="fromTariffId" value="<%= p( fromTariff, "id" ) %>"><input type="hidden" name="toTariffId" value="<%= p( toTariff, "id" ) %>">
<div>Дата смены: <input name="toTariffDate" value="<%= h( request.getAttribute( "changeTariffDate" ) ) %>"></div>
<input type="submit" value="Сменить тариф"></form>
<%
	}
	else
	{
		Map<?, ?> cancelMap = map( request.getAttribute( "cancelMap" ) );
%><table class="list"><tr><th>Тариф</th><th>С</th><th>По</th><th>Описание</th><th></th></tr>
<%
		for( Object o : list( request.getAttribute( "tariffList" ) ) )
		{
			Map<?, ?> row = (Map<?, ?>)o;
			Map<?, ?> planned = (Map<?, ?>)cancelMap.get( row.get( "id" ) );
%><tr><td><%= row.get( "title" ) != null ? h( row.get( "title" ) ) : "Тариф " + h( row.get( "tariffId" ) ) %><%= "1".equals( row.get( "type" ) ) ? " (персональный)" : "" %></td><td><%= h( row.get( "date1" ) ) %></td><td><%= h( row.get( "date2" ) ) %></td><td><%= h( row.get( "description" ) ) %></td>
<td><% if( planned != null ) { %>Запланирована смена на <%= h( planned.get( "title" ) ) %> с <%= h( planned.get( "date1" ) ) %>
<form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffPlan"><input type="hidden" name="operation" value="cancelChangeTariff"><input type="hidden" name="contractTariffId" value="<%= h( planned.get( "contractTariffId" ) ) %>"><input type="submit" value="Отменить"></form>
<% } else if( row.get( "toTariffList" ) != null ) { %><form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffPlan"><input type="hidden" name="operation" value="selectTariff"><input type="hidden" name="fromTariffId" value="<%= h( row.get( "id" ) ) %>"><input type="submit" value="Сменить"></form><% } %></td></tr>
<%
		}
%></table>
<%
	}
%>
