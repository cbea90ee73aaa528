<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="include/util.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Вход в личный кабинет</title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/custom.css">
</head>
<body>
<h2>Вход в личный кабинет</h2>
<form method="post" action="<%= request.getContextPath() %>/webexecuter">
<div>Договор: <input name="user" value="<%= h( request.getParameter( "user" ) ) %>"></div>
<div>Пароль: <input type="password" name="pswd"></div>
<input type="hidden" name="backUrl" value="<%= request.getContextPath() %>/pubexecuter?module=admin&amp;action=Login">
<input type="submit" value="Войти">
</form>
<p><a href="<%= request.getContextPath() %>/pubexecuter?module=contract.function&amp;action=AccessRestore">Забыли пароль?</a></p>
</body>
</html>
