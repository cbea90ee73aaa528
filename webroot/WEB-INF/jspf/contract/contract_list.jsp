<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%@ page import="seltevo.billing.server.contract.bean.Contract" %><%
	Contract current = (Contract)session.getAttribute( "contract_current" );
%><table class="list"><tr><th>Договор</th><th>Комментарий</th><th></th></tr>
<%
	for( Object o : list( session.getAttribute( "customer_contracts" ) ) )
	{
		Contract c = (Contract)o;
%><tr><td><%= h( c.getTitle() ) %></td><td><%= h( c.getComment() ) %></td><td><%= current != null && current.getId() == c.getId() ? "текущий" : "<a href=\"" + request.getContextPath() + "/webexecuter?module=contract.basic&amp;action=Contracts&amp;operation=changeContract&amp;contractId=" + c.getId() + "\">перейти</a>" %></td></tr>
<%
	}
%></table>
