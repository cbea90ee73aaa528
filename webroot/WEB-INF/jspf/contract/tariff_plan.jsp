<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h3>Тарифные планы</h3>
<div id="TariffPlan-tariff"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="TariffPlan"/><jsp:param name="operation" value="tariff"/></jsp:include></div>
<h3>Прошлые и будущие тарифы</h3>
<div id="TariffPlan-list"><jsp:include page="/webexecuter"><jsp:param name="module" value="contract.basic"/><jsp:param name="action" value="TariffPlan"/><jsp:param name="operation" value="list"/></jsp:include></div>
