package ru.seltevo.bgbilling.kernel.admin.mail.common.dto;

/**
 * Письмо компонента в списке писем: ключ настройки и название.
 */
public class MailDto
{
	private String key;
	private String title;

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
