package seltevo.billing.module.contract.directory;

/**
 * Editor for the allowed values of a multi-list contract parameter; the parameter type id comes
 * from getId().
 */
public class MultiListParamValuesEditor
    extends ListParamValuesEditor
{
    public MultiListParamValuesEditor()
    {
        // any action other than "ListValue" makes the base editor work with multi-list values
        action = "MultiListValue";
    }
}
