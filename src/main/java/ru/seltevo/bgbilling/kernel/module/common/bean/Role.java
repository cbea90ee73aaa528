/*
 * Holds a role with its child roles, permission kits and menu id, and exposes the children as a
 * tree node. Both lists start empty rather than null. The setters and the builder store the
 * caller's list reference as given. The builder writes fields directly on one new Role and hands
 * it over once in build.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.TreeNode;

/**
 * Набор данных роли
 */
public class Role extends IdTitle implements TreeNode<Role> {
    /** дочерние роли */
    private List<Role> children = new ArrayList<Role>();
    /** список наборов привилегий */
    private List<PermissionKit> permissionKits = new ArrayList<PermissionKit>();
    /** идентификатор меню */
    private int menuId;

    public Role() {
    }

    public Role( int id, String title ) {
        super(id, title);
    }


    @Override
    public List<Role> getChildren() {
        return children;
    }

    public void setChildren(List<Role> children) {
        this.children = children;
    }

    public List<PermissionKit> getPermissionKits() {
        return permissionKits;
    }

    public void setPermissionKits(List<PermissionKit> permissionKits) {
        this.permissionKits = permissionKits;
    }

    @XmlAttribute
    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Role role = null;

        /**
         * Each builder owns a fresh role whose lists stay empty and menu id stays 0 unless set.
         */
        private Builder() {
            role = new Role();
        }

        public Builder setId( int id ) {
            role.id = id;
            return this;
        }

        public Builder setTitle( String title ) {
            role.title = title;
            return this;
        }

        public Builder setMenuId( int menuId ) {
            role.menuId = menuId;
            return this;
        }

        public Builder setPermissionKits( List<PermissionKit> permissionKits ) {
            role.permissionKits = permissionKits;
            return this;
        }

        public Builder setChildren( List<Role> children ) {
            role.children = children;
            return this;
        }

        /**
         * The finally block clears the field after the return value is taken. A builder therefore
         * yields one role, and any setter or second build afterwards hits a null role: setters
         * throw NullPointerException and build returns null.
         */
        public Role build() {
            try {
                return role;
            } finally {
                role = null;
            }
        }
    }
}
