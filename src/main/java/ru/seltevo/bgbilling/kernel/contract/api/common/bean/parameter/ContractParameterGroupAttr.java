package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Параметр договора (атрибут): тип (код EntitySpecAttrType), порядок и флаги доступа.
 */
@DirectoryItem( eventClass = ContractParameterGroupAttrModifiedEvent.class )
public class ContractParameterGroupAttr extends AbstractSpecAttr implements Serializable
{
	{
		comment = "";
	}

	private int order;

	private boolean history;

	private boolean customerWrite;

	private boolean customerRead;

	private boolean alwaysVisible;

 	/**
 	 * Имя типа в нижнем регистре (text, date, list, ...), пустая строка для неизвестного типа.
 	 */
 	public String getTypeName()
 	{
 		return EntitySpecAttrType.optEntitySpecAttrType( type ).map( t -> t.name().toLowerCase() ).orElse( "" );
 	}

	@XmlAttribute
	public int getOrder()
	{
		return order;
	}

	public void setOrder( int order )
	{
		this.order = order;
	}

	@XmlAttribute
	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}

	@XmlAttribute
	public boolean isCustomerWrite()
	{
		return customerWrite;
	}

	public void setCustomerWrite( boolean customerWrite )
	{
		this.customerWrite = customerWrite;
	}

	@XmlAttribute
	public boolean isCustomerRead()
	{
		return customerRead;
	}

	public void setCustomerRead( boolean customerRead )
	{
		this.customerRead = customerRead;
	}

	@XmlAttribute
	public boolean isAlwaysVisible()
	{
		return alwaysVisible;
	}

	public void setAlwaysVisible( boolean alwaysVisible )
	{
		this.alwaysVisible = alwaysVisible;
	}
}
