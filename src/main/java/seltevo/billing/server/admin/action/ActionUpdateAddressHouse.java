/*
 * Creates or updates an address house from request parameters. A combined houseAndFrac value is
 * split into leading digits as the house number and the rest as the fraction; these are only
 * defaults for the separate house and frac parameters. A duplicate check by street, number and
 * fraction runs before HouseDao saves. A new house reports its id back, and an existing one
 * triggers AddressUtils.onUpdateHouse.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class ActionUpdateAddressHouse extends ActionDirectoryBase {

	@Override
	public void doAction() throws Exception {
		int houseNumber = -1 ;
		String houseFrac = "";
		String houseAndFrac = getParameter("houseAndFrac", null );

		if ( houseAndFrac != null ){
			StringBuilder digits = new StringBuilder();
			
			// Example: "12/3A" gives digits "12" and fraction "/3A". "A5" gives no digits, so the
			// house number becomes the parse default 0 and the fraction is "A5".
			for (int i = 0; i < houseAndFrac.length(); i++) {
				char ch = houseAndFrac.charAt(i);
				
				if ( ! Character.isDigit(ch) ) {
					houseFrac = houseAndFrac.substring(i);
					break;
				} else {
					digits.append(ch);
				}
			}
			
			houseNumber = Utils.parseInt( digits.toString(), 0 );
		}

		String id = getParameter("id");
		int streetId = getIntParameter("streetid", -1);
		int areaId = getIntParameter("areaid", -1);
		int quarterId = getIntParameter("quarterid", -1);
		int house = getIntParameter("house", houseNumber );
		String boxIndex = getParameter("box_index", "");
		int amount = getIntParameter("amount", 0);
		String frac = getParameter("frac", houseFrac );
		String comment = getParameter("comment", "");

		// house stays -1 only when neither house nor houseAndFrac is given; amount is -1 only when
		// sent that way.
		if (id == null || streetId == -1 || house == -1 || amount == -1)
		{
			throw new BGIllegalArgumentException();
		}

		//валидация на случай создания или добавления нового дома
		int houseId = getHouseId(streetId, house, frac);
		// A match with a different id means the address already exists; a match with the same id
		// is the record being edited.
		if(houseId > 0) {
			if(Utils.parseInt(id) != houseId) {
				throw new BGMessageException("Дом уже имеется");
			}
		}

		House addressHouse = House.builder()
				.setId(Utils.parseInt(id, -1))
				.setAreaId(areaId)
				.setQuarterId(quarterId)
				.setStreetId(streetId)
				.setHouse(house)
				.setFrac(frac)
				.setPostIndex(boxIndex)
				.setAmount(amount)
				.setComment(comment)
				.build();

		try (HouseDao houseDao = new HouseDao(con)) {
			// Decided before update, because for a new house the id is read again afterwards for
			// the hid attribute.
			boolean isNew = !(addressHouse.getId() > 0);
			houseDao.update(addressHouse);

			if(isNew)
				createElement(rootNode, "address").setAttribute("hid", String.valueOf(addressHouse.getId()));
			else
				AddressUtils.onUpdateHouse(setup, addressHouse.getId());
		}
	}

	private int getHouseId(int streetid, int house, String frac) throws SQLException {
		int index = 1;
		int houseId = 0;

		StringBuffer query = new StringBuffer();
		query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");

		// A fraction starting with a slash also matches the stored fraction without it, so "/2"
		// finds both "/2" and "2".
		if(frac.startsWith("/")) {

			query.append(" AND ( frac=? OR frac=? )");
		} else {
			query.append(" AND frac=? ");
		}

		PreparedStatement ps = con.prepareStatement(query.toString());
		ps.setInt(index++, streetid);
		ps.setInt(index++, house );
		ps.setString(index++, frac);

		if(frac.startsWith("/")) {
			ps.setString(index++, frac.substring(1));
		}

		ResultSet rs = ps.executeQuery();

		if(rs.next()) {
			houseId = rs.getInt(1);
		}
		rs.close();
		ps.close();

		return houseId;
	}
}
