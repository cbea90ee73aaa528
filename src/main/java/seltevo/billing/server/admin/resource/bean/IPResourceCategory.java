package seltevo.billing.server.admin.resource.bean;

/**
 * Категория IP-ресурсов (таблица ip_resource_category_MID).
 */
public class IPResourceCategory
	extends ResourceCategory<IPResourceCategory>
{
}
