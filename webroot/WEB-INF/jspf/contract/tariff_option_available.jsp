<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><ul>
<%
	for( Object o : list( request.getAttribute( "availableList" ) ) )
	{
%><li><%= h( p( o, "title" ) ) %> <%= h( p( o, "description" ) ) %></li>
<%
	}
%></ul>
