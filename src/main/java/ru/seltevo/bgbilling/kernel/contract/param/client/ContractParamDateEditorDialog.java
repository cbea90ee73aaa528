/*
 * Edits a contract parameter that holds a single date, using a calendar panel with a column of
 * preset date buttons beside it. When the dialog is built, the calendar starts at today and is
 * then switched to the stored value if one exists. Picking a date in the calendar or pressing a
 * preset clicks the first option button of the dialog's option pane. On apply, the chosen date
 * either goes into the editor data for a parameter that is not yet saved, or is sent to the
 * contract service and announced with a contract tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * Диалог для редактирования параметров типа {@link ContractParamType#DATE}.
 */
public class ContractParamDateEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    /**
     * Shared by the calendar view, the preset buttons and doApply, so every path reads and writes
     * the same selected date.
     */
    private CalendarPanel controlPanelDate = new CalendarPanel(false);

    public ContractParamDateEditorDialog(String title, ContractParamEditorData data)
    {
        super(title, data);
    }

    @Override
    public void doDialogPanel()
    {
        panel.add(new BGTitleLabel(data.parameterTitle),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(getDatePanel(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
        // getCalendarPanel sets today's date here, before the switch below, so a stored value read
        // afterwards replaces today rather than being overwritten by it.
        panel.add(getCalendarPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
        panel.add(getPresetPanel(), new GridBagConstraints(1, 2, 1, 1, 1.0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));

        // Only these two entity types preload a stored value; any other type keeps today's date.
        switch (data.entityType)
        {
            case NEW_CONTRACT_PARAMETER:
            case CONTRACT_PARAMETER:
                // With no stored value, the calendar keeps today's date.
                if( data.getValue() != null) {
                    controlPanelDate.setCalendar(
                            TimeUtils.convertDateToCalendar(((EntityAttrDate)data.getValue()).getValue()));
                }
                break;
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // Commits any pending input in the calendar panel before its calendar is read; skipping it
        // could save the previously shown date. A date cleared by X stays cleared: the field
        // still shows the old date.
        if( controlPanelDate.getCalendar() != null )
        {
            controlPanelDate.doOk();
        }
        // A null calendar here means the date was cleared.
        Calendar newDate = controlPanelDate.getCalendar();

        // Built even when the date is null, in which case it carries a null date.
        EntityAttrDate attrDate = new EntityAttrDate(data.contractId, data.parameterId, newDate != null ? newDate.getTime() : null);

        switch (data.entityType)
        {
            case NEW_CONTRACT_PARAMETER:
                // A parameter that is not yet saved is only kept in the editor data, with no
                // server call, and a cleared date is stored as null rather than as an attribute
                // holding null.
                data.value = newDate == null ? null : attrDate;
                break;

            case CONTRACT_PARAMETER:
                // An existing parameter is saved at once, even with a null date, and the tree
                // event tells other views to reload this contract.
                data.clientContext.getWebService(ContractService.class, 0).contractParameterDateUpdate(data.contractId, attrDate);

                // публикуем событие
                EventBus.publish(new UpdateContractTreeEvent(0, data.contractId));
                break;
        }

        return true;
    }

    private JPanel getDatePanel()
    {
        return new JPanel(new GridBagLayout());
    }

    private JPanel getCalendarPanel()
    {
        controlPanelDate.setCalendar(new GregorianCalendar());
        // When the calendar fires "updateCalendar", the first option button is clicked, so
        // choosing a date confirms the dialog straight away.
        controlPanelDate.addPropertyChangeListener( e -> {
            if ("updateCalendar".equals(e.getPropertyName()))
            {
                ((JButton) optionPane.getOptions()[0]).doClick();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(controlPanelDate,
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }

    private JPanel getPresetPanel()
    {
        // Shared by all preset buttons: the action command holds the date as dd.MM.yyyy text,
        // which is parsed back into the calendar before the first option button is clicked.
        ActionListener actionListener = a -> {
            controlPanelDate.setCalendar(TimeUtils.parseCalendar(a.getActionCommand(),"dd.MM.yyyy"));
            ((JButton) optionPane.getOptions()[0]).doClick();
        };

        LocalDate date = LocalDate.now();

        // Moving to day 1 before adding months gives month starts: on 15 March this is 1 April,
        // and the next line gives 1 May.
        LocalDate nextMontrh = date.withDayOfMonth(1).plusMonths(1);
        LocalDate next2Montrh = date.withDayOfMonth(1).plusMonths(2);

        JPanel panel = new JPanel(new GridBagLayout());
        // Starting from yesterday, the loop runs five times and yields yesterday, today and the
        // next three days; on the 15th these are the 14th to the 18th.
        date = date.minusDays(1);
        for(int i = 1; i < 6; i++) {
            panel.add(getButton(date, actionListener),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            date = date.plusDays(1);
        }

        // The top inset of 5 sets the two month-start buttons apart from the daily ones.
        panel.add(getButton(nextMontrh, actionListener),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        panel.add(getButton(next2Montrh, actionListener),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }

    private BGButton getButton(LocalDate date, ActionListener actionListener)
    {
        // The same text serves as the label and the action command, so this pattern must match the
        // one parsed in the preset listener.
        String dateText = TimeUtils.format(date, "dd.MM.yyyy");
        BGButton button = new BGButton(dateText);
        button.setActionCommand(dateText);
        button.addActionListener(actionListener);
        return button;
    }
}
