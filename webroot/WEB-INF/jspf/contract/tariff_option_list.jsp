<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Map<?, ?> future = map( request.getAttribute( "futureOptions" ) );
%><table class="list"><tr><th>Опция</th><th>С</th><th>По</th><th>Стоимость</th><th></th></tr>
<%
	for( Object o : list( request.getAttribute( "currentTariffOptions" ) ) )
	{
		Object id = p( o, "id" );
%><tr><td><%= h( p( o, "optionTitle" ) ) %></td><td><%= dt( (Date)p( o, "timeFrom" ) ) %></td><td><%= dt( (Date)p( o, "timeTo" ) ) %></td><td class="sum"><%= h( p( o, "sum" ) ) %></td>
<td><form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffOption"><input type="hidden" name="operation" value="<%= future.containsKey( id ) ? "delete" : "deactivate" %>"><input type="hidden" name="tariffOptionId" value="<%= id %>"><input type="submit" value="<%= future.containsKey( id ) ? "Удалить" : "Отключить" %>"></form></td></tr>
<%
	}
%></table>
<h4>Подключить опцию</h4>
<%
	List<?> available = list( request.getAttribute( "availableTariffOptions" ) );
	if( available.isEmpty() )
	{
%><div>Нет доступных для подключения опций</div>
<%
	}
	else
	{
		Object optionId = request.getAttribute( "option_id" );
%><form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffOption">
<select name="option_id" onchange="this.form.submit()"><% for( Object t : available ) { %><option value="<%= p( t, "id" ) %>"<%= String.valueOf( p( t, "id" ) ).equals( String.valueOf( optionId ) ) ? " selected" : "" %>><%= h( p( t, "title" ) ) %></option><% } %></select>
<input type="submit" value="Выбрать"></form>
<form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="TariffOption"><input type="hidden" name="operation" value="activate"><input type="hidden" name="tariffOptionId" value="<%= optionId %>">
<select name="tariffOptionModeId"><% for( Object m : list( request.getAttribute( "available_modes" ) ) ) { %><option value="<%= p( m, "id" ) %>"><%= h( p( m, "title" ) ) %> <%= h( p( m, "chargeSumma" ) ) %></option><% } %></select>
<input type="submit" value="Подключить"></form>
<%
	}
%>
