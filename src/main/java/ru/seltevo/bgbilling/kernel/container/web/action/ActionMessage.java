package ru.seltevo.bgbilling.kernel.container.web.action;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * Всплывающее сообщение личного кабинета (страница popup_message): текст или ошибка и действие
 * при закрытии - повторный запрос операции (operation) блока root запросом query с параметрами,
 * закрытие, перезагрузка страницы или щелчок по вкладке.
 */
public class ActionMessage
{
	private String root;
	private String operation;
	private String query;
	private String text;
	private String error;
	private String onClose;
	private String tabClick;
	private final List<KeyValue> queryParamList = new ArrayList<KeyValue>();

	public ActionMessage( String root, String operation, String query, String text )
	{
		this.root = root;
		this.operation = operation;
		this.query = query;
		this.text = text;
	}

	public String getRoot()
	{
		return root;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation( String operation )
	{
		this.operation = operation;
	}

	public String getQuery()
	{
		return query;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}

	public String getOnClose()
	{
		return onClose;
	}

	public void setOnClose( String onClose )
	{
		this.onClose = onClose;
	}

	public String getTabClick()
	{
		return tabClick;
	}

	public void setTabClick( String tabClick )
	{
		this.tabClick = tabClick;
	}

	/**
	 * Параметры повторного запроса.
	 */
	public List<KeyValue> getQueryParamList()
	{
		return queryParamList;
	}
}
