package ru.seltevo.bgbilling.modules.inet.common.bean;

import java.util.List;

/**
 * Отчёт по диапазонам трафика договора за период.
 */
public class TrafficRangeDetailReport
{
	private List<TrafficRangeDetailValue> detailValueList;

	public List<TrafficRangeDetailValue> getDetailValueList()
	{
		return detailValueList;
	}

	public void setDetailValueList( List<TrafficRangeDetailValue> detailValueList )
	{
		this.detailValueList = detailValueList;
	}
}
