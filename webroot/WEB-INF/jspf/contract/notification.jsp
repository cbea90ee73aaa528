<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Уведомления</h3>
<div id="Notification-list"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Notification"/><jsp:param name="operation" value="list"/></jsp:include></div>
