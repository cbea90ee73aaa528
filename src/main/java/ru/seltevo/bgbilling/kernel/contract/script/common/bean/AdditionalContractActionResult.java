package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import java.io.Serializable;

/**
 * Результат выполнения дополнительного действия над договором: текст отчёта.
 */
public class AdditionalContractActionResult implements Serializable
{
	private String report;

	public String getReport()
	{
		return report;
	}

	public void setReport( String report )
	{
		this.report = report;
	}
}
