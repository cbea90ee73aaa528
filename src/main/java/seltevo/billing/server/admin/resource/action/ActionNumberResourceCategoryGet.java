/*
 * Looks up one number resource category by id and, when it exists, writes a category element with
 * id and title attributes and a child comment element holding the comment split into lines.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceCategoryGet
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter("id", 0);
		
		// id defaults to 0, so a missing id fails this check as well as a non-positive one.
		if(mid <= 0 || id <= 0) {
			throw new BGIllegalArgumentException();
		}

		NumberResourceCategory category = new NumberResourceCategoryManager(con, mid).getCategory(id);
		// An unknown id yields no element rather than an error, leaving the response root empty.
		if (category != null) {
			Element categoryEl = createElement(rootNode, "category");
			categoryEl.setAttribute("id", String.valueOf(category.getId()));
			categoryEl.setAttribute("title", category.getTitle());
			Element commentEl = createElement(categoryEl, "comment");
			stringToLines(commentEl, category.getComment());
		}
	}
}
