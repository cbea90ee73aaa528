package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

/**
 * Пункт меню личного кабинета, который предлагает ядро, модуль или плагин: компонент (код, имя,
 * название), действие, название, значок, CSS-класс и описание.
 */
public class WebMenuModuleItem
{
	private int moduleId;
	private String moduleName;
	private String moduleTitle;
	private String action;
	private String title;
	private String icon;
	private String cssClass;
	private String description;

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName( String moduleName )
	{
		this.moduleName = moduleName;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	public void setModuleTitle( String moduleTitle )
	{
		this.moduleTitle = moduleTitle;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon( String icon )
	{
		this.icon = icon;
	}

	public String getCssClass()
	{
		return cssClass;
	}

	public void setCssClass( String cssClass )
	{
		this.cssClass = cssClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}
}
