/*
 * Edits one role in a form inside RolePanel. The form has a title field, tabs for permission kits,
 * included child roles and the menu, and OK/Cancel buttons. RolePanel calls openEditor to fill the
 * form and lock its role tree. save validates the form and checks that the chosen child roles
 * create no loop or duplicate nesting. It then sends the role through the parent's RoleService,
 * hides the form, unlocks the tree, refreshes the parent and publishes a RoleUpdateEvent. A
 * PermissionKitUpdateEvent reloads the role and kit lists and reopens the current role.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/**
 * Панель редактирования роли
 * */
public class RoleEditor extends JPanel implements EventSubscriber<PermissionKitUpdateEvent> {

    /**
     * Owning panel; it supplies the client context, roleService, the role tree that is locked
     * while editing, and the refresh action.
     */
    private RolePanel parentPanel;
    private JTextField title = new JTextField();
    /**
     * Selection in both list controls is written and read as a string of ids, converted with
     * Utils.toString and Utils.toIntegerList.
     */
    private BGControlPanelListSelect listIncludedRoles = new BGControlPanelListSelect();
    private BGControlPanelListSelect listPermissionKit  = new BGControlPanelListSelect();
    private MenuPanel userMenuPanel;
    /**
     * All roles from the last reloadAllRoles call, minus the edited role after openEditor; save
     * resolves selected child ids against it and uses each item's children for its nesting checks.
     */
    private List<RoleItem> roleItems;
    /**
     * Kits from the last successful fetch; save maps selected kit ids back to PermissionKit
     * objects through this list, so an id not found here is left out.
     */
    private List<IdTitle> permissionKits;
    /**
     * Role being edited; openEditor replaces null with a new Role, and save writes the form into
     * this same object before sending it.
     */
    private Role currentRole = null;
    private JTabbedPane tabbedPanel = new JTabbedPane();

    protected RoleEditor(RolePanel rolePanel) {
        parentPanel = rolePanel;
        // The menu panel must exist before init, which adds it as a tab and calls its setData.
        userMenuPanel = new MenuPanel(parentPanel.getContext());
        init();
        EventBus.subscribe(PermissionKitUpdateEvent.class, this);
    }


    /**
     * The event payload is never read, which lets RolePanel call this with null.
     */
    @Override
    public void onEvent(PermissionKitUpdateEvent event) {
        // Both lists are reloaded before openEditor so the current role's selections are applied
        // to fresh list contents.
        reloadAllRoles();
        reloadPermissionKit();
        openEditor(currentRole);
    }


