package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;

/**
 * Параметр объекта договора: тип (код EntitySpecAttrType), комментарий, ведение истории.
 */
public class ObjectParameterGroupAttr extends AbstractSpecAttr implements Serializable
{
	{
		comment = "";
	}

	private boolean history;

	@XmlAttribute
	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ObjectParameterGroupAttr result = new ObjectParameterGroupAttr();

		private Builder()
		{
		}

		public Builder setId( int id )
		{
			result.id = id;
			return this;
		}

		public Builder setTitle( String title )
		{
			result.title = title;
			return this;
		}

		public Builder setType( int type )
		{
			result.type = type;
			return this;
		}

		public Builder setComment( String comment )
		{
			result.comment = comment;
			return this;
		}

		public Builder setHistory( boolean history )
		{
			result.history = history;
			return this;
		}

		public ObjectParameterGroupAttr build()
		{
			return result;
		}
	}
}
