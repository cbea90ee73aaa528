package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение параметра объекта типа "флаг".
 */
public class ParamFlagValue extends ParamValue
{
	private Boolean value;

	public Boolean getValue()
	{
		return value;
	}

	public void setValue( Boolean value )
	{
		this.value = value;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ParamFlagValue result = new ParamFlagValue();

		private Builder()
		{
		}

		public Builder setValue( Boolean value )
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

		public ParamFlagValue build()
		{
			return result;
		}
	}
}
