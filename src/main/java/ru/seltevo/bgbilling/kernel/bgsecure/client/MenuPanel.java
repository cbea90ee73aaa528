/*
 * Shows the current user's menu items in a table with a radio-button column and tracks which
 * single item is chosen. setData fetches the list through a UserService, which is resolved lazily
 * from the context given to the constructor or, when none was given, from the panel's own context.
 * The panel and its two inner classes share selectedId. A double-click in the radio column writes
 * the clicked row's id into selectedId, and the model's getValue reads it back to mark exactly
 * that row. setSelected and getSelectedId let outside code preset or read the choice.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.common.client.table.BGTableModel;

public class MenuPanel extends BGUPanel
{
    private ClientContext context;
    /**
     * Holds -1 until something is chosen, so no row shows as selected unless an item's id happens
     * to be -1.
     */
    private int selectedId = -1;
    private UserService userService;
    private UserMenuTableModel userMenuTableModel;
    private UserMenuTable userMenuTable;

    public MenuPanel()
    {
        super();
        userMenuTableModel = new UserMenuTableModel();
        userMenuTable = new UserMenuTable(userMenuTableModel);
    }

    /**
     * The context stored here is preferred over getContext() when the service is looked up. The
     * no-argument constructor leaves it null.
     */
    public MenuPanel(ClientContext context)
    {
        super();
        userMenuTableModel = new UserMenuTableModel();
        userMenuTable = new UserMenuTable(userMenuTableModel);
        this.context = context;
    }

    protected void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());
        add(new JScrollPane(userMenuTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    public void setData()
    {
        // Replaces the whole table content with the fetched list. The fetch and the model update
        // both run inside tryCall.
        tryCall(() -> userMenuTableModel.setData(getUserService().userMenuList(true)));
    }

    private UserService getUserService()
    {
        // The service is looked up only on the first call and then cached, so a later change of
        // context is not picked up.
        if (userService == null)
        {
            userService =
                (context == null) ?
                    getContext().getPort(UserService.class)
                    : context.getPort(UserService.class);
        }
        return userService;
    }

    public void setSelected(int selectedId)
    {
        this.selectedId = selectedId;
    }

    public int getSelectedId()
    {
        return selectedId;
    }

    class UserMenuTable extends BGUTable
    {
        public UserMenuTable(final UserMenuTableModel model)
        {
            super(model);

            this.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent event)
                {
                    super.mouseClicked(event);

                    // Reacts to double and higher clicks on an enabled table only. The column
                    // index comes from the table's current column selection, not from the click
                    // point.
                    if (UserMenuTable.this.isEnabled() &&
                            event.getClickCount() > 1)
                    {
                        int col = UserMenuTable.this.getSelectedColumn();
                        // Index 1 is the "V" radio column, the one added right after addColumnId.
                        if (col == 1)
                        {
                            selectedId =
                                    model.getSelectedRow().getId();
                            // A full data-changed event makes every row re-read "selected", so the
                            // radio mark moves from the old row to the new one.
                            userMenuTableModel.fireTableDataChanged();
                        }
                    }
                }
            });
        }
    }

    class UserMenuTableModel extends BGTableModel<MenuItem>
    {
        public UserMenuTableModel()
        {
            super(UserMenuTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("V", 50, 50, 50, "selected", false,
                    new RadioButtonTableCellRenderer());
            addColumn("Название", -1, -1,
                    -1, "title", false,
                    HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(final MenuItem val, final int column)
                throws Exception
        {
            final String i = getIdentifier(column);

            // The "selected" cell is computed rather than read from the bean. With selectedId 7,
            // only the item with id 7 returns true. Every other column falls back to the base
            // model.
            if ("selected".equals(i))
            {
                return val.getId() == selectedId;
            }
            else
                return super.getValue(val, column);
        }
    }
}
