/*
 * Lists contract patterns as items under a "patterns" element, optionally led by a default entry
 * with id 0. Admins see every pattern. For other users, the domains from all permission kits of
 * their role, expanded to every descendant domain, limit which domain-bound patterns appear. A
 * user with no role or no kits gets an empty "patterns" element, without even the default item.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

public class ActionGetPatternList
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Element patterns = createElement(rootNode, "patterns");

		Set<Integer> domainIds = null;
		// domainIds stays null for admins, and the row filter below treats null as no restriction.
		if (!PermissionOfRoles.isAdmin(userId))
		{
			Optional<Role> role = PermissionOfRoles.getRoleByUserId(userId);
			if (role.isEmpty())
			{
				return;
			}
			List<PermissionKit> kits = role.get().getPermissionKits();
			if (Utils.isEmptyCollection(kits))
			{
				return;
			}
			Set<Integer> domainsInKits = new HashSet<>();
			for (PermissionKit kit : kits)
			{
				domainsInKits.addAll(kit.getDomenIds());
			}
			domainIds = DomainRuntimeMap.getInstance().getAllDescendantDomainIds(domainsInKits);
		}

		// The default item is added only when the setup flag is on and the request carries no
		// "nondef" parameter at all, whatever its value.
		if (request.getParameter("nondef") == null && setup.getBoolean("contract.template.default.enable", false))
		{
			addListItem(patterns, "0", "По умолчанию");
		}

		String query = "SELECT id, title, domainId FROM contract_pattern ORDER BY title";
		try (Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(query))
		{
			while (rs.next())
			{
				int domainId = rs.getInt(3);
				// A pattern with domainId 0 or less belongs to no domain and is always shown. When
				// domainIds is null or empty every row passes, so kits naming no domains show all
				// patterns. Otherwise a pattern in domain 4 needs 4 in the descendant set.
				if (domainId <= 0 || Utils.isEmptyCollection(domainIds) || domainIds.contains(domainId))
				{
					addListItem(patterns, rs.getString(1), rs.getString(2));
				}
			}
		}
	}
}
