package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;
import java.util.Set;

/**
 * Поиск по атрибуту-дате: значение в периоде; пустая граница не ограничивает.
 */
public class FilterEntityAttrDate
	extends FilterEntityAttr
{
	private Date periodFrom;
	private Date periodTo;

	public FilterEntityAttrDate()
	{
	}

	public FilterEntityAttrDate( Set<Integer> entitySpecAttrIds, Date periodFrom, Date periodTo )
	{
		super( entitySpecAttrIds );
		this.periodFrom = periodFrom;
		this.periodTo = periodTo;
	}

	@XmlAttribute
	public Date getPeriodFrom()
	{
		return periodFrom;
	}

	public void setPeriodFrom( Date periodFrom )
	{
		this.periodFrom = periodFrom;
	}

	@XmlAttribute
	public Date getPeriodTo()
	{
		return periodTo;
	}

	public void setPeriodTo( Date periodTo )
	{
		this.periodTo = periodTo;
	}
}
