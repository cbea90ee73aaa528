package seltevo.billing.server.call.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Логин модуля (строка таблицы user_login_&lt;mid&gt;).
 */
public class Login
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Код логина (user_login_&lt;mid&gt;.id). */
	protected int id;
	/** Код договора. */
	protected int contractId;
	/** Числовой логин. */
	protected long login;
	/** Пароль, null - не менять. */
	protected String pswd;
	/** Дата начала действия. */
	protected Date date1;
	/** Дата окончания действия. */
	protected Date date2;
	/** Статус: true - логин активен. */
	protected boolean status = true;
	/** Код объекта договора. */
	protected int objectId;

	public Login()
	{
	}

	public Login( int id )
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public long getLogin()
	{
		return login;
	}

	public void setLogin( long login )
	{
		this.login = login;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}

	public boolean getStatus()
	{
		return status;
	}

	public void setStatus( boolean status )
	{
		this.status = status;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}

	@Override
	public String toString()
	{
		return String.valueOf( login );
	}
}
