<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ page import="ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache,ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules" %><%
	String canchange = (String)request.getAttribute( "canchange" );
	if( request.getAttribute( "error" ) != null )
	{
%><div class="error">Ошибка: <%= h( request.getAttribute( "error" ) ) %></div>
<%
	}
%><div>Текущий статус: <b><%= h( request.getAttribute( "statusstr" ) ) %></b> на <%= h( request.getAttribute( "curdate" ) ) %></div>
<%
	for( Object o : list( request.getAttribute( "statusFutureTasks" ) ) )
	{
		Object[] row = (Object[])o;
%><div>Запланировано: <%= h( row[2] ) %> с <%= h( row[1] ) %>
<form method="post" action="<%= request.getContextPath() %>/webexecuter" style="display:inline">
<input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="Status"><input type="hidden" name="operation" value="status">
<input type="hidden" name="command" value="Cancel"><input type="hidden" name="date" value="<%= h( row[1] ) %>"><input type="submit" value="Отменить"></form></div>
<%
	}
	List<?> fromDates = list( request.getAttribute( "fromDates" ) );
	List<?> toDates = list( request.getAttribute( "toDates" ) );
	if( "3".equals( canchange ) )
	{
%><form method="post" action="<%= request.getContextPath() %>/webexecuter">
<input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="Status"><input type="hidden" name="operation" value="status">
<input type="hidden" name="command" value="Change">
<div>Новый статус: <select name="status"><%
		WebStatusChangeRules rules = StatusCache.getInstance().getWebStatusChangeRules();
		int current = Integer.parseInt( (String)request.getAttribute( "statusint" ) );
		for( Object st : StatusCache.getInstance().getStatusList() )
		{
			int id = (Integer)p( st, "id" );
			if( rules.isStatusChangeAllow( current, id ) )
			{
%><option value="<%= id %>"><%= h( p( st, "title" ) ) %></option><%
			}
		}
%></select></div>
<div>С даты: <% if( fromDates.isEmpty() ) { %><input name="dateFrom" placeholder="дд.мм.гггг"><% } else { %><select name="dateFrom"><% for( Object d : fromDates ) { %><option><%= h( d ) %></option><% } %></select><% } %></div>
<div>По дату: <% if( toDates.isEmpty() ) { %><input name="dateTo" placeholder="дд.мм.гггг"><% } else { %><select name="dateTo"><option value=""></option><% for( Object d : toDates ) { %><option><%= h( d ) %></option><% } %></select><% } %></div>
<input type="submit" value="Сменить статус">
</form>
<%
	}
	else
	{
%><div>Смена статуса недоступна</div>
<%
	}
%>
