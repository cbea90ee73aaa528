/*
 * Shows a contract's accounting periods in a paged, sortable table and lets the user create, edit
 * and delete them through a service port. The constructor builds a row with the record count and
 * page control above the table. setData sends the contract id, the table's sort and the current
 * page, then writes the loaded page and total count back to the controls. newItem and editItem
 * share one dialog from getEditorDialog, whose first button checks both bounds, saves with
 * contractPeriodUpdate and reloads the table.
 */
package ru.seltevo.bgbilling.kernel.contract.period.client;

import seltevo.billing.module.common.BGControlPanelDateWithTime;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.sorter.BGUTableRowSorterExt;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;

public class ContractSubPanel_Period extends ContractSubPanel
{
    /**
     * Created in getTablePanel during construction; setData reads its sort, so it must exist
     * before any reload.
     */
    private BGUTable table = null;

    private JLabel recordCount = new JLabel();
    /**
     * Stays null until the first getContractPeriodService call looks the port up and caches it.
     */
    private ContractPeriodService contractPeriodService = null;

    private BGControlPanelPages pages = new BGControlPanelPages();

    /**
     * Both the table and its row sorter use this model; loadData fills it, and getPage reports the
     * paging of the last load.
     */
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel( "ContractPeriod" );

    public ContractSubPanel_Period()
    {
        try
        {
            // Layout errors are shown in a dialog instead of thrown, so the panel is still
            // constructed, possibly with missing parts.
            jbInit();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void jbInit() throws Exception
    {
        // gridy++ puts the filter row at 0 and the table at 1; only the table has weighty 1.0, so
        // it takes all extra height.
        int gridy = 0;

        setLayout( new GridBagLayout() );

        add(
            getFilterPanel(),
            new GridBagConstraints(
                0, gridy++, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        add(
            getTablePanel(),
            new GridBagConstraints(
                0, gridy++, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    private JPanel getFilterPanel()
    {
        // Only page-control property changes whose names start with "to" reload the data; all
        // other property changes are ignored.
        pages.addPropertyChangeListener(
            e -> {
                if(e.getPropertyName().startsWith("to"))
                {
                    setData();
                }
            } );

        int gridx = 0;

        JPanel panel = new JPanel( new GridBagLayout() );

        // weightx 1.0 on the label with an EAST anchor pushes the count and the page control to
        // the right edge.
        panel.add(
            recordCount,
            new GridBagConstraints(
                gridx++, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        panel.add(
            pages,
            new GridBagConstraints(
                gridx++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private JPanel getTablePanel()
    {
        table = new BGUTable(tableModel);
        // setData reads the sort back through table.getSort() and sends it with each load request.
        table.setRowSorter(new BGUTableRowSorterExt(tableModel, this));
        // Single selection lets getSelectRow in editItem and deleteItem refer to exactly one
        // period.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(
            new MouseAdapter()
            {
                public void mouseClicked(MouseEvent mouseEvent)
                {
                    // A double click also delivers a first event with count 1, so only the second
                    // event opens the editor.
                    if(mouseEvent.getClickCount() == 2)
                    {
                        editItem();
                    }
                }
            } );

        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add(
            new JScrollPane( table ),
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    @Override
    public void setData()
    {
        try
        {
            BGUTableParams tableParams = new BGUTableParams();
            tableParams.setContractId(getContractId());
            tableParams.setSort(table.getSort());
            // Sort and page are read from the controls on each call, so whichever control
            // triggered the reload, its current state is sent.
            tableParams.setPage(pages.getPage());

            tableModel.loadData(getKernelContext(), tableParams);

            // The page returned by the load replaces the control's page, so navigation and the
            // total count match what was actually loaded.
            Page page = tableModel.getPage();
            pages.setPage(page);
            recordCount.setText("Всего записей: " + Utils.formatInteger(page.getRecordCount()));
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    @Override
    public void newItem()
    {
        ContractPeriod contractPeriod = new ContractPeriod();
        // The new bean carries only the contract id; its period is null, so the editor opens with
        // both dates empty.
        contractPeriod.setContractId(getContext().getContractId());
        getEditorDialog( contractPeriod ).setVisible( true );
    }

    @Override
    public void editItem()
    {
        ContractPeriod contractPeriod = tableModel.getSelectRow( ContractPeriod.class );
        if( contractPeriod == null )
        {
            ClientUtils.showErrorMessageDialog( "Выберите период для редактирования" );
            return;
        }

        try
        {
            contractPeriod = getContractPeriodService().contractPeriodGet( contractPeriod.getId() );
            getEditorDialog( contractPeriod ).setVisible( true );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public void deleteItem()
    {
        try
        {
            ContractPeriod contractPeriod = tableModel.getSelectRow(ContractPeriod.class);
            if (contractPeriod == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите период для удаления");
                return;
            }

            try
            {
                // Only OK deletes; Cancel or closing the dialog leaves the data unchanged and
                // skips the reload.
                if (JOptionPane.showConfirmDialog(
                        BGClient.getFrame(),
                        "Вы уверены, что хотите удалить выбранный учетный период?",
                        "Подтверждение удаления учетного периода",
                        JOptionPane.OK_CANCEL_OPTION)
                        == JOptionPane.OK_OPTION)
                {
                    getContractPeriodService().contractPeriodDelete(contractPeriod.getId());

                    setData();
                }
            }
            catch (BGException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private JDialog getEditorDialog(ContractPeriod contractPeriod )
    {
        // New widgets are made for each dialog, and the save handler captures them together with
        // contractPeriod.
        final BGControlPanelDateWithTime periodFrom = new BGControlPanelDateWithTime();
        final BGControlPanelDateWithTime periodTo = new BGControlPanelDateWithTime();
        final JCheckBox generateCloseEvent = new JCheckBox("генерировать событие окончания периода");

        int gridy = 0;

        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add(
            new JLabel( "Начало периода: " ),
            new GridBagConstraints(
                0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        panel.add(
            periodFrom,
            new GridBagConstraints(
                1, gridy++, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        panel.add(
            new JLabel( "Окончание периода: " ),
            new GridBagConstraints(
                0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        panel.add(
            periodTo,
            new GridBagConstraints(
                1, gridy++, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 0 ), 0, 0 ) );
        panel.add(
            generateCloseEvent,
            new GridBagConstraints(
                0, gridy, 2, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // The glue in column 1 takes all the extra space (weights 1.0, height 3), so the fields
        // stay packed at the top.
        panel.add(
            Box.createGlue(),
            new GridBagConstraints(
                1, gridy++, 1, 3, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // A null period, as for a new item, leaves both date fields empty.
        PeriodWithTime period = contractPeriod.getPeriod();
        periodFrom.setDate(period != null ? period.getDateFrom() : null);
        periodTo.setDate(period != null ? period.getDateTo() : null);
        generateCloseEvent.setSelected(contractPeriod.isGenerateCloseEvent());

        BGOptionPane optionPane =
            new BGOptionPane(
                panel,
                "Редактор учетного периода" );

        // The save handler is attached to the pane's first option button; any other button just
        // closes the dialog without saving.
        final JDialog dialog = optionPane.getDialog();

        ((JButton)optionPane.getOptions()[0]).addActionListener(
            e -> {
                // Both bounds are required; if either is missing, the else branch below reports
                // which case applies.
                if ( periodFrom.getDate() != null && periodTo.getDate() != null )
                {
                    // The check is strict: from 10:00 and to 10:00 is rejected the same way as an
                    // end before the start.
                    if ( periodTo.getDate().after( periodFrom.getDate() ) ) // если время окончания учетного периода указано корректно
                    {
                        PeriodWithTime periodWithTime = new PeriodWithTime();
                        periodWithTime.setLocalDateTimeFrom(TimeUtils.convertDateToLocalDateTime(periodFrom.getDate()));
                        periodWithTime.setLocalDateTimeTo(TimeUtils.convertDateToLocalDateTime(periodTo.getDate()));
                        // The bean is changed before the call, so a failed save leaves the new
                        // values on it and a second click retries with them.
                        contractPeriod.setPeriod(periodWithTime);
                        contractPeriod.setGenerateCloseEvent(generateCloseEvent.isSelected());

                        try
                        {
                            // The same update call serves new and existing periods. On failure the
                            // dialog stays open for correction. On success it is hidden, the table
                            // is reloaded, then the dialog is disposed.
                            getContractPeriodService().contractPeriodUpdate(contractPeriod);
                            dialog.setVisible(false);
                            setData();
                            dialog.dispose();
                        }
                        catch (Exception ex)
                        {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(BGClient.getFrame(), "Время окончания учетного периода указано ДО времени его начала!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    }

                } // если ОБЕ границы были указаны
                else
                {
                    // The message is built from parts so the word endings agree: both missing
                    // gives "Не заполнены обе границы периода", one missing gives "Не заполнена
                    // одна из границ периода".
                    String message = "Не заполнен";
                    if (periodFrom.getDate() == null && periodTo.getDate() == null ) // если обе границы не были указаны
                    {
                        message = message + "ы обе границы";
                    }
                    else
                    {
                        message = message + "а одна из границ";
                    }
                    message = message + " периода";
                    JOptionPane.showMessageDialog(BGClient.getFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE);
                }
            });

        return dialog;
    }

    private ContractPeriodService getContractPeriodService() {
        // The first call gets the port from the context; later calls reuse the cached instance.
        if (contractPeriodService == null)
            contractPeriodService = getContext().getPort( ContractPeriodService.class );

        return contractPeriodService;
    }

}
