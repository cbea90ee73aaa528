<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><table class="list"><tr><th>Дата</th><th>Тема</th><th></th></tr>
<%
	for( Object o : list( request.getAttribute( "notificationList" ) ) )
	{
%><tr><td><%= h( p( o, "dateTime" ) ) %></td><td><a href="<%= request.getContextPath() %>/webexecuter?module=contract.basic&amp;action=Notification&amp;operation=notification&amp;id=<%= p( o, "id" ) %>"><%= Boolean.TRUE.equals( p( o, "read" ) ) ? h( p( o, "title" ) ) : "<b>" + h( p( o, "title" ) ) + "</b>" %></a></td>
<td><form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="Notification"><input type="hidden" name="operation" value="delete"><input type="hidden" name="id" value="<%= p( o, "id" ) %>"><input type="submit" value="Удалить"></form></td></tr>
<%
	}
%></table>
