package seltevo.billing.server.contract.logon;

/**
 * Последняя попытка входа абонента в ЛК и число неудачных попыток подряд.
 */
public class ContractLogonLast
	extends ContractLogonBase
{
	/**
	 * Число неудачных попыток подряд (0 после успешного входа).
	 */
	private int counter = 0;

	public int getCounter()
	{
		return this.counter;
	}

	public void setCounter( int counter )
	{
		this.counter = counter;
	}
}
