/*
 * Shows a paged, filterable table of error records from a periodic process, loaded from
 * AdminService, with a read-only detail area for the chosen record and deletion of the selected
 * records. setData reads the text filter, the month panel and the current page from the pager,
 * calls the service, and turns each returned message into a JSON-backed RowData. It then replaces
 * the table model and updates the total-count label and the pager. The pager's "to…" property
 * changes and the find button both re-run setData. A table mouse handler fills the subject and
 * text fields through openRow, and deleteRecords deletes by id, clears those fields and reloads.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель просмотра журнала ошибок планового запуска
 */
public class PeriodicErrorViewerPanel
    extends BGPanel {
    /**
     * Holds one RowData per message, keyed by the ErrorLogTableModel KEY_ constants; openRow reads
     * the subject and comment back from the same JSON.
     */
    private ErrorLogTableModel errorLogTableModel = new ErrorLogTableModel();

    /**
     * Two-way paging state: setData reads the requested page from it and then writes back the page
     * info returned by the server.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * Its LocalDate is converted to a Date and sent as the month filter of the search.
     */
    private BGControlPanelMonth monthPanel = new BGControlPanelMonth();
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

    /**
     * Shows the server's total record count for the whole search, not the number of rows on the
     * current page.
     */
    private JLabel totalCount = new JLabel();
    /**
     * Detail fields filled by openRow and emptied after a deletion.
     */
    private BGTextField subject = new BGTextField();
    private BGTextArea text = new BGTextArea();
    /**
     * Free-text filter, trimmed before it is sent to the search.
     */
    private BGTextField contains = new BGTextField();

    /**
     * Any exception while building the layout is shown in a dialog rather than thrown, so
     * construction itself does not fail.
     */
    public PeriodicErrorViewerPanel() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() {
        // Both detail fields only display stored record content.
        subject.setEditable(false);
        text.setEditable(false);

        // Only property changes whose name begins with "to" trigger a reload; every other property
        // change from the pager is ignored.
        pagePanel.addPropertyChangeListener(e -> {
            if (e.getPropertyName().startsWith("to")) {
                setData();
            }
        });

        BGUTable table = new BGUTable(errorLogTableModel);
        // At most one row can be selected, so openRow and deleteRecords work on a single record.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The count label takes the spare horizontal weight and anchors EAST, so it sits
        // right-aligned next to the pager.
        JPanel pages = new JPanel(new GridBagLayout());
        pages.add(totalCount,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST
                        , GridBagConstraints.NONE, new Insets(0, 5, 0, 5),
                        0, 0));
        pages.add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 15, 5, 5), 0, 0));

        JPanel months = new JPanel(new GridBagLayout());
        months.setBorder(new BGTitleBorder("\u041c\u0435\u0441\u044f\u0446 \u043e\u0431\u0441\u0447\u0435\u0442\u0430"));
        months.add(monthPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        JPanel period = new JPanel(new GridBagLayout());
        period.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        period.setBorder(new BGTitleBorder("\u041f\u0435\u0440\u0438\u043e\u0434 \u0432\u043e\u0437\u043d\u0438\u043a\u043d\u043e\u0432\u0435\u043d\u0438\u044f \u043e\u0448\u0438\u0431\u043a\u0438"));

        JButton find = new JButton("\u041d\u0430\u0439\u0442\u0438");
        find.addActionListener(e -> setData());

        JPanel contPanel = new JPanel(new GridBagLayout());
        contPanel.add(contains, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        contPanel.setBorder(new BGTitleBorder("\u0417\u0430\u043f\u0438\u0441\u044c \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442"));

        // Left filter column: month, text filter, period and the find button in rows 0–3; the glue
        // in row 4 has weighty 1.0 and takes the spare height, keeping the controls at the top.
        JPanel periods = new JPanel(new GridBagLayout());
        periods.add(months, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5),
                0, 0));
        periods.add(contPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5),
                0, 0));
        periods.add(period, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0,
                0));
        periods.add(find, new GridBagConstraints(0, 3, 1, 1, 1.0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5),
                0, 0));
        periods.add(Box.createVerticalGlue(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5),
                0, 0));

        // The filter column spans both rows on the left; the pager sits above the table on the
        // right, and the table's scroll pane takes all extra width and height.
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(periods, new GridBagConstraints(0, 0, 1, 2, 0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 0), 0, 0));
        topPanel.add(pages, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5),
                0, 0));
        topPanel.add(new JScrollPane(table), new GridBagConstraints(1, 1, 1, 1,
                1.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5),
                0, 0));

        // Detail area: subject label and field, then the message label and the scrollable text
        // area, which alone has weighty 1.0 and grows with the panel.
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        bottomPanel.add(new JLabel("\u0422\u0435\u043c\u0430:"),
                new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        bottomPanel.add(subject,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        bottomPanel.add(new JLabel("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435:"),
                new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        bottomPanel.add(new JScrollPane(text),
                new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 5, 5, 5), 0, 0));

        // Vertical split with the list and filters on top and the detail area below; 500L is
        // passed as the split setting.
        BGSplitPaneNoBorder split = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, topPanel, bottomPanel, 500L);

        setLayout(new GridBagLayout());
        add(split, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // A table mouse event registered through handleLDMouseClicked copies the selected row into
        // the detail fields.
        BGSwingUtilites.handleLDMouseClicked(table, e -> openRow());
    }

    /**
     * Does nothing when no row is selected; optString yields an empty string when a key is absent,
     * so the fields are cleared rather than left stale.
     */
    private void openRow() {
        errorLogTableModel.optSelectedRow().ifPresent(rowData -> {
            subject.setText(rowData.getJson().optString(ErrorLogTableModel.KEY_SUBJECT));
            text.setText(rowData.getJson().optString(ErrorLogTableModel.KEY_COMMENT));
        });
    }

    @Override
    public void setData() {
        try {
            // The third search argument is null, the page comes from the pager, and the filter
            // text is trimmed. A failure of this remote call falls to the catch below, leaving the
            // table unchanged.
            SearchResult<PeriodicProcessErrorMessage> searchResult =
                    getContext().<AdminService>getWebService(AdminService.class, 0)
                            .periodicProcessErrorMessageSearch(contains.getText().trim(),
                                    TimeUtils.convertLocalDateToDate(monthPanel.getLocalDate()), null, pagePanel.getPage());
            List<RowData> list = new ArrayList<>();
            for (PeriodicProcessErrorMessage message : searchResult.getList()) {
                // Each message is flattened into strings for display: the registration time
                // through formatDate and the month as two-digit month, dot, four-digit year. The
                // comment is stored too, so openRow can show it although no column displays it.
                JSONObject json = new JSONObject()
                        .put(ErrorLogTableModel.KEY_ID, message.getId())
                        .put(ErrorLogTableModel.KEY_REGDATE, TimeUtils.formatDate(message.getRegistrationTime()))
                        .put(ErrorLogTableModel.KEY_CALCDATE, TimeUtils.format(message.getMonth(), "MM.yyyy"))
                        .put(ErrorLogTableModel.KEY_SUBJECT, message.getSubject())
                        .put(ErrorLogTableModel.KEY_COMMENT, message.getText());
                list.add(new RowData(json));
            }
            // The whole model is replaced, so rows from an earlier page or filter are dropped.
            errorLogTableModel.setData(list);
            // Uses the record count from the returned page, formatted with Utils.formatInteger.
            totalCount.setText("\u0412\u0441\u0435\u0433\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439: "
                    + Utils.formatInteger(searchResult.getPage().getRecordCount()));
            // Writing the returned page back keeps the pager's page count and position in step
            // with the result.
            pagePanel.setPage(searchResult.getPage());
        } catch (Exception ex) {
            // Any failure, including the service lookup, is shown in a dialog and the method
            // returns normally.
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void deleteItem() {
        // The delete action coming from the panel framework is routed to deleteRecords.
        deleteRecords();
    }

    private void deleteRecords() {
        // With nothing selected, a message is shown and no request is sent.
        if (errorLogTableModel.getSelectedRows().isEmpty()) {
            ClientUtils.showMessageDialog("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0437\u0430\u043f\u0438\u0441\u044c \u0436\u0443\u0440\u043d\u0430\u043b\u0430");
            return;
        }
        // Any answer other than OK, including closing the dialog, cancels the deletion.
        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0431\u0435\u0437\u0432\u043e\u0437\u0432\u0440\u0430\u0442\u043d\u043e \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043f\u0438\u0441\u0438 \u0438\u0437 \u0436\u0443\u0440\u043d\u0430\u043b\u0430?",
                "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        // The id was stored as a number; optString gives its text form and parseInt turns it back
        // into an int for the request.
        List<Integer> ids = new ArrayList<>();
        for (RowData rowData : errorLogTableModel.getSelectedRows()) {
            ids.add(Utils.parseInt(rowData.getJson().optString(ErrorLogTableModel.KEY_ID)));
        }
        // The delete call goes through tryCall. Afterwards the detail fields are cleared, because
        // the shown record may be gone, and setData reloads the current page.
        tryCall(()-> getContext().<AdminService>getWebService(AdminService.class, 0)
                .periodicErrorDelete(ids));
        subject.setText("");
        text.setText("");
        setData();
    }

    /**
     * Columns shown are id, error date, billing month and subject; the comment key exists only in
     * the JSON for the detail view.
     */
    class ErrorLogTableModel
            extends BGTableModel<RowData> {
        static final String KEY_ID = "id";
        static final String KEY_REGDATE = "regdate";
        static final String KEY_CALCDATE = "calcdate";
        static final String KEY_SUBJECT = "subject";
        static final String KEY_COMMENT = "comment";

        public ErrorLogTableModel() {
            // Passes its own class name to the base model.
            super(ErrorLogTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            // Date and month columns are fixed at 130 px; the subject column gets -1 for all three
            // widths.
            addColumn("\u0414\u0430\u0442\u0430 \u043e\u0448\u0438\u0431\u043a\u0438", 130, 130, 130, KEY_REGDATE, true,
                    DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
            addColumn("\u041c\u0435\u0441\u044f\u0446 \u043e\u0431\u0441\u0447\u0435\u0442\u0430", 130, 130, 130, KEY_CALCDATE, true,
                    HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("\u0422\u0435\u043c\u0430", -1, -1, -1, KEY_SUBJECT, true,
                    HorizontalAlignmentTableCellRenderer.LEFT());
        }

        /**
         * Values come from the row's JSON by column identifier: KEY_ID as an int, 0 when missing,
         * and every other column as a string, empty when missing.
         */
        @Override
        public Object getValue(RowData rowData, int column) throws BGException {
            String identifier = getIdentifier(column);
            JSONObject json = rowData.getJson();
            switch (identifier) {
                case KEY_ID : return json.optInt(KEY_ID);
                default: return json.optString(identifier);
            }
        }
    }
}
