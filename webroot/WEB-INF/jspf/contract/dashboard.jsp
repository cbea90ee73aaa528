<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Главная</h3>
<div id="Dashboard-list"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.dashboard"/><jsp:param name="action" value="Dashboard"/><jsp:param name="operation" value="list"/></jsp:include></div>
