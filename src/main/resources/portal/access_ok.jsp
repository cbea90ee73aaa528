<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Wi-Fi</title></head>
<body>
<h2>Доступ открыт</h2>
<p>Баланс: <%= request.getAttribute( "balance" ) %></p>
<% if( Boolean.TRUE.equals( request.getAttribute( "showStatistics" ) ) ) { %><p><a href="<%= request.getContextPath() %>/statistics.do">Статистика</a></p><% } %>
<p><a href="<%= request.getContextPath() %>/logout.do">Выход</a></p>
</body></html>
