package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение параметра договора (код, название значения, комментарий).
 */
public class ContractParamValue extends IdTitle implements Serializable
{
	private String comment;

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
