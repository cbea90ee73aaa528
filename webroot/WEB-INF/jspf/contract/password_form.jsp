<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	if( "ok".equals( request.getAttribute( "status" ) ) )
	{
%><div class="message">Пароль изменён</div>
<%
	}
	if( request.getAttribute( "error" ) != null )
	{
%><div class="error">Ошибка: <%= h( request.getAttribute( "error" ) ) %></div>
<%
	}
%><form method="post" action="<%= request.getContextPath() %>/webexecuter">
<input type="hidden" name="module" value="contract.basic"><input type="hidden" name="action" value="Password"><input type="hidden" name="operation" value="password">
<div>Новый пароль: <input type="password" name="pswd1"></div>
<div>Повторите пароль: <input type="password" name="pswd2"></div>
<input type="submit" value="Сменить пароль">
</form>
