/*
 * Builds the choice lists for the custom address editor. One list holds the address-type contract
 * parameters and the other holds the object parameters whose attribute type is address. Both are
 * written as id and title items under a single params element, and no request parameters are read.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ActionAddressCustomInit extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {

        Element params = createElement( rootNode, "params" );

        ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
        // Only contract parameters of the address type are listed, as contract_address items.
        List<ContractParameterPref> list = dao.getContractParameterPrefList( ContractParameterPrefType.TYPE_ADDRESS );
        XMLUtils.createListElement( params, "contract_address", list, ContractParameterPref.class, new String[] { "id", "title" } );

        // Object parameters are filtered by the numeric code of the ADDRESS attribute type and
        // written as object_address items.
        List<ObjectParam> objectParamList = new ObjectParamDao( con ).getParamList( EntitySpecAttrType.ADDRESS.getCode() );
        XMLUtils.createListElement( params, "object_address", objectParamList, ObjectParam.class, new String[] { "id", "title" } );
    }
}
