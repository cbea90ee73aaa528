package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Статус договора.
 */
public class Status extends IdTitle implements Serializable
{
 	public Status()
 	{
 	}

 	public Status( int id, String title )
 	{
 		super( id, title );
 	}
}
