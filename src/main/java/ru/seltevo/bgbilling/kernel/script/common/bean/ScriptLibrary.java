package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Библиотека скриптов: подключается в BeanShell по имени (bgbs://...ScriptLibrary/&lt;имя&gt;).
 */
public class ScriptLibrary
	extends Script
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
