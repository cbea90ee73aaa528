<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><div>Сумма платежа: от <%= h( request.getAttribute( "sumMin" ) ) %> до <%= h( request.getAttribute( "sumMax" ) ) %></div>
<%
	List<?> modules = list( request.getAttribute( "modulePaymentMethods" ) );
	if( modules.isEmpty() )
	{
%><div>Нет доступных способов оплаты</div>
<%
	}
	for( Object o : modules )
	{
%><h4><%= h( p( p( o, "bgModule" ), "title" ) ) %></h4>
<ul><% for( Object m : list( p( o, "paymentMethods" ) ) ) { %><li><%= h( p( m, "title" ) ) %></li><% } %></ul>
<%
	}
%>
