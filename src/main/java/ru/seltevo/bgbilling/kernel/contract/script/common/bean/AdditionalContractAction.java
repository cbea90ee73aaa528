package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Дополнительное действие над договором (код и название), предлагаемое обработчиками событий.
 */
public class AdditionalContractAction extends IdTitle implements Serializable
{
 	public AdditionalContractAction()
 	{
 	}

 	public AdditionalContractAction( int id, String title )
 	{
 		super( id, title );
 	}
}
