/*
 * Shows user roles in a tree table inside a titled panel, optionally with a checkbox column and a
 * menu column. Roles passed to setRoles become the children of the panel's own rootNode, which the
 * inner model then displays. The model's selectedRoles list holds the checked roles; the mouse
 * listener, the getters and setCheckedRoles all read or change that same list. They then
 * revalidate and repaint the tree so the checkbox column re-reads getValue.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Дерево и панель для отображения ролей пользователей.
 */
public class RoleTreeTablePanel
    extends JPanel
{
    private RoleTreeTableModel treeTableModel;

    private BGUTreeTable rolesTree;
    private RoleItem rootNode = new RoleItem();

    private final boolean isCheckedTree;
    private final boolean isShowMenu;

    /**
     * The flags are assigned before the model is built because the model's initColumns reads them
     * to decide which columns exist.
     */
    public RoleTreeTablePanel(boolean isCheckedTree, boolean isShowMenu)
    {
        this.isShowMenu = isShowMenu;
        this.isCheckedTree = isCheckedTree;

        treeTableModel = new RoleTreeTableModel();
        rolesTree = new BGUTreeTable(treeTableModel);
        rolesTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        rolesTree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Column 1 is the checkbox column only when isCheckedTree is true; otherwise index
                // 1 belongs to the menu or id column, hence the flag check below.
                int column = rolesTree.columnAtPoint(e.getPoint());

                if (isCheckedTree && e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e) && column == 1)
                {

                    JCheckBox checkBox = (JCheckBox)rolesTree.getCellRenderer(rolesTree.getSelectedRow(), 1);
                    // The toggled role is the model's selected row, not the row under the click
                    // point. Membership is tested with List.contains, so two RoleItem objects
                    // count as the same role when their equals says so.
                    RoleItem selectedRole = treeTableModel.getSelectedRow();

                    if(treeTableModel.selectedRoles.contains(selectedRole))
                    {
                        treeTableModel.selectedRoles.remove(selectedRole);
                        checkBox.setSelected(false);
                    }
                    else
                    {
                        treeTableModel.selectedRoles.add(selectedRole);
                        checkBox.setSelected(true);
                    }

                    rolesTree.revalidate();
                    rolesTree.repaint();
                }
            }
        });

        if(isCheckedTree)
        {
            // The tree column's renderer is a JTree. Swapping its cell renderer makes the icons
            // come from RoleTreeTableModel.getIcon and the text from getGuiTitle.
            JTree tree = (JTree)rolesTree.getDefaultRenderer(TreeNode.class);
            tree.setCellRenderer(new CheckedTreeCellRenderer());
        }

        setLayout(new GridBagLayout());
        // Weights of 1 and fill BOTH let the scroll pane take all the panel's space, with a
        // 3-pixel margin.
        add(new JScrollPane(rolesTree), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                               new Insets(3, 3, 3, 3), 0, 0));

        BGSwingUtilites.wrapBorder(this, "Роли");
    }

    public RoleTreeTablePanel()
        throws BGException
    {
        // With no arguments the tree has no checkbox column but does show the menu column.
        this(false, true);
    }

    public void setRoles(List<RoleItem> roles) throws BGException
    {
        // The list becomes the children of the shared rootNode, which setCheckedRoles later
        // searches, so roles must be set before checking them by id.
        rootNode.setChildren(roles);
        setData(rootNode);
    }

    public void getRoles()
    {
        List<RoleItem> roles = rootNode.getChildren();
    }

    public void getRolesIds()
    {
        List<Integer> roleIds = rootNode.getChildren().stream()
                .mapToInt(roleItem->roleItem.getId()).boxed().collect(Collectors.toList());
    }

    /**
     * @return дерево для отображения списка ролей.
     */
    public BGUTreeTable getTree()
    {
        return rolesTree;
    }

    /**
     * Установка в дерево с ролями содержимое.
     *
     * @param role
     *            родительская сущность для списка ролей.
     */
    public void setData(RoleItem role)
    {
        treeTableModel.setData(role);
    }

    public Optional<RoleItem> getSelectedRole()
    {
        if(treeTableModel != null)
        {
            // Empty when the model reports no selected row.
            return Optional.ofNullable(treeTableModel.getSelectedRow());
        }
        return Optional.empty();
    }

    public List<RoleItem> getCheckedRoles()
    {
        // Returns the model's live list, so callers that change it change which roles are shown as
        // checked.
        return treeTableModel.selectedRoles;
    }

    public List<Integer> getCheckedRoleIds()
    {
        return getCheckedRoles().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList());
    }

    public void setCheckedRoles(Set<Integer> roleIds)
    {
        // Copies the set into a list and reuses the list overload.
        setCheckedRoles(new ArrayList<>(roleIds));
    }

    public void setCheckedRoles(List<Integer> roleIds)
    {
        // Earlier checks are dropped first, so a null or empty list leaves nothing checked.
        treeTableModel.selectedRoles.clear();

        if(roleIds != null && ! roleIds.isEmpty())
        {
            // Only direct children of rootNode are matched. For example, ids [3, 7] with top-level
            // roles 3, 5 and 7 check roles 3 and 7; an id found only on a nested role checks
            // nothing. Repeated ids add a role once.
            treeTableModel.selectedRoles.addAll((rootNode.getChildren().stream().filter(role->roleIds.contains(role.getId())).collect(Collectors.toList())));
        }

        rolesTree.revalidate();
        rolesTree.repaint();
    }

    public void clearSelection()
    {
        treeTableModel.selectedRoles.clear();
        rolesTree.revalidate();
        rolesTree.repaint();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The panel's own state does not reach its children, so the tree is enabled or disabled
        // explicitly.
        super.setEnabled(enabled);
        getTree().setEnabled(enabled);
    }

    private class RoleTreeTableModel
            extends BGTreeTableModel<RoleItem>
    {
        private Icon folderIcon = ClientUtils.getIcon("fugue/rubber-balloons");
        private Icon childIcon = ClientUtils.getIcon("fugue/rubber-balloon");
        private Icon rootRoleIcon = ClientUtils.getIcon("fugue/tree");

        /**
         * Checked roles, read by getValue for column 1 and changed by the panel's methods and the
         * mouse listener.
         */
        private List<RoleItem> selectedRoles = new ArrayList<>();

        public RoleTreeTableModel()
        {
            super("roles");
        }

        @Override
        protected void initColumns()
        {
            if(rootNode == null)
            {
                rootNode = new RoleItem();
            }
            // Root gets id 0 and the title shown at the top of the tree.
            rootNode.setId(0);
            rootNode.setTitle("Роли");

            // Column order is title, then the checkbox column if isCheckedTree, then the menu
            // column if isShowMenu, then the id column. The indexes used in getValue and the mouse
            // listener depend on this order.
            addColumn("Название", Role.class, false);
            if (isCheckedTree)
                addColumn("", 10, 30, 30, "", false, new BooleanTableCellRenderer());
            if (isShowMenu)
                addColumn("Меню", 100, 200, 400, "menuTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());

            addColumnId();
        }

        @Override
        public Object getValue(final RoleItem role, final int column)
            throws Exception
        {
            if(column == 0)
            {
                // For the model's root the panel's rootNode is shown, so the top row carries the
                // id and title set in initColumns.
                return role == root ? rootNode : role;
            }
            else if (isCheckedTree && column == 1)
            {
                // Boolean drawn by the checkbox renderer; true when the role is in selectedRoles.
                return selectedRoles.contains(role);
            }
            else
            {
                return super.getValue(role, column);
            }
        }

        @Override
        public Icon getIcon(final RoleItem role)
        {
            // Compared by identity. The root gets the tree icon, roles with no children get the
            // single balloon, and the rest get the balloon bunch.
            if (role == rootNode)
            {
                return rootRoleIcon;
            }
            else if (Utils.isEmptyCollection(role.getChildren()))
            {
                return childIcon;
            }
            else
            {
                return folderIcon;
            }
        }
    }

    /**
     * Draws each tree cell with a DefaultTreeCellRenderer placed in a transparent panel, so the
     * tree's background shows through.
     */
    public class CheckedTreeCellRenderer
            extends JPanel
            implements TreeCellRenderer
    {
        private DefaultTreeCellRenderer label;

        CheckedTreeCellRenderer()
        {
            label = new DefaultTreeCellRenderer();

            setLayout(new GridBagLayout());

            add(label, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 0), 0, 0));
            setOpaque(false);

            label.setOpenIcon(ClientUtils.getIcon("node.png"));
            label.setClosedIcon(ClientUtils.getIcon("node.png"));
            label.setLeafIcon(ClientUtils.getIcon("leaf.png"));
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus)
        {
            // The default label sets up selection colours and icons first; the icon and text are
            // then replaced below.
            label.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

            if(value instanceof TreeNode)
            {
                Icon icon = treeTableModel.getIcon((RoleItem)value);
                // A null icon from the model keeps the icon chosen by the default label.
                if(icon != null)
                    label.setIcon(icon);
            }

            if(value instanceof GuiTitlable)
            {
                label.setText(((GuiTitlable)value).getGuiTitle());
            }

            invalidate();
            repaint();

            // The same panel instance is returned for every cell, so each call must set all of its
            // state again.
            return this;
        }
    }
}
