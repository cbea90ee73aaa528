<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Map<?, ?> users = map( request.getAttribute( "userMap" ) );
%><table class="list"><tr><th>Дата</th><th>Кто сменил</th></tr>
<%
	for( Object o : list( request.getAttribute( "logList" ) ) )
	{
		int userId = (Integer)p( o, "userId" );
		Object user = users.get( userId );
%><tr><td><%= dt( (Date)p( o, "datetime" ) ) %></td><td><%= userId == -1 ? "абонент" : h( user != null ? p( user, "name" ) : userId ) %></td></tr>
<%
	}
%></table>
