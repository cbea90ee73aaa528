/*
 * Supplies the contract-mode specifics to the shared mode panel base: border and header titles,
 * the "mode" panel type, the "ContractMode" load action and a fixed choice list.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.util.Arrays;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

public class ContractSubPanel_Mode extends ContractSubPanelModeFaceBase
{
    /**
     * Built once per instance. NO_SELECT comes first as the empty choice, followed by ids 1 and 2.
     */
    private List<IdTitle> modeItems = Arrays.asList(IdTitle.NO_SELECT, new IdTitle(1, "Дебет"),new IdTitle(2, "Кредит"));

    @Override
    protected String getBorderName() {
        return "Режимы";
    }

    @Override
    protected  String getTypePanel(){ return "mode"; }

    @Override
    protected List<IdTitle> getItems() {
        return modeItems;
    }

    @Override
    protected String getLoadAction() {
        return "ContractMode";
    }

    @Override
    protected String getTableHeader() {
        return "Режим";
    }
}
