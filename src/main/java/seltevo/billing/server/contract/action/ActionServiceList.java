/*
 * Builds the editing data for one list-type contract parameter. The directory of choices goes out
 * as "serviceList", and under "parameterList" there is one entry per type 2 parameter, carrying
 * the choice currently stored for this contract. Which parameters appear depends on the contract's
 * parameter group, and stored values are looked up by val1, matched against parameter ids.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.common.model.IdTitle;

public class ActionServiceList
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int contractId = getIntParameter("cid", -1);
		int parameterId = getIntParameter("pid", -1);

		// Both cid and pid must be present and non-negative; otherwise nothing is produced.
		if (contractId < 0 || parameterId < 0)
			return;

		String query = "SELECT id, title FROM contract_parameter_type_4_directory ORDER BY title";
		buildListItem(query, "serviceList");

		// pgid stays 0 when the contract row is missing, which falls through to the full parameter
		// list below.
		int pgid = 0;
		query = "SELECT pgid FROM contract WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
					pgid = rs.getInt(1);
			}
		}

		// The id and title vectors are filled together and stay index-aligned, and the output loop
		// relies on that.
		Vector<Integer> parameterGroupId = new Vector<Integer>();
		Vector<String> parameterGroupTitle = new Vector<String>();

		// A positive pgid limits the parameters to that group's type 2 members, in the group's
		// sort order. Otherwise every type 2 parameter from the preference list is used.
		if (pgid > 0)
		{
			query = "SELECT id, title FROM contract_parameter_group as t1, contract_parameters_pref as t2 WHERE t1.gid=? AND t1.pid=t2.id AND t2.pt=2 ORDER BY sort";
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, pgid);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						parameterGroupId.addElement(rs.getInt(1));
						parameterGroupTitle.addElement(rs.getString(2));
					}
				}
			}
		}
		else
		{
			for (IdTitle idTitle : new ContractParameterPrefDao(con).getContractParameterPrefIdTitleList(2))
			{
				parameterGroupId.addElement(idTitle.getId());
				parameterGroupTitle.addElement(idTitle.getTitle());
			}
		}

		// Each stored row maps val1 to val2 for this contract and parameter, and a repeated val1
		// keeps the last row read.
		Hashtable<Integer, String> dataTypeVal = new Hashtable<Integer, String>();
		query = "SELECT val1, val2 FROM contract_parameter_type_4 WHERE cid=? AND pid=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setInt(2, parameterId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					dataTypeVal.put(rs.getInt(1), rs.getString(2));
			}
		}

		Element parameters = createElement(rootNode, "parameterList");

		for (int i = 0; i < parameterGroupId.size(); i++)
		{
			Integer id = parameterGroupId.elementAt(i);

			// sid is the stored value for this parameter id, or "0" when none is stored. With ids
			// 5 and 7 and stored {5: "12"}, parameter 5 gets sid 12 and parameter 7 gets sid 0.
			String value = "0";
			if (dataTypeVal == null || dataTypeVal.containsKey(id))
				value = dataTypeVal.get(id);

			Element parameter = createElement(parameters, "parameter");
			parameter.setAttribute("id", id.toString());
			parameter.setAttribute("sid", value);
			parameter.setAttribute("title", parameterGroupTitle.elementAt(i));
		}
	}
}
