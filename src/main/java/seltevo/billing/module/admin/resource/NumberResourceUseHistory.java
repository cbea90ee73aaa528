package seltevo.billing.module.admin.resource;

/**
 * История использования номерного ресурса: договор, период и дата резерва.
 */
public class NumberResourceUseHistory
	extends ResourceUseHistory
{
	@Override
	protected void init()
	{
		table.setHeader(rb_name, moduleDoc, "number_resource_history");
		actionName = "NumberResourceUseHistory";
	}
}
