package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Строка таблицы адресов e-mail в редакторе параметра: адрес и комментарий.
 */
public class ParamEmailData
{
	private String email;

	private String comment;

 	public ParamEmailData( String email, String comment )
 	{
 		this.email = email;
 		this.comment = comment;
 	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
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
