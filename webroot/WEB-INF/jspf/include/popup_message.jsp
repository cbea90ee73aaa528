<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="util.jspf" %><%
	// Сообщение о результате операции (ActionMessage); переводы строк в его тексте - <br>
	Object message = request.getAttribute( "message" );
	Object error = p( message, "error" );
%><div class="<%= error != null ? "error" : "message" %>"><%= h( error != null ? error : p( message, "text" ) ).replace( "&lt;br&gt;", "<br>" ) %></div>
<a href="<%= request.getContextPath() %>/webexecuter?module=<%= h( request.getAttribute( "module" ) ) %>&amp;action=<%= h( request.getAttribute( "action" ) ) %>">Продолжить</a>
