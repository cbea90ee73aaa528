/*
 * Declares the operations that build ContractTariffMasterData when a contract tariff is created,
 * edited, copied or changed, keyed by a contract id or a contract tariff id. The one default
 * method builds the filter choices from a setup value.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public interface ContractTariffMasterDataHandler {

    default List<KeyValue> filters( ContractTariffMasterDataParam contractTariffMasterDataParam, int userId ) throws Exception {
        // Each item comes from the contract.tariff.master.filters setting, and the literal default
        // is used when the setting is absent.
        List<String> filterItems = Utils.toList( Setup.getSetup().get("contract.tariff.master.filters", "noSelect,tariffGroup:по группе тарифа,tariffGroupDefault:по группе по умолчанию") );

        List<KeyValue> filters = new ArrayList<>(  );
        for (String item : filterItems) {
            // The item noSelect becomes the shared NO_SELECT entry rather than a key and title
            // pair.
            if ("noSelect".equals( item )) {
                filters.add( KeyValue.NO_SELECT );
                continue;
            }

            // An item such as tariffGroup:title becomes the key tariffGroup with that title. Any
            // parts after a second colon are ignored, and an item without a colon uses its text as
            // both key and title.
            String[] keyValue = item.split( ":" );

            if (keyValue.length > 1) {
                filters.add( new KeyValue( keyValue[0], keyValue[1] ) );
            } else if (keyValue.length > 0){
                filters.add( new KeyValue( keyValue[0], keyValue[0] ) );
            }
        }
        return filters;
    };

    ContractTariffMasterData get(ContractTariffMasterDataParam contractTariffMasterDataParam, int userId) throws Exception;

    ContractTariffMasterData tariffNew(int contractId) throws Exception;

    ContractTariffMasterData tariffEdit(int contractTariffId) throws Exception;

    ContractTariffMasterData tariffCopy(int contractTariffId) throws Exception;

    ContractTariffMasterData tariffChange(int contractTariffId) throws Exception;
}
