package ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean;


// SKELETON
public enum DashboardItemType
{
	;
}
