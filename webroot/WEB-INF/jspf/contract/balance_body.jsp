<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Сводная информация</h3>
<div id="Balance-balanceInfo"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Balance"/><jsp:param name="operation" value="balanceInfo"/></jsp:include></div>
<h3>Платежи</h3>
<div id="Balance-payments"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Balance"/><jsp:param name="operation" value="payments"/></jsp:include></div>
<h3>Списания</h3>
<div id="Balance-charges"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Balance"/><jsp:param name="operation" value="charges"/></jsp:include></div>
<h3>Наработка</h3>
<div id="Balance-accounts"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Balance"/><jsp:param name="operation" value="accounts"/></jsp:include></div>
<h3>Резервы</h3>
<div id="Balance-reserves"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Balance"/><jsp:param name="operation" value="reserves"/></jsp:include></div>
