package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение списка параметра договора типа "список".
 */
public class ContractParameterListItem extends IdTitle implements Serializable
{
	private int parameterId;

	private boolean inUse;

 	public ContractParameterListItem()
 	{
 	}

 	public ContractParameterListItem( int id, int parameterId, String title, boolean inUse )
 	{
 		super( id, title );
 		this.parameterId = parameterId;
 		this.inUse = inUse;
 	}

	@XmlAttribute
	public int getParameterId()
	{
		return parameterId;
	}

	public void setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
	}

	@XmlAttribute
	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse( boolean inUse )
	{
		this.inUse = inUse;
	}
}
