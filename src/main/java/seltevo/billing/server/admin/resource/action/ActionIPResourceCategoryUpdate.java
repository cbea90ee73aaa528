/*
 * Builds an IP resource category from the request's id, parent_id, title and comment, and passes
 * it to the manager's updateCategory.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionIPResourceCategoryUpdate
	extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		// id defaults to -1, so a missing id is rejected below while an explicit 0 passes;
		// parent_id defaults to 0 and comment to an empty string.
		int id = getIntParameter("id", -1);
		int parentId = getIntParameter("parent_id", 0);
		String title = getParameter("title");
		String comment = getParameter("comment", "");
	
		// Unlike the read actions, this check lets a mid of 0 through, and title is not checked at
		// all.
		if(id < 0 || mid < 0) {
			throw new BGIllegalArgumentException();
		}

		IPResourceCategory numberCategory = new IPResourceCategory();
		numberCategory.setId(id);
		numberCategory.setParentId(parentId);
		numberCategory.setTitle(title);
		numberCategory.setComment(comment);

		new IPResourceCategoryManager(con, mid).updateCategory(numberCategory);
	}
}
