/*
 * Shows request recording logs in a single-selection table with title, owning user, start and end
 * times and action count. The user column shows a name looked up in the client's user directory
 * instead of the raw id. Callers feed rows through setData and read the chosen row through
 * getSelectedRequest.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.util.List;

import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.table.BGTableModel;

public class RequestRecordLogTable
        extends BGUTable {
    public RequestRecordLogTable(ClientContext clientContext) {
        super(new RequestRecordLogTableModel(clientContext));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * The cast holds because the constructor installs this model type.
     */
    public RequestRecordLog getSelectedRequest() {
        return ((RequestRecordLogTableModel) this.getModel()).getSelectedRow();
    }

    public void setData(List<RequestRecordLog> data) {
        ((RequestRecordLogTableModel) this.getModel()).setData(data);
    }

    /**
     * Row model whose getValueAt swaps the user id for a name; the directory is fetched from
     * clientContext only when first needed.
     */
    private static final class RequestRecordLogTableModel
            extends BGTableModel<RequestRecordLog> {
        private Directory<UserInfo> userDirectory;
        private final ClientContext clientContext;

        public RequestRecordLogTableModel(ClientContext clientContext) {
            super(RequestRecordLogTableModel.class.getName());
            this.clientContext = clientContext;
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", 200, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Запись для пользователя", 180, 190, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Начало записи", 180, 190, 200, "startRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Окончание записи", 180, 190, 200, "endRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Количество действий", 180, 190, 200, "allActionsCount", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(RequestRecordLog val, int column) throws Exception {
            // Column 2 is the user column, after the id and title columns; it shows the user's
            // name, or placeholder text when the directory cannot be loaded or has no entry for
            // that id.
            if (column == 2) {
                Directory<UserInfo> directory = getUserDirectory();
                UserInfo user = directory != null ? directory.get(val.getUserId()) : null;
                return user != null ? user.getName() : "<Пользователь неизвестен>";
            }
            return super.getValueAt(val, column);
        }

        /**
         * Loads the directory on first use and caches it. A BGException shows an error dialog and
         * leaves the field null, so each later call tries again and may show the dialog again.
         */
        private Directory<UserInfo> getUserDirectory() {
            if (userDirectory == null) {
                try {
                    userDirectory = clientContext.getDirectory(UserInfo.class, 0);
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
            return userDirectory;
        }

    }
}
