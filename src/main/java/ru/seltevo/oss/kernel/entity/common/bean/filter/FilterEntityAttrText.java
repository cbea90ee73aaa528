package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Set;

/**
 * Поиск по текстовому атрибуту.
 * Режим: 0 - точное совпадение, 1 - подстрока (LIKE), 2 - регулярное выражение.
 */
public class FilterEntityAttrText
	extends FilterEntityAttr
{
	private String value;
	private int mode = 1;

	public FilterEntityAttrText()
	{
	}

	public FilterEntityAttrText( Set<Integer> entitySpecAttrIds, String value )
	{
		super( entitySpecAttrIds );
		this.value = value;
	}

	public FilterEntityAttrText( Set<Integer> entitySpecAttrIds, String value, int mode )
	{
		super( entitySpecAttrIds );
		this.value = value;
		this.mode = mode;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	@XmlAttribute
	public int getMode()
	{
		return mode;
	}

	public void setMode( int mode )
	{
		this.mode = mode;
	}
}
