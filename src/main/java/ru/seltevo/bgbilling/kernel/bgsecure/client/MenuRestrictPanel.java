/*
 * Lets an administrator choose which menu items are hidden for one user or one user group, and
 * save that choice. setData loads a JSON object through UserService, choosing the group or user
 * call by the constructor flag. It turns each element of its "menu" array into a RowData that
 * wraps the element's JSON. A double-click on the first column flips the "hidden" flag inside that
 * JSON, and updateData later sends the ids of all flagged rows back. setUserOrGroupId must be
 * called before setData and updateData, because uogId stays 0 until then.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;

/**
 * Панель управления скрытием пунктов меню.
 */
public class MenuRestrictPanel extends BGPanel
{
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_HIDDEN = "hidden";

    /** id выбранного пользователя или группы пользователей */
    private int uogId = 0;
    /** если true, то uogId - id группы пользователей иначе - пользователя */
    private boolean groups = false;
    /** Таблица правил скрытия пунктов меню */
    private BGUTable table = null;
    /** Модель таблицы правил скрытия пунктов меню */
    private RestrictionTableModel restrictionTableModel;

    public MenuRestrictPanel(boolean groups)
    {
        this.groups = groups;
        // The model has to exist before jbInit runs, because the table is built on top of it.
        this.restrictionTableModel = new RestrictionTableModel(RestrictionTableModel.class.getName());

        try
        {
            // If building the layout fails, the error is shown in a dialog and the panel is still
            // constructed.
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit()
    {
        table = new BGUTable(restrictionTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder("Управление скрытием пунктов меню"));

        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                // двойной щелчок в первой колонке - изменение видимости пункта меню
                if (mouseEvent.getClickCount() == 2 &&
                        table.columnAtPoint(mouseEvent.getPoint()) == 0 &&
                        table.getSelectedRow() >= 0 )
                {
                    // The flag is changed in the row's own JSON object. A missing "hidden" key
                    // reads as false, so the first double-click marks the item hidden. Nothing
                    // reaches the server until updateData is called.
                    JSONObject json = restrictionTableModel.getSelectedRow().getJson();
                    json.put( KEY_HIDDEN, !json.optBoolean(KEY_HIDDEN, false));
                    // The row index is saved first because a full data-changed event clears the
                    // JTable selection. Reselecting the row keeps it active for the next toggle.
                    int row = table.getSelectedRow();
                    restrictionTableModel.fireTableDataChanged();
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
    }

    @Override
    public void setData()
    {
        // Rows are collected inside the try block. If the call or the parsing fails, an error
        // dialog is shown and the rows gathered so far, usually none, still replace the table
        // content.
        List<RowData> data = new ArrayList<RowData>();

        try
        {
            UserService userService = getContext().getWebService(UserService.class);
            // The groups flag picks the service call, and the response is turned into a
            // JSONObject.
            JSONObject json = new JSONObject(
                    groups ? userService.groupMenuRestriction(uogId) : userService.userMenuRestriction(uogId));
            // Each array element becomes one row that wraps the element object itself, which is
            // why the toggles edit these same objects. If the "menu" key is absent, optJSONArray
            // gives null, and the resulting exception ends up in the catch below.
            json.optJSONArray("menu").forEach(item -> {
                    data.add(new RowData((JSONObject) item));
                });
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }

        restrictionTableModel.setData(data);
    }

    /**
     *  Установка id пользователя или группы пользователей
     *  @param uogId id пользователя или группы пользователей
     */
    public void setUserOrGroupId(int uogId)
    {
        this.uogId = uogId;
    }

    /** Сохранение списка скрываемых пунктов меню */
    public void updateData()
    {
        List<String> hiddenIds = new ArrayList<String>();
        // For example, rows a (hidden true), b (hidden false) and c (no hidden key) yield the list
        // [a]. Only rows whose flag reads true are sent.
        for (RowData rowData : restrictionTableModel.getRows())
        {
            JSONObject json = rowData.getJson();
            if( json.optBoolean(KEY_HIDDEN, false))
            {
                hiddenIds.add(json.optString(KEY_ID));
            }
        }

        try
        {
            UserService userService = getContext().getWebService(UserService.class);
            // The same flag that chose the loading call picks the setter, so the save goes to the
            // same user or group that was loaded.
            if (groups)
            {
                userService.groupMenuRestrictionSet(uogId, hiddenIds);
            }
            else
            {
                userService.userMenuRestrictionSet(uogId, hiddenIds);
            }
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    class RestrictionTableModel extends BGTableModel<RowData>
    {
        public RestrictionTableModel(String name)
        {
            super(name);
        }

        @Override
        protected void initColumns()
        {
            addColumn("Скрытый", Boolean.class, 100, 100, 100, KEY_HIDDEN, true);
            addColumn("Пункт меню", -1, -1, -1, KEY_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("ID", 200, 300, 400, KEY_ID, true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(RowData rowData, int column) throws BGException
        {
            // Each cell is read straight from the row's JSON by the column identifier, with a
            // missing "hidden" read as false. An identifier outside the three keys throws
            // IllegalArgumentException.
            String identifier = getIdentifier(column);
            JSONObject json = rowData.getJson();
            switch (identifier)
            {
                case KEY_HIDDEN:
                    return json.optBoolean(KEY_HIDDEN);
                case KEY_TITLE:
                    return json.optString(KEY_TITLE);
                case KEY_ID:
                    return json.optString(KEY_ID);
                default:
                    throw new IllegalArgumentException("Unexpected value: " + identifier);
            }
        }
    }
}
