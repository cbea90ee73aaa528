<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><table class="list">
<%
	for( Object o : list( request.getAttribute( "actionList" ) ) )
	{
%><tr><td><%= h( p( o, "title" ) ) %></td><td><form method="post" action="<%= request.getContextPath() %>/webexecuter"><input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="AdditionalAction"><input type="hidden" name="operation" value="doAction"><input type="hidden" name="action_id" value="<%= p( o, "id" ) %>"><input type="submit" value="Выполнить"></form></td></tr>
<%
	}
%></table>
