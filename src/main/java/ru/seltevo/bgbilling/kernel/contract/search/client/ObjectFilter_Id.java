package ru.seltevo.bgbilling.kernel.contract.search.client;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;

/**
 * Поиск договора по коду его объекта.
 */
public class ObjectFilter_Id extends ContractFilter_Id {
    public ObjectFilter_Id(String borderTitle) {
        super(borderTitle);
    }

    @Override
    public void doFilter(boolean new_page) {
        int objectId = getParameter();
        if (objectId < 1) {
            ClientUtils.showErrorMessageDialog("Ошибка парсинга ID объекта");
            return;
        }

        try {
            ContractObject object = getContext().getWebService(ContractObjectService.class, 0).contractObjectGet(0, objectId);
            if (object == null || object.getContractId() <= 0) {
                ClientUtils.showErrorMessageDialog("Объект с ID " + objectId + " не найден");
                return;
            }
            openPanel.doFilter(object.getContractId());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
}
