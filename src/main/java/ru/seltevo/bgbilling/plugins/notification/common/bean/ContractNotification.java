package ru.seltevo.bgbilling.plugins.notification.common.bean;

import java.util.Date;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.common.model.Id;

/**
 * Уведомление абоненту договора (показывается в личном кабинете).
 */
@XmlRootElement
public class ContractNotification
	extends Id
{
	private static final long serialVersionUID = 1L;

	private int contractId;
	private Date dateTime;
	private String title;
	private String text;
	private boolean read;

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	@XmlAttribute
	public Date getDateTime()
	{
		return dateTime;
	}

	public void setDateTime( Date dateTime )
	{
		this.dateTime = dateTime;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	/** Уведомление прочитано абонентом. */
	@XmlAttribute
	public boolean isRead()
	{
		return read;
	}

	public void setRead( boolean read )
	{
		this.read = read;
	}
}