    private void init() {
        setLayout(new GridBagLayout());

        BGSwingUtilites.wrapBorder(this, "Редактирование роли");

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.getButtonOk().addActionListener(e -> save());
        // Cancel only hides the form without touching currentRole, and unlocks the tree that
        // openEditor disabled.
        okCancel.getButton("cancel").addActionListener(e -> {
            setVisible(false);
            parentPanel.roleTreeTablePanel.getTree().setEnabled(true);
        });

        tabbedPanel.add(initPermissionKitPanel(), "Наборы ограничений");
        tabbedPanel.add(initIncludedRolesPanel(), "Включает в себя роли");
        tabbedPanel.add(userMenuPanel, "Меню");

        add(new JLabel("Название роли"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
        add(title, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 0), 0, 0));
        add(tabbedPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 0), 0, 0));
        add(okCancel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        userMenuPanel.setData();
    }


    //Вкладка "Включает в себя роли"
    private JPanel initIncludedRolesPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        // Fills the list now so the tab has content before any role is opened; openEditor reloads
        // it again.
        reloadAllRoles();
        panel.add(listIncludedRoles, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }


    private JPanel initPermissionKitPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        reloadPermissionKit();
        panel.add(listPermissionKit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }


    private void reloadPermissionKit() {
        try {
            // Kits come through a RoleService port from the client context, while roles use the
            // parent's roleService; if the fetch throws, the dialog is shown and the previous kit
            // list stays.
            permissionKits = parentPanel.getContext().getPort(RoleService.class).getKitItems();
            ClientUtils.buildList(listPermissionKit.getList(), permissionKits);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }


    //получение всех существующих ролей
    private void reloadAllRoles() {
        try {
            // If the fetch throws, the dialog is shown and roleItems keeps its previous value.
            roleItems = parentPanel.roleService.getRoleItems(true, false);
            ClientUtils.buildList(listIncludedRoles.getList(), roleItems);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }


    //заполнение полей данными выбранной роли
    protected void openEditor(Role role) {
        setVisible(true);
        // The tree stays disabled while the form is open so the selection can't switch to another
        // role mid-edit; save and Cancel enable it again.
        parentPanel.roleTreeTablePanel.getTree().setEnabled(false);
        // Reloading first restores the role that a previous openEditor call removed from
        // roleItems.
        reloadAllRoles();

        currentRole = role;
        if (currentRole == null) {
            currentRole = new Role();
        }

        // Tests the argument, not currentRole, so a new Role gets a blank form with no kits, no
        // children and menu id 0.
        if (role == null) {
            title.setText("");
            listIncludedRoles.setListValues("");
            listPermissionKit.setListValues("");
            userMenuPanel.setSelected(0);
        } else {
            // The edited role is removed from the choices so it cannot list itself as a child.
            roleItems.removeIf(r -> r.getId() == role.getId());
            ClientUtils.buildList(listIncludedRoles.getList(), roleItems);
            title.setText(role.getTitle());
            // Children and kits are selected by id, e.g. children with ids 3 and 7 become the list
            // [3, 7] converted by Utils.toString.
            listIncludedRoles.setListValues(ru.seltevo.common.Utils.toString(role.getChildren().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList())));
            listPermissionKit.setListValues(ru.seltevo.common.Utils.toString(role.getPermissionKits().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList())));
            userMenuPanel.setSelected(role.getMenuId());
        }
        // The form always reopens on the kits tab.
        tabbedPanel.setSelectedIndex(0);
    }


    //Сохранение роли
    protected void save() {
        // These two checks return before currentRole is changed, so rejecting here leaves the role
        // object untouched.
        if (Utils.isBlankString(title.getText())) {
            ClientUtils.showErrorMessageDialog("Укажите название для роли!");
            return;
        }
        List<Integer> selectedPermissionKit = ru.seltevo.common.Utils.toIntegerList(listPermissionKit.getListValues());
        if(Utils.isEmptyCollection(selectedPermissionKit)) {
            ClientUtils.showErrorMessageDialog("Роль должна содержать как минимум один набор ограничений");
            return;
        }

        // From here currentRole is modified even if a later nesting check rejects the save; the
        // form keeps showing these edits.
        currentRole.setTitle(title.getText());

        List<Integer> selectedIncludedRoles = ru.seltevo.common.Utils.toIntegerList(listIncludedRoles.getListValues());
        // Only ids present in roleItems survive, so the edited role itself and any role missing
        // from the last reload are excluded.
        List<RoleItem> selectedRoles = roleItems.stream().filter(role -> selectedIncludedRoles.contains(role.getId())).collect(Collectors.toList());
        RoleItem currentRoleItem = new RoleItem(currentRole.getId(), currentRole.getTitle());

        // The loop and duplicate checks run only for a role whose id is above zero.
        if (currentRole.getId() > 0) {//если обновляется существующая роль
            // false means a selected role has the edited role among its descendants.
            if (!checkIncluded(selectedRoles)) {
                return;
            }
            // true means a selected role is already nested below one of the edited role's
            // children.
            if (checkAlreadyIncluded(currentRoleItem, selectedRoles)) {
                return;
            }
        }

        // Children are sent as Role objects built from only id and title.
        List<Role> childRoles  =  selectedRoles
                .stream()
                .map(ri -> new Role(ri.getId(), ri.getTitle()))
                .collect(Collectors.toList());

        currentRole.setChildren(childRoles);
        currentRole.setMenuId(userMenuPanel.getSelectedId());
        // Kits are rebuilt from the loaded kit list, keeping its order rather than the selection
        // order.
        currentRole.setPermissionKits(permissionKits.stream()
                .filter(k -> selectedPermissionKit.contains(k.getId()))
                .map(k -> new PermissionKit(k.getId(), k.getTitle()))
                .toList());
        // If updateRole fails, the error is shown and the editor stays open with its edits.
        try {
            parentPanel.roleService.updateRole(currentRole);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return;
        }
        setVisible(false);
        // After a successful update the form closes, the tree is unlocked and reloaded, and
        // subscribers learn which role changed.
        parentPanel.roleTreeTablePanel.getTree().setEnabled(true);
        parentPanel.performAction("refresh");
        EventBus.publish(new RoleUpdateEvent(currentRole.getId(), 0));
    }


    //Если included не содержит в себе текущей роли, то return true, иначе отображает ошибку
    private boolean checkIncluded(List<RoleItem> included) {

        //Рекурсивная проверка детей
        for (RoleItem includedRole : included) {

            // Walks the selected roles' descendants depth first; false means some descendant is
            // the edited role, which would make the hierarchy loop. Example: editing role 5 and
            // selecting B whose child C has child 5: B's child ids [C] lack 5, so the call
            // recurses on [C], finds 5 and names C in the error.
            List<RoleItem> childRoles = includedRole.getChildren();
            if (Utils.isEmptyCollection(childRoles)) {
                continue;
            }

            List<Integer> ids = childRoles.stream()
                    .mapToInt(Id::getId)
                    .boxed()
                    .collect(Collectors.toList());

            if (ids.contains(currentRole.getId())) {
                ClientUtils.showErrorMessageDialog("Нельзя в текущую роль добавить роль \"" + includedRole.getTitle() + "\", т.к. текущая роль является дочерней для неё");
                return false;
            } else if (!checkIncluded(childRoles)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns true and shows an error when a selected role already sits among the children of one
     * of role's children, or deeper, recursing down each child. Example: role has child B and B
     * has child D; selecting D reports that D is already contained in B. Direct children of role
     * itself are not compared.
     */
    private boolean checkAlreadyIncluded(RoleItem role, List<RoleItem> selectedRoles) {

        List<RoleItem> childsOfRole = role.getChildren()
                .stream()
                .map(a -> new RoleItem(a.getId(), a.getTitle()))
                .collect(Collectors.toList());

        // A role with no children has nothing to compare, so the search ends here.
        if (Utils.isEmptyCollection(childsOfRole)) {
            return false;
        }


        for (RoleItem childRole : childsOfRole) {

            List<RoleItem> innerOfChildRoles = childRole.getChildren();

            for (RoleItem innerOfChildRole : innerOfChildRoles) {
                for (RoleItem selectedRole : selectedRoles) {
                    if (innerOfChildRole.getId() == selectedRole.getId()) {
                        ClientUtils.showErrorMessageDialog("Роль \"" + selectedRole.getTitle() + "\" уже содержится в роли \"" + childRole.getTitle() + "\"");
                        return true;
                    }
                }
            }

            // Recursing repeats the comparison one level down, so nesting at every depth is
            // covered.
            boolean checkResult = checkAlreadyIncluded(childRole, selectedRoles);
            if (checkResult) {
                return true;
            }
        }

        return false;
    }
}
