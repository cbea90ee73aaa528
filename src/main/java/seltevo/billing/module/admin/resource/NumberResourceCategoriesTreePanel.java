package seltevo.billing.module.admin.resource;

/**
 * Дерево категорий номерных ресурсов.
 */
public class NumberResourceCategoriesTreePanel
	extends ResourceCategoriesTreePanel
{
	public static class NumberCategoryEditor
		extends CategoryEditor
	{
		@Override
		protected void init()
		{
			actionPrefix = "NumberResourceCategory";
		}
	}

	public NumberResourceCategoriesTreePanel(boolean editMode)
	{
		super(editMode);
	}

	@Override
	protected void init()
	{
		actionPrefix = "NumberResourceCategory";
		editorPanel = new NumberCategoryEditor();
	}
}
