package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Сообщение, выведенное при выполнении динамического класса.
 */
public class RunMessage
{
	/**
	 * Тип сообщения: стандартный вывод, вывод ошибок, служебная информация.
	 */
	public enum RunMessageType
	{
		OUT, ERR, INFO
	}

	private String message;
	private RunMessageType messageType = RunMessageType.OUT;

	public RunMessage()
	{
	}

	public RunMessage( String message, RunMessageType messageType )
	{
		this.message = message;
		this.messageType = messageType;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public RunMessageType getMessageType()
	{
		return messageType;
	}

	public void setMessageType( RunMessageType messageType )
	{
		this.messageType = messageType;
	}
}
