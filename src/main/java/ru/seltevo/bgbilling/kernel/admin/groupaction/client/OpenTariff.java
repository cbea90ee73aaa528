/*
 * Builds a group-operation panel that opens tariff plans for a set of contracts. The user picks
 * tariffs, a start date and an optional end date, a position and a comment. doItemOperation then
 * sends these with the contract ids in one ContractGroupOperation request of type openTariff.
 * jbInit lays out the form, setData fills the tariff list through getTariffs, and the checkbox
 * reloads that list whenever it changes. The panel keeps no state beyond its widgets, so each call
 * reads their current values.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.IntTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;

public class OpenTariff
    extends GroupActionBase
{

    private BGControlPanelPeriod period = new BGControlPanelPeriod();
    private BGControlPanelListSelect tariffs = new BGControlPanelListSelect();
    private JTextArea comment = new JTextArea();
    /**
     * Starts checked, so the first setData call passes "1" to getTariffs.
     */
    private JCheckBox showAllTariffs = new JCheckBox("Показывать только используемые", true);
    private IntTextField position = new IntTextField();

    public OpenTariff()
    {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception
    {
        // The left column holds the note about the changed table, above a stack of position and
        // period. The tariff list and the comment span both rows in columns two and three, sharing
        // extra width 0.4 to 0.6.
        add(getTextArea("Изменяется таблица contract_tariff"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0, 0));

        tariffs.setBorder(new BGTitleBorder(" Тарифы "));

        JPanel p = new JPanel(new GridBagLayout());

        JPanel pPosition = new JPanel(new GridBagLayout());
        pPosition.setBorder(new BGTitleBorder(" Позиция "));
        pPosition.add(position, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        p.add(pPosition, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));

        p.add(period, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        add(p, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,0), 0, 0));
        tariffs.setMinimumSize(new Dimension(180, 200));
        tariffs.setPreferredSize(new Dimension(180, 200));
        add(tariffs, new GridBagConstraints(1, 0, 1, 2, 0.4, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        JPanel pComment = new JPanel(new GridBagLayout());
        pComment.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        pComment.setBorder(new BGTitleBorder(" Комментарий "));
        pComment.setMinimumSize(new Dimension(150, 200));
        pComment.setPreferredSize(new Dimension(150, 200));
        add(pComment, new GridBagConstraints(2, 0, 1, 2, 0.6, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        // Pre-fills the period start with the current date, so the required start date is already
        // set unless the user clears it.
        period.setDateCalendar1(new GregorianCalendar());

        tariffs.add(showAllTariffs, new GridBagConstraints(0, 10, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        // Any state change of the checkbox reloads the tariff list from getTariffs with the
        // matching parameter.
        showAllTariffs.addChangeListener((e) -> {
            setData();
        });

        // Default value sent as pos when the user leaves the field untouched.
        position.setText("0");
    }

    @Override
    protected void setData()
    {
        // A checked box maps to "1" and an unchecked one to "2"; getTariffs receives this value
        // and its result feeds the list.
        String param = showAllTariffs.isSelected() ? "1" : "2";

        ClientUtils.buildList(tariffs.getList(), tariffs.getListModel(), getTariffs(param));
    }

    @Override
    protected boolean doItemOperation(String cids)
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractGroupOperation");
        request.setAttribute("type", "openTariff");

        // Returns false before any request is built when the start date is empty. The end date has
        // no such check and is sent as given, even when empty.
        if (Utils.isEmptyString(period.getDateString1()))
        {
            ClientUtils.showErrorMessageDialog("Укажите начало периода!");
            return false;
        }
        else
            request.setAttribute("date1", period.getDateString1());

        request.setAttribute("date2", period.getDateString2());
        request.setAttribute("comment", comment.getText());
        // Selected tariff ids as returned by the list control, sent alongside the contract ids
        // supplied by the caller.
        request.setAttribute("tids", tariffs.getListValues());
        request.setAttribute("cids", cids);
        request.setAttribute("pos", position.getText());

        // True only when ClientUtils.checkStatus accepts the server reply.
        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }

    @Override
    protected String getOperationTitle()
    {
        return "Открытие тарифных планов";
    }
}
