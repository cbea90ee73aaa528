<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Данные клиента</h3>
<div id="Contracts-customer"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Contracts"/><jsp:param name="operation" value="customer"/></jsp:include></div>
<h3>Договоры</h3>
<div id="Contracts-contracts"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Contracts"/><jsp:param name="operation" value="contracts"/></jsp:include></div>
<h3>Субдоговоры</h3>
<div id="Contracts-subcontracts"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="Contracts"/><jsp:param name="operation" value="subcontracts"/></jsp:include></div>
