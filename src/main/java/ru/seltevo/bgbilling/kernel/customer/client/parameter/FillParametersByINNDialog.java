/*
 * Looks up company data by an INN or OGRN number and opens a result dialog with it. A document
 * filter lets the input field accept digits only. doDialogPanel lists the available search
 * sources. doApply checks the input length and calls the parameter provider service with the
 * chosen source. It then passes the returned JSON, with the contract parameters given to the
 * constructor, to CompanyDataResultDialog.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUList;

public final class FillParametersByINNDialog extends BGEditorDialog<JSONObject> {

    private final JTextField inputField = new JTextField(40);
    private final CustomerParameterProviderService parametersSearchService;
    private final BGUList<BGUListItem> searchImplList = new BGUList<>();
    private final JSONObject filledContractParameters;

    public FillParametersByINNDialog(ClientContext context, String innOrOgrn, JSONObject filledContractParameters) {
        super("Заполнение параметров", null, context);
        this.parametersSearchService = context.getPort(CustomerParameterProviderService.class, 0);
        this.filledContractParameters = filledContractParameters;
        ((AbstractDocument) inputField.getDocument()).setDocumentFilter(new DigitDocumentFilter());
        inputField.setText(Utils.maskNull(innOrOgrn));
    }

    @Override
    public void doDialogPanel() {
        addFieldV("ИНН или ОГРН:", inputField);
        addFieldV("Источник данных:", new JScrollPane(searchImplList));
        tryCall(() -> {
            List<String> searchImplementation = parametersSearchService.getParametersSearchImplementation();
            // The source list is filled only when the service offers more than one implementation,
            // and the first is preselected. With one or none the list stays empty.
            if (searchImplementation.size() > 1) {
                this.searchImplList.setData(searchImplementation.stream().map(searchTitle -> new BGUListItem(0, searchTitle)).toList());
                this.searchImplList.setSelectedIndex(0);
            }
        });
    }

    @Override
    public boolean doApply() throws Exception {
        String input = this.inputField.getText();
        if (Utils.notBlankString(input)) {
            // Only 10- or 13-digit input is searched. For example, 12 digits shows the "wrong
            // value" tooltip and returns false.
            if (input.length() == 10 || input.length() == 13) {
                return tryCallBoolean(() -> {
                    // When nothing is selected, for example when the list was left empty, null
                    // goes to the service as the source name.
                    var selectedImpl = this.searchImplList.getSelectedValue() != null ? this.searchImplList.getSelectedValue().getGuiTitle() : null;
                    JSONObject data = new JSONObject(parametersSearchService.searchParameters(input, selectedImpl));
                    new CompanyDataResultDialog(clientContext, data, filledContractParameters).open();
                });
            } else {
                BGToolTip.showErrorMessage(inputField, "Не верно указаны ИНН или ОГРН!");
                return false;
            }
        } else {
            BGToolTip.showErrorMessage(inputField, "Укажите ИНН или ОГРН!");
            return false;
        }
    }

    /**
     * Keeps the field digit-only. Each inserted or replacing chunk must be all digits and at most
     * 13 characters long, or it is dropped with no message. Only the chunk's length is checked,
     * not the length of the whole field.
     */
    private final class DigitDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            if (string == null) {
                return;
            }
            // "\\d+" rejects an empty insertion, which inserts nothing anyway.
            if (string.matches("\\d+") && string.length() <= 13) {
                super.insertString(fb, offset, string, attr);
            }
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            if (text == null) {
                return;
            }

            // "\\d*" accepts the empty string, so a replace with "" can still delete the selected
            // text.
            if (text.matches("\\d*") && text.length() <= 13) {
                super.replace(fb, offset, length, text, attrs);
            }
        }

    }

}
