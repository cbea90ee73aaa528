<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Object error = request.getAttribute( "error" );
	Object data = request.getAttribute( "restoreModeData" );
	if( error != null )
	{
%><div class="error">Ошибка: <%= "contractNotFound".equals( error ) ? "договор не найден" : "restoreModesEmpty".equals( error ) ? "нет доступных способов восстановления" : h( error ) %></div>
<%
	}
	if( data != null )
	{
%><div class="message"><%= h( p( data, "stepData" ) ) %></div>
<%
	}
%><form method="post" action="<%= request.getContextPath() %>/pubexecuter">
<input type="hidden" name="module" value="contract.function"><input type="hidden" name="action" value="AccessRestore">
<div>Номер договора: <input name="contract" value="<%= h( request.getAttribute( "userName" ) ) %>"></div>
<%
	List<?> modes = list( request.getAttribute( "restoreModes" ) );
	if( !modes.isEmpty() )
	{
%><div>Способ: <select name="restoreMode"><% for( Object m : modes ) { %><option><%= h( p( m, "modeName" ) ) %></option><% } %></select></div>
<%
	}
%><input type="submit" value="Восстановить">
</form>
