package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Входные данные и результат диалога редактирования параметра договора (или объекта): сущность,
 * договор, объект, параметр, контекст клиента и значение. Сеттеры возвращают this для цепочки
 * вызовов; редактор записывает введённое значение в value.
 */
public class ContractParamEditorData
{
	protected EntityType entityType;
	protected ClientContext clientContext;
	protected int contractId;
	protected int objectId;
	protected int parameterId;
	protected String parameterTitle;
	protected EntityAttr value;

	public EntityType getEntityType()
	{
		return entityType;
	}

	public ClientContext getClientContext()
	{
		return clientContext;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public int getParameterId()
	{
		return parameterId;
	}

	public String getParameterTitle()
	{
		return parameterTitle;
	}

	public EntityAttr getValue()
	{
		return value;
	}

	public ContractParamEditorData setEntityType( EntityType entityType )
	{
		this.entityType = entityType;
		return this;
	}

	public ContractParamEditorData setClientContext( ClientContext clientContext )
	{
		this.clientContext = clientContext;
		return this;
	}

	public ContractParamEditorData setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public ContractParamEditorData setObjectId( int objectId )
	{
		this.objectId = objectId;
		return this;
	}

	public ContractParamEditorData setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
		return this;
	}

	public ContractParamEditorData setParameterTitle( String parameterTitle )
	{
		this.parameterTitle = parameterTitle;
		return this;
	}

	public ContractParamEditorData setValue( EntityAttr value )
	{
		this.value = value;
		return this;
	}
}
