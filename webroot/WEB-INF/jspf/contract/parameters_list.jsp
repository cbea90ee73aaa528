<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Map<?, ?> values = map( request.getAttribute( "paramValue" ) );
%><table class="list">
<%
	for( Object o : list( request.getAttribute( "paramList" ) ) )
	{
		Object value = values.get( p( o, "id" ) );
%><tr><td><%= h( p( o, "title" ) ) %></td><td><%= h( value ) %></td></tr>
<%
	}
%></table>
