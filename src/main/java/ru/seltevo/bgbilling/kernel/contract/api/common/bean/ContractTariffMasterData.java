package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.io.Serializable;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.common.model.IdTitle;

/**
 * Данные мастера редактирования тарифа договора: тариф, списки тарифов и групп, разрешённые поля.
 */
public class ContractTariffMasterData implements Serializable
{
	private ContractTariff contractTariff;

	private List<IdTitle> tariffs;

	private List<IdTitle> tariffGroups;

	private boolean editComment = true;

	private boolean editGroup = true;

	private boolean editPeriodFrom = true;

	private boolean editPeriodTo = true;

	private boolean editPosition = true;

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public ContractTariffMasterData setContractTariff( ContractTariff contractTariff )
	{
		this.contractTariff = contractTariff;
		return this;
	}

	public List<IdTitle> getTariffs()
	{
		return tariffs;
	}

	public ContractTariffMasterData setTariffs( List<IdTitle> tariffs )
	{
		this.tariffs = tariffs;
		return this;
	}

	public List<IdTitle> getTariffGroups()
	{
		return tariffGroups;
	}

	public ContractTariffMasterData setTariffGroups( List<IdTitle> tariffGroups )
	{
		this.tariffGroups = tariffGroups;
		return this;
	}

	public boolean isEditComment()
	{
		return editComment;
	}

	public ContractTariffMasterData setEditComment( boolean editComment )
	{
		this.editComment = editComment;
		return this;
	}

	public boolean isEditGroup()
	{
		return editGroup;
	}

	public ContractTariffMasterData setEditGroup( boolean editGroup )
	{
		this.editGroup = editGroup;
		return this;
	}

	public boolean isEditPeriodFrom()
	{
		return editPeriodFrom;
	}

	public ContractTariffMasterData setEditPeriodFrom( boolean editPeriodFrom )
	{
		this.editPeriodFrom = editPeriodFrom;
		return this;
	}

	public boolean isEditPeriodTo()
	{
		return editPeriodTo;
	}

	public ContractTariffMasterData setEditPeriodTo( boolean editPeriodTo )
	{
		this.editPeriodTo = editPeriodTo;
		return this;
	}

	public boolean isEditPosition()
	{
		return editPosition;
	}

	public ContractTariffMasterData setEditPosition( boolean editPosition )
	{
		this.editPosition = editPosition;
		return this;
	}
}
