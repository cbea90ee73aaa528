package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Типовой атрибут из справочника атрибутов сущностей (таблица entity_spec_attr).
 */
public class EntitySpecAttr
	extends AbstractSpecAttr
{
	public EntitySpecAttr()
	{
	}

	public EntitySpecAttr( int id, String title, int type, String comment )
	{
		super( id, title, type, comment );
	}

	/**
	 * Название типа атрибута.
	 */
	public String getTypeName()
	{
		return EntitySpecAttrType.optEntitySpecAttrType( getType() ).map( EntitySpecAttrType::getTypeTitle ).orElse( "" );
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final EntitySpecAttr result = new EntitySpecAttr();

		public Builder setId( int id )
		{
			result.setId( id );
			return this;
		}

		public Builder setTitle( String title )
		{
			result.setTitle( title );
			return this;
		}

		public Builder setType( int type )
		{
			result.setType( type );
			return this;
		}

		public Builder setComment( String comment )
		{
			result.setComment( comment );
			return this;
		}

		public EntitySpecAttr build()
		{
			return result;
		}
	}
}
