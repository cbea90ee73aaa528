package ru.seltevo.bgbilling.kernel.contract.search.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица истории открытия договоров пользователем: номер, комментарий, время последнего открытия.
 */
public class ContracHistoryTableModel
	extends BGTableModel<ContractHistoryRecord>
{
	public ContracHistoryTableModel()
	{
		super( ContracHistoryTableModel.class.getName(), ContractHistoryRecord.class );
	}

	@Override
	protected void initColumns()
	{
		addColumn( "ID", 60, 80, 100, "contractId", true, HorizontalAlignmentTableCellRenderer.CENTER() );
		addColumn( "Номер договора", 100, 200, -1, "contractTitle", true, HorizontalAlignmentTableCellRenderer.LEFT() );
		addColumn( "Комментарий", 100, 300, -1, "contractComment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
		addColumn( "Открыт", 120, 140, 160, "lastOpen", true, HorizontalAlignmentTableCellRenderer.CENTER() );
	}

	@Override
	public Object getValue( ContractHistoryRecord val, int column )
		throws Exception
	{
		if( "lastOpen".equals( getIdentifier( column ) ) )
		{
			return val.getLastOpen() != null ? TimeUtils.formatFullDate( val.getLastOpen() ) : "";
		}
		return super.getValue( val, column );
	}
}
