<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Текущие опции</h3>
<div id="TariffOption-list"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="TariffOption"/><jsp:param name="operation" value="list"/></jsp:include></div>
<h3>История</h3>
<div id="TariffOption-history"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="TariffOption"/><jsp:param name="operation" value="history"/></jsp:include></div>
