/*
 * Mutable holder for one row: group and row ids, a title, a position, from/to period mode strings
 * and period values, and a Boolean value. Each setter returns this, so a row can be filled in one
 * chained expression such as new RowData().setId(1).setTitle(t).
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.bean;

public class RowData {

	private int groupId;

	private int id;

	private String periodModeFrom;

	private String periodModeTo;

	private int periodValueFrom;

	private int periodValueTo;

	private String position;

	private String title;

	/**
	 * This is a boxed Boolean, so it stays null until setValue is called, unlike the int fields,
	 * which start at 0.
	 */
	private Boolean value;

	public int getGroupId() {
		return groupId;
	}

	public int getId() {
		return id;
	}

	public String getPeriodModeFrom() {
		return periodModeFrom;
	}

	public String getPeriodModeTo() {
		return periodModeTo;
	}

	public int getPeriodValueFrom() {
		return periodValueFrom;
	}

	public int getPeriodValueTo() {
		return periodValueTo;
	}

	public String getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public Boolean getValue() {
		return value;
	}

	public RowData setGroupId(int groupId) {
		this.groupId = groupId;
		return this;
	}

	public RowData setId(int id) {
		this.id = id;
		return this;
	}

	public RowData setPeriodModeFrom(String periodModeFrom) {
		this.periodModeFrom = periodModeFrom;
		return this;
	}

	public RowData setPeriodModeTo(String periodModeTo) {
		this.periodModeTo = periodModeTo;
		return this;
	}

	public RowData setPeriodValueFrom(int periodValueFrom) {
		this.periodValueFrom = periodValueFrom;
		return this;
	}

	public RowData setPeriodValueTo(int periodValueTo) {
		this.periodValueTo = periodValueTo;
		return this;
	}

	public RowData setPosition(String position) {
		this.position = position;
		return this;
	}

	public RowData setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * The argument named check is what getValue later returns.
	 */
	public RowData setValue(Boolean check) {
		this.value = check;
		return this;
	}
}
