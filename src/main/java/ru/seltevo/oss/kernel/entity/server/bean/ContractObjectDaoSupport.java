/*
 * Configures the attribute DAO set for contract-object parameters: history is enabled, column
 * names are object_id, id, param_id and value, and each attribute type gets a DAO bound to a table
 * prefixed object_param_value_. Text, address, date, list and boolean attributes get DAOs; email,
 * contract, multi-list, phone, int and house attributes get null. The address DAO uses "hid" as
 * its house column and "address" as its title column, and the list DAO also gets object_list_value
 * as a second table.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

class ContractObjectDaoSupport extends EntityAttrDaoSupport
{
    @Override
    public boolean isHistorySupported()
    {
        // Reports that attribute values keep history.
        return true;
    }

    @Override
    public String defaultValueName()
    {
        // Name of the column holding the stored value.
        return "value";
    }

    @Override
    public String idName()
    {
        // Column linking an attribute row to its object.
        return "object_id";
    }

    @Override
    public String beanIdName()
    {
        // Id column name on the bean side.
        return "id";
    }

    @Override
    public String typeName()
    {
        // Column holding the attribute type id.
        return "param_id";
    }

    @Override
    public EntityAttrTextDao newTextDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // Text values live in their own table, separate from the other types.
        return new EntityAttrTextDao(con, entityAttrDao, "object_param_value_text");
    }

    @Override
    public EntityAttrAddressDao newAddressDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // Passes "hid" and "address" so that the address queries read and write those columns
        // instead of houseId and value.
        return new EntityAttrAddressDao(con, entityAttrDao, "object_param_value_address", "hid", "address");
    }

    @Override
    public EntityAttrDateDao newDateDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        return new EntityAttrDateDao(con, entityAttrDao, "object_param_value_date");
    }

    @Override
    public EntityAttrListDao newListDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // Lists take two tables: the attribute values and object_list_value.
        return new EntityAttrListDao(con, entityAttrDao, "object_param_value_list", "object_list_value");
    }

    @Override
    public EntityAttrEmailDao newEmailDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // No DAO for email attributes under this support.
        return null;
    }

    @Override
    public EntityAttrBooleanDao newBooleanDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        return new EntityAttrBooleanDao(con, entityAttrDao, "object_param_value_flag");
    }

    @Override
    public EntityAttrContractDao newContractDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // No DAO for contract attributes.
        return null;
    }

    @Override
    public EntityAttrMultiListDao newMultiListDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // No DAO for multi-list attributes.
        return null;
    }

    @Override
    public EntityAttrPhoneDao newPhoneDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // No DAO for phone attributes.
        return null;
    }

    @Override
    public EntityAttrIntDao newIntDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // No DAO for int attributes.
        return null;
    }

    @Override
    public EntityAttrHouseDao newHouseDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao)
    {
        // No DAO for house attributes.
        return null;
    }
}
