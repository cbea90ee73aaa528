package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

/**
 * Схема хранения атрибутов сущностей: имена столбцов и таблицы для каждого типа атрибута. Эта
 * реализация - для сущностей OSS (таблицы entity_attr_*&lt;суффикс&gt;).
 */
public class EntityAttrDaoSupport
{
	public boolean isHistorySupported()
	{
		return false;
	}

	public String defaultValueName()
	{
		return "value";
	}

	public String idName()
	{
		return "entityId";
	}

	public String beanIdName()
	{
		return "id";
	}

	public String typeName()
	{
		return "entitySpecAttrId";
	}

	protected String table( AbstractEntityAttrDao<?> entityAttrDao, String name )
	{
		final String suffix = entityAttrDao.getEntityTableSuffix();
		return "entity_attr_" + name + ( suffix != null ? suffix : "" );
	}

	public EntityAttrTextDao newTextDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrTextDao( con, entityAttrDao, table( entityAttrDao, "text" ) );
	}

	public EntityAttrIntDao newIntDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrIntDao( con, entityAttrDao, table( entityAttrDao, "int" ) );
	}

	public EntityAttrBooleanDao newBooleanDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrBooleanDao( con, entityAttrDao, table( entityAttrDao, "boolean" ) );
	}

	public EntityAttrListDao newListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrListDao( con, entityAttrDao, table( entityAttrDao, "list" ), "entity_spec_attr_list" );
	}

	public EntityAttrDateDao newDateDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrDateDao( con, entityAttrDao, table( entityAttrDao, "date" ) );
	}

	public EntityAttrHouseDao newHouseDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrHouseDao( con, entityAttrDao, table( entityAttrDao, "house" ) );
	}

	public EntityAttrAddressDao newAddressDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrAddressDao( con, entityAttrDao, table( entityAttrDao, "address" ), "houseId", "value" );
	}

	public EntityAttrEmailDao newEmailDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrEmailDao( con, entityAttrDao, table( entityAttrDao, "email" ) );
	}

	public EntityAttrContractDao newContractDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrContractDao( con, entityAttrDao, table( entityAttrDao, "contract" ) );
	}

	public EntityAttrPhoneDao newPhoneDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrPhoneDao( con, entityAttrDao, table( entityAttrDao, "phone" ), table( entityAttrDao, "phone_item" ) );
	}

	public EntityAttrMultiListDao newMultiListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return new EntityAttrMultiListDao( con, entityAttrDao, table( entityAttrDao, "multilist" ), table( entityAttrDao, "multilist_item" ),
			"entity_spec_attr_list" );
	}

	public EntityAttrServicingPersonDao newServicingPersonDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao )
	{
		return null;
	}
}
