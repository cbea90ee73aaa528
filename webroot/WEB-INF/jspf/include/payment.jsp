<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="util.jspf" %><%
	// Страница оплаты модуля оплаты (AbstractPaymentAction)
	Object errorMessage = request.getAttribute( "errorMessage" );
	if( errorMessage != null )
	{
%><div class="error"><%= h( errorMessage ) %></div>
<%
	}
%><div>Сумма платежа: от <%= h( request.getAttribute( "sumMin" ) ) %> до <%= h( request.getAttribute( "sumMax" ) ) %></div>
<ul><% for( Object m : list( request.getAttribute( "paymentMethods" ) ) ) { %><li><%= h( p( m, "title" ) ) %></li><% } %></ul>
