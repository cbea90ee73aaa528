/*
 * Payment-type directory entry. Its id, title, type, editable flag and parent id live in
 * BalanceBaseType. The annotation ties it to its modification event and its service. The Builder
 * fills one instance and gives it up in build().
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.bgbilling.kernel.contract.balance.common.event.PaymentTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;

/**
 * Тип платежа.
 */
@DirectoryItem( eventClass = PaymentTypeModifiedEvent.class, serviceClass = PaymentService.class )
public class PaymentType
    extends BalanceBaseType
{
    public PaymentType()
    {
        super();
    }

    public PaymentType( int id, String title, int type, boolean editable, Integer parentId )
    {
        super( id, title, type, editable, parentId );
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The one instance being filled; it is cleared by build().
         */
        private PaymentType type = new PaymentType();

        private Builder()
        {
        }

        public Builder setId( int value )
        {
            type.id = value;
            return this;
        }

        public Builder setTitle( String title )
        {
            type.title = title;
            return this;
        }

        public Builder setType( int type )
        {
            // The parameter named type hides the field, so the field is reached as this.type and
            // the value is set through setType.
            this.type.setType( type );
            return this;
        }

        public Builder setEditable( boolean editable )
        {
            this.type.editable = editable;
            return this;
        }

        public Builder setParentId( Integer parentId )
        {
            this.type.parentId = parentId;
            return this;
        }

        public PaymentType build()
        {
            // The return value is fixed before finally clears the field, so build returns the
            // object once. Any setter or second build called afterwards finds type null and throws
            // NullPointerException or returns null.
            try
            {
                return type;
            }
            finally
            {
                type = null;
            }
        }

    }
}
