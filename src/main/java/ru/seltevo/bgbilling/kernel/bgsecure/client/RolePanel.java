/*
 * Hosts role management: a split pane with the role tree table on the left and a RoleEditor on the
 * right, hidden until a role is opened. The panel owns the RoleService used by both halves, plus
 * the refresh, new, edit and delete actions. Edit and a left double-click on the tree both fetch
 * the selected role by id and pass it to the editor, new opens a blank form, and delete asks for
 * confirmation before removing the role and refreshing. A PermissionKitUpdateEvent refreshes the
 * tree and reloads the editor.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;

/**
 * Панель управления ролями
 * */

public class RolePanel extends BGUPanel implements EventSubscriber<PermissionKitUpdateEvent> {

    /**
     * Created in getEditorPanel during jbInit; the tree's mouse listener and the actions use it
     * only when triggered.
     */
    private RoleEditor roleEditor;

    /**
     * Shared with RoleEditor, which reads it directly; it must be set before jbInit, because
     * constructing the editor already loads roles through it.
     */
    protected RoleService roleService;

    protected RoleTreeTablePanel roleTreeTablePanel;

    public RolePanel(RoleService roleService) {
        this.roleService = roleService;
    }


    @Override
    protected void jbInit() throws Exception {
        final BGSplitPaneNoBorder split = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getRoleTreeTablePanel(),
                getEditorPanel(), 500L);

        setLayout(new GridBagLayout());
        add(split, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        EventBus.subscribe(PermissionKitUpdateEvent.class, this);
    }

    @Override
    public void onEvent(PermissionKitUpdateEvent event) {
        performAction("refresh");
        // The editor's handler ignores its argument, so null is passed.
        roleEditor.onEvent(null);
    }


    private JPanel getRoleTreeTablePanel() throws BGException {
        // Built once; later calls return the same panel with its single mouse listener.
        if (roleTreeTablePanel == null) {
            roleTreeTablePanel = new RoleTreeTablePanel();
            roleTreeTablePanel.getTree().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        // A left double-click opens a fresh copy of the role from the service
                        // rather than the tree's item.
                        roleTreeTablePanel.getSelectedRole().ifPresent(role -> tryCall(() -> roleEditor.openEditor(roleService.getByRoleId(role.getId()))));
                    }
                }
            });
        }
        return roleTreeTablePanel;
    }


    private JPanel getEditorPanel() {
        roleEditor = new RoleEditor(this);
        // Starts hidden; openEditor shows it.
        roleEditor.setVisible(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(roleEditor, new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }


    @Override
    protected void initActions() {
        new BGActionRefresh(e -> {
            // Reloads the tree with the same query the editor uses for its role list.
            roleTreeTablePanel.setRoles(roleService.getRoleItems(true, false));
        });
        new BGActionNew(e -> roleEditor.openEditor(null));
        new BGActionEdit(e -> {
            roleTreeTablePanel.getSelectedRole().ifPresent(role -> tryCall(() -> {
                roleEditor.openEditor(roleService.getByRoleId(role.getId()));
            }));
        });

        new BGActionDelete(e -> {
            roleTreeTablePanel.getSelectedRole().ifPresent(role -> {
                if (ClientUtils.confirmDelete(role.getTitle())) {
                    tryCall(() -> roleService.deleteRoleById(role.getId()));
                    // Refresh runs once tryCall returns, so the tree is reloaded after the delete
                    // attempt.
                    performAction("refresh");
                }
            });
        });
    }

}
