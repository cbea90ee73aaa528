package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Calendar;

/**
 * Значение параметра объекта типа "дата".
 */
public class ParamDateValue extends ParamValue
{
	private Calendar value;

	public Calendar getValue()
	{
		return value;
	}

	public void setValue( Calendar value )
	{
		this.value = value;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ParamDateValue result = new ParamDateValue();

		private Builder()
		{
		}

		public Builder setValue( Calendar value )
		{
			result.value = value;
			return this;
		}

		public Builder setObjectId( int objectId )
		{
			result.setObjectId( objectId );
			return this;
		}

		public Builder setParamId( int paramId )
		{
			result.setParamId( paramId );
			return this;
		}

		public ParamDateValue build()
		{
			return result;
		}
	}
}
