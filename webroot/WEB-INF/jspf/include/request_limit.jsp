<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<div class="error">Превышено число запросов. Повторите попытку позже.</div>
