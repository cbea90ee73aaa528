package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Добавление или изменение (расхода).
 */
@XmlRootElement
public class ChargeEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ChargeEvent.class );

	@XmlElement
	private Charge charge;

	/**
	 * true - изменение существующего, false - новый.
	 */
	private boolean editMode;

	protected ChargeEvent()
	{
	}

	public ChargeEvent( int userId, Charge charge )
	{
		this( userId, charge, false );
	}

	public ChargeEvent( int userId, Charge charge, boolean editMode )
	{
		super( 0, charge.getContractId(), userId );
		this.charge = charge;
		this.editMode = editMode;
	}

	public Charge getCharge()
	{
		return charge;
	}

	public boolean isEditMode()
	{
		return editMode;
	}
}
