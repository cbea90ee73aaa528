<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Wi-Fi</title></head>
<body>
<h2>Доступ в интернет</h2>
<p><a href="<%= request.getContextPath() %>/show.do">Состояние доступа</a></p>
<p><a href="<%= request.getContextPath() %>/auth.do">Вход</a> | <a href="<%= request.getContextPath() %>/logout.do">Выход</a></p>
</body></html>
