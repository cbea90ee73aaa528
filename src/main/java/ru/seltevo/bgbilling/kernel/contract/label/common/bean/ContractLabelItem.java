/*
 * Holds one node of the contract group and label tree: its parent id, kind, number of linked
 * contracts, selection flag, sort position, comment, edit-lock flag and an optional list of child
 * nodes. Its getters are published as XML attributes, so the node and its flags travel through the
 * web service. Nodes sort by sortPosition alone. The nested single-use Builder fills fields
 * directly for code that creates nodes from database rows or as fixed roots.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.TreeNode;

public class ContractLabelItem extends IdTitle implements TreeNode<ContractLabelItem>, Comparable<ContractLabelItem> {

    /**
     * -1 until set through the setter or the Builder, so a node not yet placed in the tree is
     * marked by a negative parent.
     */
    private int parentId = -1;
    private int contractLinkCount = 0;
    private boolean selected = false;
    private ContractLabelType contractLabelType = null;
    /**
     * Stays null until addChild or setChildren runs, so getChildren can return null for a leaf.
     */
    private List<ContractLabelItem> children;
    private int sortPosition;
    private String comment;
    private boolean forbiddenEdit;

    @XmlAttribute
    public int getParentId() {
        return parentId;
    }

    public void removeChild(final ContractLabelItem child) {
        children.remove(child);
    }

    public boolean isEmpty() {
        // A null list counts as empty, just like a list that has had all its children removed.
        return children == null || children.isEmpty();
    }

    public void addChild(final ContractLabelItem child) {
        // The child list is created only when the first child arrives, which keeps leaves without
        // a list object.
        if (children == null) {
            children = new ArrayList<ContractLabelItem>();
        }
        children.add(child);
    }

    public void setChildren(final List<ContractLabelItem> children) {
        this.children = children;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @XmlAttribute
    public int getContractLinkCount() {
        return contractLinkCount;
    }

    public void setContractLinkCount(int contractLinkCount) {
        this.contractLinkCount = contractLinkCount;
    }

    @XmlAttribute
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @XmlAttribute
    public ContractLabelType getContractLabelType() {
        return contractLabelType;
    }

    public void setContractLabelType(ContractLabelType contractLabelType) {
        this.contractLabelType = contractLabelType;
    }

    @Override
    public List<ContractLabelItem> getChildren() {
        return children;
    }

    @XmlAttribute
    public int getSortPosition() {
        return sortPosition;
    }

    public void setSortPosition(final int sortPosition) {
        this.sortPosition = sortPosition;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlAttribute
    public boolean isForbiddenEdit() {
        return forbiddenEdit;
    }

    public void setForbiddenEdit(boolean forbiddenEdit) {
        this.forbiddenEdit = forbiddenEdit;
    }

    @Override
    public int compareTo(final ContractLabelItem o) {
        // Ascending by sortPosition: for example, a node at 2 compared with one at 5 gives -1, so
        // it comes first; equal positions give 0 and keep the order they already had in a stable
        // sort.
        if (this.getSortPosition() > o.getSortPosition()) {
            return 1;
        }
        if (this.getSortPosition() < o.getSortPosition()) {
            return -1;
        }
        return 0;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ContractLabelItem item;

        private Builder() {
            this.item = new ContractLabelItem();
        }

        public Builder setId(final int value) {
            // Setters write the inherited id and title fields and other fields directly, without
            // going through the instance setters.
            item.id = value;
            return this;
        }

        public Builder setParentId(final int parentId) {
            item.parentId = parentId;
            return this;
        }

        public Builder setTitle(final String title) {
            item.title = title;
            return this;
        }

        public Builder setContractLabelType(final ContractLabelType contractLabelType) {
            item.contractLabelType = contractLabelType;
            return this;
        }

        public Builder setSortPosition(final int sortPosition) {
            item.sortPosition = sortPosition;
            return this;
        }

        public Builder setComment(final String comment) {
            item.comment = comment;
            return this;
        }

        public Builder setForbiddenEdit(final boolean forbiddenEdit) {
            item.forbiddenEdit = forbiddenEdit;
            return this;
        }

        public Builder setSelected(final boolean selected) {
            item.selected = selected;
            return this;
        }

        public ContractLabelItem build() {
            // Returns the built item and then drops the builder's reference, so each builder makes
            // one item and must not be used again after build.
            try {
                return item;
            } finally {
                item = null;
            }
        }
    }
}
