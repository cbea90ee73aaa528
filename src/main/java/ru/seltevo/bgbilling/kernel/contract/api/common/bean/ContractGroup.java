package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

/**
 * Группа договоров (бит в маске групп договора).
 */
@DirectoryItem( serviceClass = ContractGroupService.class, eventClass = ContractGroupModifiedEvent.class )
public class ContractGroup extends IdTitle implements Serializable
{
	private boolean enabled = true;

	private boolean editable = true;

	private String comment = "";

	@XmlAttribute
	public boolean isEnabled()
	{
		return enabled;
	}

	public ContractGroup setEnabled( boolean enabled )
	{
		this.enabled = enabled;
		return this;
	}

	@XmlAttribute
	public boolean isEditable()
	{
		return editable;
	}

	public ContractGroup setEditable( boolean editable )
	{
		this.editable = editable;
		return this;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public ContractGroup setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
}
