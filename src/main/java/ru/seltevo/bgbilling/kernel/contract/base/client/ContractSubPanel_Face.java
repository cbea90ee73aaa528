/*
 * Sets up the shared face/mode base panel for choosing whether the contract's party is a natural
 * person (id 1) or a legal one (id 2). It supplies the border and header titles, the "face" type
 * key, the "ContractFace" load action and a fixed three-entry list headed by IdTitle.NO_SELECT.
 * doButton warns that changing the face removes the client link. On confirmation it publishes a
 * CustomerPanelReinitEvent for this contract and returns true; otherwise it returns false.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Выбор лица (физическое/юридическое) у контракта
 */
public class ContractSubPanel_Face
        extends ContractSubPanelModeFaceBase
{
    private List<IdTitle> faceItems = Arrays.asList(
            IdTitle.NO_SELECT,
            new IdTitle(1, "Физическое"),
            new IdTitle(2, "Юридическое")
    );

    public ContractSubPanel_Face (JPanel parentPanel)
    {
        this.parentPanel = parentPanel;
    }

    @Override
    protected String getBorderName()
    {
        return "Лицо";
    }

    @Override
    protected String getTypePanel()
    {
        return "face";
    }

    @Override
    protected List<IdTitle> getItems()
    {
        return faceItems;
    }

    @Override
    protected String getLoadAction()
    {
        return "ContractFace";
    }

    @Override
    protected String getTableHeader()
    {
        return "Лицо";
    }

    @Override
    protected boolean doButton()
    {
        if (ClientUtils.confirm("При смене Лица будет удалена привязка к клиенту. Продолжить?", "Предупреждение"))
        {
            EventBus.publish(new CustomerPanelReinitEvent(getContractId()));
            return true;
        }
        return false;
    }
}
