/*
 * Collects the reference data for the contract form: enabled contract groups as filters, all
 * cities and all streets each led by a placeholder item with id 0, and contract and object
 * parameters grouped by type. Contract parameter attributes go into one "parameters" element per
 * type, tagged pt "c" plus the type. Object parameters go into one per type id, tagged pt "o" plus
 * the id, so the client can tell the two families apart even when their numbers coincide.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;

/**
 * Открыть договор
 */
public class ActionOpenContract
	extends ActionBase
{
	public ActionOpenContract()
	{
	}

	@Override
	public void doAction()
		throws Exception
	{
		Element filtersElement = createElement(rootNode, "filters");
		for(ContractGroup contractGroup : new ContractGroupManager(con).getEnableGroupList()) {
			addListItem(filtersElement, contractGroup.getId(), contractGroup.getTitle());
		}

		// Each list needs its own placeholder because a DOM node has only one parent. Inserting
		// the first placeholder again would move it out of cities.
		Element item = createElement(null, "item");
		item.setAttribute("id", "0");
		item.setAttribute("title", "-----------");

		String query = "SELECT id, title FROM address_city ORDER BY pos, title";
		Element cities = buildListItem(query, "cities");
		// Cities are sorted by pos then title, and the placeholder goes ahead of all of them.
		if (cities.hasChildNodes())
			cities.insertBefore(item, cities.getFirstChild());
		else
			cities.appendChild(item);

		item = createElement(null, "item");
		item.setAttribute("id", "0");
		item.setAttribute("title", "-----------");

		query = "SELECT id, title FROM address_street ORDER BY title";
		Element streets = buildListItem(query, "streets");
		if (streets.hasChildNodes())
			streets.insertBefore(item, streets.getFirstChild());
		else
			streets.appendChild(item);

		try(ContractParameterGroupAttrDao groupAttrDao = new ContractParameterGroupAttrDao(con)){
			List<ContractParameterGroupAttr> attrs = groupAttrDao.list();
			Set<Integer> typeSet = new HashSet<>();
			// The set of types is taken from the attributes themselves, so every emitted type has
			// at least one item. Because it is a HashSet, the order of these parameters elements
			// is not fixed.
			attrs.forEach(a->typeSet.add(a.getType()));
			typeSet.forEach(type->{
				Element parameters = createElement(rootNode, "parameters");
				parameters.setAttribute("pt", "c" + type);
				// Each type pass scans the whole attribute list, so attributes of types 1, 2, 1
				// yield two elements: c1 with two items and c2 with one.
				attrs.stream().filter(attr->attr.getType() == type.intValue()).forEach(attr->{
					Element attrItem = createElement(parameters, "item");
					attrItem.setAttribute("id", String.valueOf(attr.getId()));
					attrItem.setAttribute("title", attr.getTitle());
				});
			});
		}

		ObjectParamDao paramDao = new ObjectParamDao(con);

		// paramHash maps "o" plus the type id to its element, so each object type gets a single
		// parameters element, created when its first parameter is seen. Later parameters of that
		// type append to it wherever they occur in the list.
		Map<String, Element> paramHash = new HashMap<String, Element>();
		Element parameters;
		String dir;
		for(ObjectParam param : paramDao.getParamList())
		{
			dir = "o" + String.valueOf(param.getTypeId());

			if((parameters = paramHash.get(dir)) == null)
			{
				parameters = createElement(rootNode, "parameters");
				parameters.setAttribute("pt", dir);
				paramHash.put(dir, parameters);
			}

			item = createElement(parameters, "item");
			item.setAttribute("id", String.valueOf(param.getId()));
			item.setAttribute("title", param.getTitle());
		}
	}
}
