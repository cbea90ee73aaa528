package ru.seltevo.bgbilling.kernel.search.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.IdTitle;

/**
 * Модуль поиска сущности: код, название и класс реализации.
 */
@XmlType(name = "searchModule")
public class SearchModule
	extends IdTitle
{
	private String classImpl;

	@XmlAttribute
	public String getClassImpl()
	{
		return classImpl;
	}

	public void setClassImpl( String classImpl )
	{
		this.classImpl = classImpl;
	}
}
