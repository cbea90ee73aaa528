<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><form method="post" action="<%= request.getContextPath() %>/webexecuter">
<input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="Balance">
<input type="hidden" name="operation" value="distributeBalance"><input type="hidden" name="commit" value="1">
<div>Свободные средства: <%= h( request.getAttribute( "freeAmount" ) ) %></div>
<table class="list"><tr><th>Договор</th><th>Комментарий</th><th>Баланс</th><th>Перенести</th></tr>
<%
	for( Object o : list( request.getAttribute( "subContracts" ) ) )
	{
		Object[] row = (Object[])o;
%><tr><td><%= h( row[1] ) %></td><td><%= h( row[2] ) %></td><td class="sum"><%= h( row[3] ) %></td><td><input name="<%= row[0] %>" value="0"></td></tr>
<%
	}
%></table>
<input type="submit" value="Перенести">
</form>
