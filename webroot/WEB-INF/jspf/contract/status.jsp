<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Статус договора</h3>
<div id="Status-status"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Status"/><jsp:param name="operation" value="status"/></jsp:include></div>
<h3>История статусов</h3>
<div id="Status-log"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Status"/><jsp:param name="operation" value="log"/></jsp:include></div>
