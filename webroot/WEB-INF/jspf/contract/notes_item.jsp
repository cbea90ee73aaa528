<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Object note = request.getAttribute( "contractNote" );
%><h3><%= h( p( note, "title" ) ) %></h3>
<div><%= h( p( note, "dateTime" ) ) %></div>
<pre><%= h( p( note, "comment" ) ) %></pre>
<a href="<%= request.getContextPath() %>/webexecuter?module=contract.basic&amp;action=Notes">Все примечания</a>
