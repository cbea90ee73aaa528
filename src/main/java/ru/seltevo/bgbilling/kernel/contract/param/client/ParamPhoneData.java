package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Строка таблицы телефонов в редакторе параметра: номер и комментарий.
 */
public class ParamPhoneData
{
	private String phone;

	private String comment;

 	public ParamPhoneData( String phone, String comment )
 	{
 		this.phone = phone;
 		this.comment = comment;
 	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone( String phone )
	{
		this.phone = phone;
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
