package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение текстового параметра объекта.
 */
public class ParamTextValue extends ParamValue
{
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ParamTextValue result = new ParamTextValue();

		private Builder()
		{
		}

		public Builder setValue( String value )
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

		public ParamTextValue build()
		{
			return result;
		}
	}
}
