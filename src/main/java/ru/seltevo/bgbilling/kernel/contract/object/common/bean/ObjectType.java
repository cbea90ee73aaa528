/*
 * Describes an object type: id and title from IdTitle plus nameMakros, a list of module ids, a
 * comment and a hidden flag. Getters marked @XmlAttribute are written by JAXB as XML attributes;
 * the module list getter is unmarked. Builder fills one new instance directly and hands it over on
 * build, after which that builder can no longer be used.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

public class ObjectType
    extends IdTitle
{
    private String nameMakros;
    private List<Integer> moduleList;
    private String comment = null;
    /**
     * Starts true, so a type made by the constructor or by the builder is hidden unless
     * setHidden(false) is called.
     */
    private boolean hidden = true;

    @XmlAttribute
    public String getNameMakros()
    {
        return nameMakros;
    }

    public void setNameMakros( String nameMakros )
    {
        this.nameMakros = nameMakros;
    }

    /**
     * Returns the stored list itself, and both setters store the caller's list reference, so
     * changes made through either reference show in this object.
     */
    public List<Integer> getModuleList()
    {
        return moduleList;
    }

    public void setModuleList( List<Integer> moduleList )
    {
        this.moduleList = moduleList;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    @XmlAttribute
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Each call returns a new Builder holding its own new ObjectType.
     */
    public static ObjectType.Builder builder()
    {
        return new ObjectType.Builder();
    }

    public static class Builder
    {
        private ObjectType objectType;

        private Builder() {
            objectType = new ObjectType();
        }

        public ObjectType.Builder setId( int id ) {
            // Id and title are the inherited fields, assigned directly.
            objectType.id = id;
            return this;
        }

        public ObjectType.Builder setTitle( String title ) {
            objectType.title = title;
            return this;
        }

        public ObjectType.Builder setNameMakros( String nameMakros ) {
            objectType.nameMakros = nameMakros;
            return this;
        }

        public ObjectType.Builder setComment( String comment ) {
            objectType.comment = comment;
            return this;
        }

        public ObjectType.Builder setHidden( boolean hidden ) {
            objectType.hidden = hidden;
            return this;
        }

        public ObjectType.Builder setModuleList( List<Integer> moduleList ) {
            objectType.moduleList = moduleList;
            return this;
        }

        /**
         * The finally block clears the reference after the return value is taken, so a second
         * build returns null and a setter called after build throws NullPointerException.
         */
        public ObjectType build() {
            try {
                return objectType;
            } finally {
                objectType = null;
            }
        }
    }
}
