package ru.seltevo.common.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;

/**
 * Многострочное текстовое поле с прокруткой в рамке с заголовком.
 */
public class BGControlPanelTextArea
    extends JPanel
{
    private final JTextArea textArea = new JTextArea();

    public BGControlPanelTextArea()
    {
        this( null );
    }

    /**
     * @param title заголовок рамки, null - без заголовка
     */
    public BGControlPanelTextArea( String title )
    {
        super( new BorderLayout() );
        textArea.setLineWrap( true );
        textArea.setWrapStyleWord( true );
        add( new JScrollPane( textArea ), BorderLayout.CENTER );
        if( title != null )
        {
            setTitle( title );
        }
    }

    public void setTitle( String title )
    {
        setBorder( new BGTitleBorder( title ) );
    }

    public JTextArea getJTextArea()
    {
        return textArea;
    }

    public String getText()
    {
        return textArea.getText();
    }

    public void setText( String text )
    {
        textArea.setText( text );
        textArea.setCaretPosition( 0 );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        textArea.setEditable( enabled );
    }
}
