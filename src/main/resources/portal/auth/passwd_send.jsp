<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Напоминание пароля</title></head>
<body>
<h2>Логин и пароль отправлены на указанный e-mail</h2>
<p><a href="<%= request.getContextPath() %>/auth.do">Вход</a></p>
</body></html>
