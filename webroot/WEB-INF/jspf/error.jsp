<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="include/util.jspf" %><%
	// Ошибка входа (ActionAuthError: errorId) или страница вывода без шаблона (WebExecuter: webMode)
	Object errorId = request.getAttribute( "errorId" );
	String text;
	if( "passwordInvalid".equals( errorId ) )
		text = "Неверный пароль";
	else if( "loginNotFound".equals( errorId ) )
		text = "Договор не найден";
	else if( "accountLock".equals( errorId ) )
		text = "Вход заблокирован до " + h( request.getAttribute( "lockTime" ) );
	else if( "denyStatus".equals( errorId ) || "denyClosedPeriod".equals( errorId ) )
		text = "Вход в кабинет для договора закрыт";
	else if( errorId != null )
		text = "Ошибка входа: " + h( errorId );
	else
		text = "Страница не найдена: " + h( request.getAttribute( "requestURI" ) );
	if( request.getAttribute( "webMode" ) != null )
	{
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Ошибка</title></head><body>
<div class="error"><%= text %></div>
<p><a href="<%= request.getContextPath() %>/webexecuter">Личный кабинет</a></p>
</body></html>
<%
	}
	else
	{
%><div class="error"><%= text %></div>
<form method="post" action="<%= request.getContextPath() %>/webexecuter">
<div>Договор: <input name="user" value="<%= h( request.getAttribute( "userName" ) ) %>"></div>
<div>Пароль: <input type="password" name="pswd"></div>
<input type="hidden" name="backUrl" value="<%= request.getContextPath() %>/pubexecuter?module=admin&amp;action=Login">
<input type="submit" value="Войти">
</form>
<%
	}
%>
