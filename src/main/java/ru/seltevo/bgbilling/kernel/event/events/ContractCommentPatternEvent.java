package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос шаблона комментария договора: обработчик может заменить шаблон.
 */
@XmlRootElement
public class ContractCommentPatternEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractCommentPatternEvent.class );

    private String commentPattern;

    protected ContractCommentPatternEvent()
    {
    }

    public ContractCommentPatternEvent( int contractId, String commentPattern )
    {
        super( 0, contractId, -1 );
        this.commentPattern = commentPattern;
    }

    public String getCommentPattern()
    {
        return commentPattern;
    }

    public void setCommentPattern( String commentPattern )
    {
        this.commentPattern = commentPattern;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; commentPattern: " ).append( commentPattern );
    }
}
