package seltevo.billing.server.admin.resource.bean;

/**
 * Категория номерных ресурсов (таблица number_resource_category_MID).
 */
public class NumberResourceCategory
	extends ResourceCategory<NumberResourceCategory>
{
}
