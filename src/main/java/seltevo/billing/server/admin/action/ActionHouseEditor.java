/*
 * Builds the data for a house edit form as a "data" element holding one "param" element. When "id"
 * is positive, the house is loaded through HouseDao and its fields, plus the ids of its area,
 * quarter, street and city, fill param. The inherited helpers then add combo-box and table values
 * for that house under the request's addressType. A non-positive id leaves param empty.
 */
package seltevo.billing.server.admin.action;

import org.w3c.dom.Element;

import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;

public class ActionHouseEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws Exception
    {
        int houseId = getIntParameter("id", -1);

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        String addressType = getParameter("addressType", null);

        if(houseId > 0)
        {
            // try-with-resources closes the DAO before the two helper calls, which work on con
            // directly.
            try(HouseDao houseDao = new HouseDao(con))
            {
                House house = houseDao.get(houseId);

                param.setAttribute("id", String.valueOf(house.getId()));
                param.setAttribute("title", house.getHouseFrac());
                param.setAttribute("areaId", String.valueOf(house.getArea().getId()));
                param.setAttribute("comment", house.getComment());
                param.setAttribute("quarterId", String.valueOf(house.getQuarter().getId()));
                param.setAttribute("streetId", String.valueOf(house.getStreet().getId()));
                param.setAttribute("cityId", String.valueOf(house.getCity().getId()));
                param.setAttribute("boxIndex", house.getPostIndex());
                param.setAttribute("amount", String.valueOf(house.getAmount()));
            }

            getComboBoxValue(addressType, "address_house", houseId, data);

            getTableValueI(addressType, "address_house", houseId, rootNode);
        }
    }
}
