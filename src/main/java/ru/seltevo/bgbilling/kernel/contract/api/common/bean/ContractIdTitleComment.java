package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Код, название и комментарий договора (открытые вкладки договоров).
 */
public class ContractIdTitleComment extends IdTitle implements Serializable
{
	private String comment;

 	public ContractIdTitleComment()
 	{
 	}

 	public ContractIdTitleComment( int id, String title, String comment )
 	{
 		super( id, title );
 		this.comment = comment;
 	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
