package ru.seltevo.bgbilling.kernel.contract.search.common;

import java.io.Serializable;

/**
 * Фильтры поиска договоров: тип (-1 - любой, 0 - физ. лица, 1 - юр. лица), показ субдоговоров, закрытых и скрытых договоров.
 */
public class ContractSearchableFilters implements Serializable
{
	private int typeContract = -1;

	private boolean showSubContracts = true;

	private boolean showClosed = true;

	private boolean showHidden;

 	public ContractSearchableFilters()
 	{
 	}

 	public ContractSearchableFilters( int typeContract, boolean showSubContracts, boolean showClosed, boolean showHidden )
 	{
 		this.typeContract = typeContract;
 		this.showSubContracts = showSubContracts;
 		this.showClosed = showClosed;
 		this.showHidden = showHidden;
 	}

	public int getTypeContract()
	{
		return typeContract;
	}

	public void setTypeContract( int typeContract )
	{
		this.typeContract = typeContract;
	}

	public boolean isShowSubContracts()
	{
		return showSubContracts;
	}

	public void setShowSubContracts( boolean showSubContracts )
	{
		this.showSubContracts = showSubContracts;
	}

	public boolean isShowClosed()
	{
		return showClosed;
	}

	public void setShowClosed( boolean showClosed )
	{
		this.showClosed = showClosed;
	}

	public boolean isShowHidden()
	{
		return showHidden;
	}

	public void setShowHidden( boolean showHidden )
	{
		this.showHidden = showHidden;
	}
}
