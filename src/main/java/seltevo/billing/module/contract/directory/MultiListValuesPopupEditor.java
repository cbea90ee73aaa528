package seltevo.billing.module.contract.directory;

/**
 * Редактор пользовательских значений мультисписковых параметров: те же запросы, что и у
 * списковых, с действиями MultiListValues, UpdateMultiListCustomValue, DeleteMultiListCustomValue.
 */
public class MultiListValuesPopupEditor
    extends ListValuesPopupEditor
{
    public MultiListValuesPopupEditor()
    {
        action = "MultiList";
    }
}
