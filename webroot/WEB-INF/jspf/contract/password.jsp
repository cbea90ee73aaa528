<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Смена пароля</h3>
<div id="Password-password"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Password"/><jsp:param name="operation" value="password"/></jsp:include></div>
<h3>История смены пароля</h3>
<div id="Password-log"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Password"/><jsp:param name="operation" value="log"/></jsp:include></div>
