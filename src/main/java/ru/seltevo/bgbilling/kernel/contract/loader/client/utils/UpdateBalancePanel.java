/*
 * Builds a Swing form that gathers settings for a balance import and hands them to a server-side
 * loader utility. The data source is picked by tab: either a contract parameter chosen from a
 * list, or a CSV file whose whole text is read into the data field as soon as it is selected.
 * doUtil checks the inputs in a fixed order, packs them into a JSON object and sends the class
 * name, the file text and that JSON through the loader service. The refresh action reloads the
 * payment and charge type lists from their services and then clears the form.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class UpdateBalancePanel
    extends UtilPanel
{
    public static final String TITLE = "Импорт баланса";
    public static final String CARD_NAME = "updateBalance";

    private BGTextField comment = null;
    private BGControlPanelDateNoB controlPanelDate = null;
    private BGComboBox<IdTitle> chargeTypeComboBox = null;
    private BGComboBox<IdTitle> paymentTypeComboBox = null;
    /**
     * Created in getSourceTabPanel, so it stays null until jbInit has run.
     */
    private PanelContractParameter contractParameter = null;
    /**
     * Built eagerly because doUtil reads its selected index; index 0 is the parameter tab and 1
     * the file tab, following the order of the add calls in getSourceTabPanel.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Whole text of the last file read; null until a read succeeds, and a failed read keeps the
     * previous value.
     */
    private String data = null;

    @Override
    protected void jbInit() throws Exception
    {
        // These fields must exist before the helper panels below are built, since those panels add
        // them.
        comment = new BGTextField(80);
        chargeTypeComboBox = new BGComboBox<IdTitle>();
        paymentTypeComboBox = new BGComboBox<IdTitle>();
        controlPanelDate = new BGControlPanelDateNoB();

        setLayout(new GridBagLayout());

        // Every row sits in one column and RELATIVE stacks rows in call order; all rows use
        // weighty 0 except the glue.
        add(new UtilPanel.PanelTitleLabel(TITLE), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(getSourceTabPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(getDatePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(getComboBoxPanel("Тип Прихода: ", paymentTypeComboBox), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(getComboBoxPanel("Тип Расхода: ", chargeTypeComboBox), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(getCommentPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

        // The glue alone takes weighty 1, so spare height collects here and the button panel stays
        // at the bottom.
        add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    private JTabbedPane getSourceTabPanel()
    {
        // The list of contract parameters is limited to the TEXT attribute type code.
        contractParameter = getContractParameterPanel(null, new int[] {EntitySpecAttrType.TEXT.getCode()});

        BGSelectFilePanel selectFilePanel = new BGSelectFilePanel();
        selectFilePanel.setDialogTitle("Выберите файл с данными для импорта");
        selectFilePanel.setShowPath(true);
        // Copies the default background of a plain text field so the path field looks editable.
        selectFilePanel.setFileFieldBackground(new JTextField().getBackground());
        selectFilePanel.setFileFilter("csv", "Text CSV");
        selectFilePanel.addPropertyChangeListener(e->
        {
            // Other property changes from the panel are ignored.
            if ("fileSelected".equals(e.getPropertyName()))
            {
                File file = selectFilePanel.getSelectedFile();
                if (file != null)
                {
                    Path path = file.toPath();
                    // Missing paths and directories are skipped without a message, leaving data
                    // unchanged.
                    if (Files.exists(path) && Files.isRegularFile(path))
                    {
                        try
                        {
                            // readString decodes the file as UTF-8 and throws on malformed input;
                            // the catch shows the error and data keeps its old value.
                            data = Files.readString(path);
                        }
                        catch (Exception ex)
                        {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                }
            }
        });

        JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.setBorder(new BGTitleBorder("Файл с данными"));
        filePanel.add(selectFilePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        filePanel.add(new JLabel("Формат записей: НОМЕР_ДОГОВОРА<TAB>СУММА, например B0885-21  -123.45"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // The order of these two adds sets the tab indexes that doUtil checks.
        tabbedPane.add(contractParameter, "Из параметра договора");
        tabbedPane.add(filePanel, "Из файла");

        return tabbedPane;
    }

    private JPanel getDatePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        // The label says only the month and year are used; the balance is taken on the first day
        // of that month.
        panel.add(new JLabel("Укажите дату (будет использован месяц и год), баланс на 1 число месяца"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        panel.add(controlPanelDate, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));
        return panel;
    }

    private JPanel getCommentPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Комментарий платежа(расхода):"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        panel.add(comment, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 5), 0, 0));
        return panel;
    }

    private JPanel getComboBoxPanel(String title, BGComboBox<IdTitle> comboBox)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel(title), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        panel.add(comboBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));
        return panel;
    }

    @Override
    protected void doUtil()
    {
        JSONObject config = new JSONObject();

        // Parameter mode: only the chosen parameter id is put into the config.
        if (tabbedPane.getSelectedIndex() == 0)
        {
            IdTitle parameterId = contractParameter.getList().getSelectedValue();
            if (parameterId == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите параметр");
                return;
            }
            config.put("parameterId", parameterId.getId());
        }
        else
        {
            // File mode puts no source key in the config; the content travels as the separate data
            // argument.
            if (Utils.isBlankString(data))
            {
                ClientUtils.showErrorMessageDialog("Укажите файл с данными");
                return;
            }
        }

        // Checks run as source, date, payment type, charge type; the first failure shows a dialog
        // and returns before anything is sent.
        String date = controlPanelDate.getDateString();
        if (Utils.isBlankString(date))
        {
            ClientUtils.showErrorMessageDialog("Укажите дату");
            return;
        }
        config.put("date", date);

        IdTitle paymentTypeId = paymentTypeComboBox.getSelectedItem();
        if (paymentTypeId == null)
        {
            ClientUtils.showErrorMessageDialog("Укажите Тип прихода");
            return;
        }
        // For example, parameter 5, payment type 2 and charge type 3 give keys parameterId=5,
        // date, paymentTypeId=2, chargeTypeId=3 and comment.
        config.put("paymentTypeId", paymentTypeId.getId());
        IdTitle chargeTypeId = chargeTypeComboBox.getSelectedItem();
        if (chargeTypeId == null)
        {
            ClientUtils.showErrorMessageDialog("Укажите Тип расхода");
            return;
        }
        config.put("chargeTypeId", chargeTypeId.getId());
        // The comment is not validated and may be empty.
        config.put("comment", comment.getText());

        try
        {
            // The server utility is named by its full class name. data is passed in both modes, so
            // in parameter mode it carries whatever file text was last read, or null.
            getLoaderService()
                .doUtil("ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderBalanceUpdateUtil", data, config.toString());
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    @Override
    protected void doClearForm()
    {
        // Resets the parameter selection, date and both types; the comment text, the chosen tab
        // and data are left as they are.
        contractParameter.getList().clearSelection();
        controlPanelDate.setLocalDate(null);
        // Index -1 means no selection, so doUtil rejects the form until the user picks a type
        // again.
        chargeTypeComboBox.setSelectedIndex(-1);
        paymentTypeComboBox.setSelectedIndex(-1);
    }

    @Override
    protected void initActions()
    {
        // Refresh handler: replaces both type lists with fresh data from the services.
        new AbstractBGUPanel.BGActionRefresh(e->
        {
            // Emptying the box first keeps repeated refreshes from adding duplicate entries.
            paymentTypeComboBox.removeAllItems();
            getContext().getPort(PaymentService.class).paymentTypeList(null, 0)
                .forEach(i -> paymentTypeComboBox.addItem(new IdTitle(i.getId(), i.getTitle())));
            chargeTypeComboBox.removeAllItems();
            getContext().getPort(ChargeService.class).chargeTypeList(null, 0, false)
                .forEach(i -> chargeTypeComboBox.addItem(new IdTitle(i.getId(), i.getTitle())));

            // Clearing after the reload leaves no type preselected, so the user must choose both
            // types explicitly.
            doClearForm();
        });
    }
}
