<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	Object error = request.getAttribute( "error" );
	Object data = request.getAttribute( "restoreModeData" );
	Map<?, ?> stepData = map( p( data, "stepData" ) );
	Object nextStep = p( data, "nextStep" );
	if( error != null )
	{
%><div class="error">Ошибка: <%= "contractNotFound".equals( error ) ? "договор не найден" : "restoreModesEmpty".equals( error ) ? "нет доступных способов восстановления"
	: "phoneNotFound".equals( error ) ? "у договора нет телефона" : "phoneNotEnter".equals( error ) ? "введите номер телефона"
	: "phoneNotValid".equals( error ) || "phoneNotCheck".equals( error ) ? "номера " + h( stepData.get( "errorPhone" ) ) + " нет среди телефонов договора"
	: "codeNotEnter".equals( error ) ? "введите код" : "codeNotFound".equals( error ) || "codeNotValid".equals( error ) ? "код неверен или просрочен"
	: h( error ) %></div>
<%
	}
	if( "gotoLK".equals( stepData.get( "step" ) ) )
	{
%><form method="post" action="<%= request.getContextPath() %>/webexecuter">
<input type="hidden" name="passwordOnce" value="<%= h( stepData.get( "code" ) ) %>">
<div>Код подтверждения принят.</div>
<input type="submit" value="Войти в личный кабинет">
</form>
<%
		return;
	}
%><form method="post" action="<%= request.getContextPath() %>/pubexecuter">
<input type="hidden" name="module" value="contract.function"><input type="hidden" name="action" value="AccessRestore">
<div>Номер договора: <input name="contract" value="<%= h( request.getAttribute( "userName" ) ) %>"></div>
<%
	List<?> modes = list( request.getAttribute( "restoreModes" ) );
	if( !modes.isEmpty() )
	{
%><div>Способ: <select name="restoreMode"><% for( Object m : modes ) { %><option value="<%= h( p( m, "modeName" ) ) %>"<%= p( m, "modeName" ).equals( request.getAttribute( "restoreMode" ) ) ? " selected" : "" %>><%= h( p( m, "tabTitle" ) ) %></option><% } %></select></div>
<%
	}
	if( nextStep != null )
	{
%><input type="hidden" name="step" value="<%= h( nextStep ) %>">
<%
	}
	if( "select".equals( stepData.get( "step" ) ) )
	{
%><div><%= h( stepData.get( "selectTitle" ) ) %></div>
<ul><% for( Object phone : list( stepData.get( "maskItems" ) ) ) { %><li><%= h( phone ) %></li><% } %></ul>
<div><%= h( stepData.get( "itemTitle" ) ) %> <input name="<%= h( stepData.get( "itemName" ) ) %>" placeholder="<%= h( stepData.get( "itemPlaceHolder" ) ) %>"></div>
<div class="comment"><%= h( stepData.get( "itemComment" ) ) %></div>
<%
	}
	else if( "enterCode".equals( stepData.get( "step" ) ) )
	{
%><input type="hidden" name="<%= h( stepData.get( "itemName" ) ) %>" value="<%= h( stepData.get( "itemValue" ) ) %>">
<div>Код из SMS на номер <%= h( stepData.get( "itemValue" ) ) %>: <input name="code" placeholder="<%= h( stepData.get( "codeMask" ) ) %>"></div>
<%
	}
%><input type="submit" value="<%= nextStep != null ? "Продолжить" : "Восстановить" %>">
</form>
