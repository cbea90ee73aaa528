<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="../include/util.jspf" %><%
	String[][] fields = { { "customerFioLast", "Фамилия" }, { "customerFioFirst", "Имя" }, { "customerFioMiddle", "Отчество" },
		{ "customerName", "Наименование" }, { "customerOgrn", "ОГРН" }, { "customerDirector", "Руководитель" }, { "customerInn", "ИНН / КПП" },
		{ "customerPhone", "Телефон" }, { "customerMobile", "Мобильный" }, { "customerEmail", "E-mail" }, { "customerAddress", "Адрес" },
		{ "customerPostAddress", "Почтовый адрес" } };
	if( request.getAttribute( "customer" ) == null )
	{
%><div>Нет данных клиента</div>
<%
	}
	else
	{
%><table class="list">
<%
		for( String[] field : fields )
		{
			Object value = request.getAttribute( field[0] );
			if( value != null )
			{
%><tr><td><%= field[1] %></td><td><%= h( value ) %></td></tr>
<%
			}
		}
%></table>
<%
	}
%>
