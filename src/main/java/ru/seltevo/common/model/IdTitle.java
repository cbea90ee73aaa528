/*
 * Entity with an id and a display title, exposed to XML and JPA through its getters; its GUI title
 * is simply the title. Instances are made with a constructor, by copying, or through a single-use
 * Builder obtained from IdTitleBuilder.get().
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;

@XmlType(name = "idTitle")
@XmlSeeAlso({Id.class})
public class IdTitle  extends Id implements ListItem, GuiTitlable
{
    // Single shared entry with id 0 that stands for a nothing-selected choice.
    public static final IdTitle NO_SELECT = new IdTitle( 0, "=====" );
	
	/**
     * Заголовок объекта.
     */
    @XmlTransient
    protected String title;

    /**
     * Конструктор по умолчанию.
     */
    public IdTitle()
    {
        super();
    }

    /**
     * @param id идентификатор объекта.
     * @param title заголовок объекта.
     */
    public IdTitle(int id, String title)
    {
        this.id = id;
        this.title = title;
    }

    @Override
    @XmlAttribute
    @Column(name = "title")
    public String getTitle()
    {
        return title;
    }

    @Column(name = "title") 
    public IdTitle setTitle( String value )
    {
        title = value;
        return this;
    }
    
    @Override 
    public String toString()
    {
        return "id=" + id + "; title=" + title;
    }

    @Override
    @XmlTransient
    public String getGuiTitle()
    {
        return title;
    }
    
    public IdTitle toIdTitle()
    {
        // Builds a plain IdTitle even when called on a subclass, keeping only the id and the
        // title.
        return new IdTitle(id, title);
    }
    
    public void copyTo( IdTitle idTitle )
    {
        super.copyTo( idTitle );
        idTitle.setTitle( this.title );
    }
    
    public <T extends IdTitle> T to(Class<T> clazz)
    {
        // Only casts this, with no conversion; the cast is unchecked, so a class mismatch shows up
        // only where the result is used as T.
        return (T)this;
    }
    

    /**
     * Строитель для создания объекта IdTitle.
     */
    public static class Builder
    {
        private IdTitle idTitle;

        private Builder()
        {
            this.idTitle = new IdTitle();
        }

        public Builder setId(int id)
        {
            idTitle.setId(id);
            return this;
        }

        public Builder setTitle(String title)
        {
            idTitle.setTitle(title);
            return this;
        }

        public IdTitle build()
        {
            try
            {
                // The field is cleared after it is returned, which makes the builder single-use: a
                // second build returns null, and a setter called after build throws
                // NullPointerException.
                return idTitle;
            }
            finally
            {
                this.idTitle = null;
            }
        }
    }

    /**
     * Фабрика строителей для создания объекта IdTitle.
     */
    public static class IdTitleBuilder
    {
        public static Builder get()
        {
            return new Builder();
        }
    }
}
