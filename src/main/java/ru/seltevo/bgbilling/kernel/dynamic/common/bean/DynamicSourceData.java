package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Скомпилированные данные класса, хранимые в БД (байт-код в Base64).
 */
public class DynamicSourceData
{
	private String className;
	private String base64Bytes;

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public String getBase64Bytes()
	{
		return base64Bytes;
	}

	public void setBase64Bytes( String base64Bytes )
	{
		this.base64Bytes = base64Bytes;
	}
}
