package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Сообщение компилятора (ошибка или предупреждение) с указанием места в исходном коде.
 */
public class CompilationMessage
{
	private String message;
	private String source;
	private long line;
	private long column;

	public CompilationMessage()
	{
	}

	public CompilationMessage( String message, String source, long line, long column )
	{
		this.message = message;
		this.source = source;
		this.line = line;
		this.column = column;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	/**
	 * Имя класса (ресурса), к которому относится сообщение.
	 */
	public String getSource()
	{
		return source;
	}

	public void setSource( String source )
	{
		this.source = source;
	}

	/**
	 * Номер строки, 0 или меньше - позиция неизвестна.
	 */
	public long getLine()
	{
		return line;
	}

	public void setLine( long line )
	{
		this.line = line;
	}

	public long getColumn()
	{
		return column;
	}

	public void setColumn( long column )
	{
		this.column = column;
	}

	@Override
	public String toString()
	{
		return message + " at " + source + " on " + line + ":" + column;
	}
}
