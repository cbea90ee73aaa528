/*
 * Table model for bank detail rows with two centered, non-editable columns that show the account
 * number and the bank name, bound to the "accountR" and "name" properties.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamBankTableModel
        extends BGTableModel<ParamBankData> {

    public ParamBankTableModel() {
        super(ParamBankTableModel.class.getName());
    }

    protected void initColumns() {
        addColumn("Расчетный счет", 200, 200, 200, "accountR", false, HorizontalAlignmentTableCellRenderer.CENTER());
        addColumn("Банк", 100, 100, -1, "name", false, HorizontalAlignmentTableCellRenderer.CENTER());
    }
}
