/*
 * Contract selection dialog that adds a date panel in grid row 1, below the parent's content, and
 * exposes the chosen date as a Date or a string.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelDate;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Date;

import ru.seltevo.common.client.DialogContractSelect;

public class DialogContractAndDateSelect
	extends DialogContractSelect
{

	private BGControlPanelDate fromDate;
	
	public DialogContractAndDateSelect(int withoutContract)
	{
		super(true, true, withoutContract);
	}
	
	@Override
	protected void jbInit(boolean singleSelect, boolean okCancel)
	{
		// Created before the parent builds its layout, so the panel exists when it is added below.
		fromDate = new BGControlPanelDate();
		
		super.jbInit(singleSelect, okCancel);
		
		this.add(fromDate, new GridBagConstraints(0, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));				
	}
	
	public String getDateString() {
		return fromDate.getDateString();
	}
	
	public Date getDate() {
		return fromDate.getDate();
	}
}
