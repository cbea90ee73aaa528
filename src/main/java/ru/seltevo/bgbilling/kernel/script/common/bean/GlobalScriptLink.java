/*
 * Script link bean with an id and title from IdTitle plus a class name. It is filled either
 * through its setter or through the one-shot Builder: builder() makes a Builder holding an empty
 * link, each Builder setter writes one field and returns the same Builder for chaining, and
 * build() hands the link out once.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

public class GlobalScriptLink extends IdTitle 
{
    private String className;

    public void setClassName( String className )
    {
        this.className = className;
    }
    
    public String getClassName()
    {
        return className;
    }
    
    public static Builder builder()
    {
        return new Builder();
    }
    
    static public class Builder {
		private GlobalScriptLink scriptLink;
		
		private Builder() {
			scriptLink = new GlobalScriptLink();
		}
		
		/**
		 * After build() the held link is null, so any further setter call throws
		 * NullPointerException instead of changing the link already returned.
		 */
		public Builder setId( int value ) {
			scriptLink.id = value;
			return this;
		}

		public Builder setTitle( String title ) {
			scriptLink.title = title;
			return this;
		}

		public Builder setClassName( String className ) {
			scriptLink.className = className;
			return this;
		}

		public GlobalScriptLink build() {
			try {
				return scriptLink;
			} finally {
				// После вызова метода build()
				// устанавливаем поле шаблона в NULL, чтобы нельзя было повторно 
				// использовать Builder.
				scriptLink = null;
			}
		}
	}
}
