package ru.seltevo.bgbilling.kernel.contract.balance.client;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Модель таблиц баланса договора с общими колонками (договор, дата, тип, сумма, время изменения,
 * пользователь, комментарий). Значения "contractTitle", "typeTitle" и "userTitle" подставляют
 * наследники.
 */
public abstract class AbstractBalanceTableModel<T>
	extends BGTableModel<T>
{
	public AbstractBalanceTableModel( String name )
	{
		super( name );
	}

	protected void addColumnContractTitle()
	{
		addColumn( "Договор", 70, 150, 300, "contractTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
	}

	protected void addColumnDate()
	{
		addColumn( "Дата", 80, 90, 100, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
	}

	protected void addColumnTypeTitle( String title )
	{
		addColumn( title, 100, 200, -1, "typeTitle", true, HorizontalAlignmentTableCellRenderer.LEFT() );
	}

	protected void addColumnSum()
	{
		addColumn( "Сумма", 80, 100, 150, "sum", true, DecimalTableCellRenderer.DEFAULT() );
	}

	protected void addColumnTimeChange()
	{
		addColumn( "Время изменения", 120, 130, 150, "timeChange", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
	}

	protected void addColumnUserTitle()
	{
		addColumn( "Пользователь", 100, 150, 200, "userTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
	}

	protected void addColumnComment()
	{
		addColumn( "Комментарий", 100, 250, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
	}
}
