package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.util.Set;

/**
 * Параметры генерации кода нового класса (ресурса) динамического кода.
 */
public class GeneratorOptions
{
	/** Полное имя класса; для ресурса - "пакет.имя:расширение". */
	private String fullClassName;
	/** Класс, от которого наследуется новый класс. */
	private String superclassName;
	/** Интерфейсы, перечисляемые в implements. */
	private Set<String> interfaceNames;
	/** Интерфейсы, методы которых нужно реализовать, не перечисляя их в implements. */
	private Set<String> derivingInterfaceNames;
	/** Дополнительные импорты. */
	private Set<String> defaultImports;
	/** Готовое содержимое ресурса (если задано, код не генерируется). */
	private String rawResourceData;

	public String getFullClassName()
	{
		return fullClassName;
	}

	public void setFullClassName( String fullClassName )
	{
		this.fullClassName = fullClassName;
	}

	public String getSuperclassName()
	{
		return superclassName;
	}

	public void setSuperclassName( String superclassName )
	{
		this.superclassName = superclassName;
	}

	public Set<String> getInterfaceNames()
	{
		return interfaceNames;
	}

	public void setInterfaceNames( Set<String> interfaceNames )
	{
		this.interfaceNames = interfaceNames;
	}

	public Set<String> getDerivingInterfaceNames()
	{
		return derivingInterfaceNames;
	}

	public void setDerivingInterfaceNames( Set<String> derivingInterfaceNames )
	{
		this.derivingInterfaceNames = derivingInterfaceNames;
	}

	public Set<String> getDefaultImports()
	{
		return defaultImports;
	}

	public void setDefaultImports( Set<String> defaultImports )
	{
		this.defaultImports = defaultImports;
	}

	public String getRawResourceData()
	{
		return rawResourceData;
	}

	public void setRawResourceData( String rawResourceData )
	{
		this.rawResourceData = rawResourceData;
	}
}
