/*
 * Menu entry passed through the web-menu service. It extends IdTitle with default and selected
 * flags and a count. It can be filled through setters, or once through the nested Builder, which
 * writes the inherited id and title fields directly and never sets count.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import ru.seltevo.common.model.IdTitle;

public class WebMenuItem extends IdTitle
{
    private boolean _default = false;
    private boolean _selected = false;
    private int count = 0;

    public boolean isDefault()
    {
        return _default;
    }

    public void setDefault( boolean default1 )
    {
        this._default = default1;
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public void setSelected( boolean selected )
    {
        this._selected = selected;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount( int count )
    {
        this.count = count;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The instance being assembled; build hands it out and then clears this reference.
         */
        private WebMenuItem item = new WebMenuItem();

        private Builder()
        {
        }

        public Builder setId( int value )
        {
            this.item.id = value;
            return this;
        }

        public Builder setTitle( String title )
        {
            this.item.title = title;
            return this;
        }

        public Builder setDefault( boolean value )
        {
            this.item._default = value;
            return this;
        }

        public Builder setSelected( boolean selected )
        {
            this.item._selected = selected;
            return this;
        }

        /**
         * Возвращает собранный объект; повторно билдер использовать нельзя.
         */
        public WebMenuItem build()
        {
            // The finally block nulls item after the return value is taken, so a builder works
            // only once: later setters throw NullPointerException and a second build returns null.
            try
            {
                return this.item;
            }
            finally
            {
                this.item = null;
            }
        }
    }
}
