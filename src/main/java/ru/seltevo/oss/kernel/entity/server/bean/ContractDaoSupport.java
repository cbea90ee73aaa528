package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

/**
 * Схема хранения параметров договора: таблицы contract_parameter_type_* со столбцами cid, pid и
 * val, с журналом изменений.
 */
class ContractDaoSupport
	extends EntityAttrDaoSupport
{
	@Override
	public boolean isHistorySupported()
	{
		return true;
	}

	@Override
	public String defaultValueName()
	{
		return "val";
	}

	@Override
	public String idName()
	{
		return "cid";
	}

	@Override
	public String beanIdName()
	{
		return "id";
	}

	@Override
	public String typeName()
	{
		return "pid";
	}

	@Override
	public EntityAttrTextDao newTextDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrTextDao( con, entityAttrDao, "contract_parameter_type_1" );
	}

	@Override
	public EntityAttrIntDao newIntDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return null;
	}

	@Override
	public EntityAttrBooleanDao newBooleanDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrBooleanDao( con, entityAttrDao, "contract_parameter_type_5" );
	}

	@Override
	public EntityAttrListDao newListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrListDao( con, entityAttrDao, "contract_parameter_type_7", "contract_parameter_type_7_values" );
	}

	@Override
	public EntityAttrDateDao newDateDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrDateDao( con, entityAttrDao, "contract_parameter_type_6" );
	}

	@Override
	public EntityAttrHouseDao newHouseDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return null;
	}

	@Override
	public EntityAttrAddressDao newAddressDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrAddressDao( con, entityAttrDao, "contract_parameter_type_2", "hid", "address" );
	}

	@Override
	public EntityAttrEmailDao newEmailDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrEmailDao( con, entityAttrDao, "contract_parameter_type_3" );
	}

	@Override
	public EntityAttrContractDao newContractDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrContractDao( con, entityAttrDao, "contract_parameter_type_8" );
	}

	@Override
	public EntityAttrPhoneDao newPhoneDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrPhoneDao( con, entityAttrDao, "contract_parameter_type_phone", "contract_parameter_type_phone_item" );
	}

	@Override
	public EntityAttrMultiListDao newMultiListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrMultiListDao( con, entityAttrDao, "contract_parameter_type_multilist", "contract_parameter_type_multilist_item",
			"contract_parameter_type_multilist_values" );
	}

	@Override
	public EntityAttrServicingPersonDao newServicingPersonDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrServicingPersonDao( con, entityAttrDao, "contract_parameter_type_4" );
	}
}
