package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * Параметры временного изменения лимита абонентом для договоров с метками contractLabelIds
 * (конфигурация contract.limit.N).
 */
public class ContractLimitParameters
	implements Serializable
{
	private Set<Integer> contractLabelIds;

	/** Максимум непогашенных изменений. */
	private int maxNotPayoffed;

	/** Максимум частично погашенных изменений. */
	private int maxPartialPayoffed;

	/** Число просроченных изменений, после которого управление лимитом блокируется. */
	private int maxExpiredForBlock;

	private int minDays;

	private int maxDays;

	/** Пауза (дней) после погашения перед новым изменением. */
	private int delayDays;

	private BigDecimal minSumm;

	private BigDecimal maxSumm;

	/** Минимальный лимит, до которого можно изменить. */
	private BigDecimal minLimit;

	public ContractLimitParameters()
	{
	}

	public ContractLimitParameters( Set<Integer> contractLabelIds, int maxNotPayoffed, int maxPartialPayoffed, int maxExpiredForBlock,
									int minDays, int maxDays, int delayDays, BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit )
	{
		this.contractLabelIds = contractLabelIds;
		this.maxNotPayoffed = maxNotPayoffed;
		this.maxPartialPayoffed = maxPartialPayoffed;
		this.maxExpiredForBlock = maxExpiredForBlock;
		this.minDays = minDays;
		this.maxDays = maxDays;
		this.delayDays = delayDays;
		this.minSumm = minSumm;
		this.maxSumm = maxSumm;
		this.minLimit = minLimit;
	}

	public Set<Integer> getContractLabelIds()
	{
		return contractLabelIds;
	}

	@XmlAttribute
	public int getMaxNotPayoffed()
	{
		return maxNotPayoffed;
	}

	@XmlAttribute
	public int getMaxPartialPayoffed()
	{
		return maxPartialPayoffed;
	}

	@XmlAttribute
	public int getMaxExpiredForBlock()
	{
		return maxExpiredForBlock;
	}

	@XmlAttribute
	public int getMinDays()
	{
		return minDays;
	}

	@XmlAttribute
	public int getMaxDays()
	{
		return maxDays;
	}

	@XmlAttribute
	public int getDelayDays()
	{
		return delayDays;
	}

	@XmlAttribute
	public BigDecimal getMinSumm()
	{
		return minSumm;
	}

	@XmlAttribute
	public BigDecimal getMaxSumm()
	{
		return maxSumm;
	}

	@XmlAttribute
	public BigDecimal getMinLimit()
	{
		return minLimit;
	}
}
