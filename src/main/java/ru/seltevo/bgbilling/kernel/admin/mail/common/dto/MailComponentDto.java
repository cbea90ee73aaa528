package ru.seltevo.bgbilling.kernel.admin.mail.common.dto;

/**
 * Компонент с письмами (ядро, модуль, плагин): тип, имя, название, код модуля и количество писем.
 */
public class MailComponentDto
{
	private String type;
	private String componentName;
	private String componentTitle;
	private int moduleId;
	private int mailCount;

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public void setComponentName( String componentName )
	{
		this.componentName = componentName;
	}

	public String getComponentTitle()
	{
		return componentTitle;
	}

	public void setComponentTitle( String componentTitle )
	{
		this.componentTitle = componentTitle;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public int getMailCount()
	{
		return mailCount;
	}

	public void setMailCount( int mailCount )
	{
		this.mailCount = mailCount;
	}

	@Override
	public String toString()
	{
		return componentTitle + " (" + mailCount + ")";
	}
}
