/*
 * Returns the services of one module, either as a flat title-sorted list or, in tree mode, through
 * treeServices.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение списка услуг для заданного модуля.
 */
public class ActionModuleServices
	extends ActionBase
{
	public ActionModuleServices()
	{
	}

	@Override
	public void doAction()
		throws Exception
	{
		// mid defaults to -1 when absent, and the flat list then holds only services stored with
		// that module id.
		int mid = getIntParameter("mid", -1);

		// treeMode decides the branch. onlyUsing, default 0, is read and passed on only in tree
		// mode, and the flat list is appended to rootNode only otherwise.
		boolean treeMode = getBooleanParameter("treeMode", false);
		if(treeMode){
			int onlyUsing = getIntParameter("onlyUsing", 0);
			treeServices(mid, onlyUsing);
		}else {
			rootNode.appendChild(getListServicesFromModule(mid));
		}
	}

	/**
	 * Builds a detached "services" element with one item per service of the module, sorted by
	 * title, and leaves the caller to attach it.
	 */
	protected Element getListServicesFromModule(int mid)
		throws SQLException
	{
		Element services = createElement(null, "services");
		String query = "SELECT id, title FROM service WHERE mid=? ORDER BY title";

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, mid);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					addListItem(services, rs.getString(1), rs.getString(2));
				}
			}
		}

		return services;
	}
}
