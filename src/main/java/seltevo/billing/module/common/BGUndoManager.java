package seltevo.billing.module.common;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Отмена и повтор правки текста: Ctrl+Z - отменить, Ctrl+Y (Ctrl+Shift+Z) - повторить.
 * Изменения оформления текста (подсветка) не запоминаются.
 */
public class BGUndoManager
    extends UndoManager
{
    @Override
    public void undoableEditHappened( UndoableEditEvent e )
    {
        UndoableEdit edit = e.getEdit();
        if( edit instanceof DocumentEvent && ((DocumentEvent)edit).getType() == DocumentEvent.EventType.CHANGE )
        {
            return;
        }
        super.undoableEditHappened( e );
    }

    /**
     * Подключает менеджер к документу компонента и назначает клавиши отмены/повтора.
     */
    public void setActionUndoAndRedo( final JTextComponent component )
    {
        component.getDocument().addUndoableEditListener( this );
        component.addPropertyChangeListener( "document", e -> {
            if( e.getOldValue() instanceof javax.swing.text.Document )
            {
                ((javax.swing.text.Document)e.getOldValue()).removeUndoableEditListener( this );
            }
            if( e.getNewValue() instanceof javax.swing.text.Document )
            {
                ((javax.swing.text.Document)e.getNewValue()).addUndoableEditListener( this );
            }
            discardAllEdits();
        } );

        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        component.getActionMap().put( "bgUndo", new AbstractAction( "Undo" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    if( canUndo() )
                    {
                        undo();
                    }
                }
                catch( CannotUndoException ex )
                {
                }
            }
        } );
        component.getActionMap().put( "bgRedo", new AbstractAction( "Redo" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    if( canRedo() )
                    {
                        redo();
                    }
                }
                catch( CannotRedoException ex )
                {
                }
            }
        } );
        component.getInputMap( JComponent.WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_Z, mask ), "bgUndo" );
        component.getInputMap( JComponent.WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_Y, mask ), "bgRedo" );
        component.getInputMap( JComponent.WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_Z, mask | InputEvent.SHIFT_DOWN_MASK ), "bgRedo" );
    }
}
