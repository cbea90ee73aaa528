package ru.seltevo.bgbilling.kernel.contract.search.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица договоров, открытых во вкладках клиента: номер и комментарий.
 */
public class ContracTabsTableModel
	extends BGTableModel<ContractIdTitleComment>
{
	public ContracTabsTableModel()
	{
		super( ContracTabsTableModel.class.getName(), ContractIdTitleComment.class );
	}

	@Override
	protected void initColumns()
	{
		addColumn( "ID", 60, 80, 100, "id", true, HorizontalAlignmentTableCellRenderer.CENTER() );
		addColumn( "Номер договора", 100, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
		addColumn( "Комментарий", 100, 300, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
	}
}
