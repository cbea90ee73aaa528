package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Данные создания договора по шаблону.
 */
public class ContractCreateData implements Serializable
{
	private int patternId;

	private String title;

	private String customTitle;

	private Date dateFrom;

	private String password;

	private int contractSuperId;

	private int contractSubMode;

	private List<Integer> copyParameterIds;

	private Map<String, Object> titleParams;

	private List<ContractTariff> contractTariffs;

	private List<EntityAttr> contractParameters;

	public int getPatternId()
	{
		return patternId;
	}

	public void setPatternId( int patternId )
	{
		this.patternId = patternId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getCustomTitle()
	{
		return customTitle;
	}

	public void setCustomTitle( String customTitle )
	{
		this.customTitle = customTitle;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public int getContractSuperId()
	{
		return contractSuperId;
	}

	public void setContractSuperId( int contractSuperId )
	{
		this.contractSuperId = contractSuperId;
	}

	public int getContractSubMode()
	{
		return contractSubMode;
	}

	public void setContractSubMode( int contractSubMode )
	{
		this.contractSubMode = contractSubMode;
	}

	public List<Integer> getCopyParameterIds()
	{
		return copyParameterIds;
	}

	public void setCopyParameterIds( List<Integer> copyParameterIds )
	{
		this.copyParameterIds = copyParameterIds;
	}

	public Map<String, Object> getTitleParams()
	{
		return titleParams;
	}

	public void setTitleParams( Map<String, Object> titleParams )
	{
		this.titleParams = titleParams;
	}

	public List<ContractTariff> getContractTariffs()
	{
		return contractTariffs;
	}

	public void setContractTariffs( List<ContractTariff> contractTariffs )
	{
		this.contractTariffs = contractTariffs;
	}

	public List<EntityAttr> getContractParameters()
	{
		return contractParameters;
	}

	public void setContractParameters( List<EntityAttr> contractParameters )
	{
		this.contractParameters = contractParameters;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractCreateData result = new ContractCreateData();

		private Builder()
		{
		}

		public Builder setPatternId( int patternId )
		{
			result.patternId = patternId;
			return this;
		}

		public Builder setTitle( String title )
		{
			result.title = title;
			return this;
		}

		public Builder setCustomTitle( String customTitle )
		{
			result.customTitle = customTitle;
			return this;
		}

		public Builder setDateFrom( Date dateFrom )
		{
			result.dateFrom = dateFrom;
			return this;
		}

		public Builder setPassword( String password )
		{
			result.password = password;
			return this;
		}

		public Builder setContractSuperId( int contractSuperId )
		{
			result.contractSuperId = contractSuperId;
			return this;
		}

		public Builder setContractSubMode( int contractSubMode )
		{
			result.contractSubMode = contractSubMode;
			return this;
		}

		public Builder setCopyParameterIds( List<Integer> copyParameterIds )
		{
			result.copyParameterIds = copyParameterIds;
			return this;
		}

		public Builder setTitleParams( Map<String, Object> titleParams )
		{
			result.titleParams = titleParams;
			return this;
		}

		public Builder setContractTariffs( List<ContractTariff> contractTariffs )
		{
			result.contractTariffs = contractTariffs;
			return this;
		}

		public Builder setContractParameters( List<EntityAttr> contractParameters )
		{
			result.contractParameters = contractParameters;
			return this;
		}

		public ContractCreateData build()
		{
			return result;
		}
	}
}
