/*
 * Describes a user group: its id, title and comment, a linked menu id, contract-group settings,
 * and two lists of rule strings, one for object parameters and one for contract parameters. Every
 * setter returns this, so calls can be chained while a group is built. The id, title, comment and
 * contract-group fields are exposed as XML attributes; the two lists are not.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;

import ru.seltevo.common.model.ListItem;

public final class Group
    implements ListItem
{
    private int id;
    /**
     * Starts at -1 so a new group has no menu until setMenuId is called.
     */
    private int menuId = -1;
    private String title;
    /**
     * Defaults to an empty string, so getComment returns null only if null is set explicitly.
     */
    private String comment = "";

    private long contractGroups;
    private int contractGroupsMode;

    /**
     * Setters store the list reference as given, so later changes to that list show through the
     * getter.
     */
    private List<String> ruleAccessObjectParameter;
    private List<String> ruleAccessContractParameter;

    public List<String> getRuleAccessObjectParameter()
    {
        return ruleAccessObjectParameter;
    }

    public Group setRuleAccessObjectParameter(List<String> ruleAccessObjectParameter)
    {
        this.ruleAccessObjectParameter = ruleAccessObjectParameter;
        return this;
    }

    public List<String> getRuleAccessContractParameter()
    {
        return ruleAccessContractParameter;
    }

    public Group setRuleAccessContractParameter(List<String> ruleAccessContractParameter)
    {
        this.ruleAccessContractParameter = ruleAccessContractParameter;
        return this;
    }

    @XmlAttribute
    public long getContractGroups() {
        return contractGroups;
    }

    public Group setContractGroups(long contractGroups) {
        this.contractGroups = contractGroups;
        return this;
    }

    @XmlAttribute
    public int getContractGroupsMode() {
        return contractGroupsMode;
    }

    public Group setContractGroupsMode(int contractGroupsMode) {
        this.contractGroupsMode = contractGroupsMode;
        return this;
    }

    @Override
    @XmlAttribute
    public int getId() {
        return id;
    }

    public Group setId(int id) {
        this.id = id;
        return this;
    }

    @Override
    @XmlAttribute
    public String getTitle() {
        return title;
    }

    public Group setTitle(String title) {
        this.title = title;
        return this;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public Group setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Идентификатор меню, которое связано с этой группой
     * @return идентификатор меню, или -1 если меню не задано
     */
    public int getMenuId() {
        return menuId;
    }

    public Group setMenuId(int menuId) {
        this.menuId = menuId;
        return this;
    }
}
