package ru.seltevo.bgbilling.kernel.tools.client;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.function.Async;

public class ToolDialog
        extends BGDialog
{
    private static final String COMMAND_EXEC = "exec:";

    /** на основе {@link JTextPane} - можно задавать тип содержимого, например */
    private final JTextPane textArea = new JTextPane();
    private final BGButton button = new BGButton( "\u0417\u0430\u043a\u0440\u044b\u0442\u044c" );

    public ToolDialog( ClientContext context )
    {
        // вычисление положения окна в зависимости от разрешения
        GraphicsEnvironment localEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice graphicsDevice = localEnv.getDefaultScreenDevice();
        DisplayMode displayMode = graphicsDevice.getDisplayMode();
        int width = displayMode.getWidth();
        int height = displayMode.getHeight();

        add( getPanel() );
        pack();

        setMinimumSize(new Dimension( 500, 400 ));
        setLocation( width > 0 ? width >>> 1 : 0,
                     height > 0 ? height >>> 1 : 0);
        setLocationRelativeTo( BGClient.getFrame() );
    }

    public JPanel getPanel()
    {
        textArea.setFont( new Font("Monospaced",Font.PLAIN,12) );
        textArea.setText( "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043e\u0442\u0432\u0435\u0442\u0430..." );
        textArea.setEditable( false );

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add( button, BorderLayout.SOUTH );

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add( BGSwingUtilites.wrapEmptyBorder( new JScrollPane( textArea ), true ), BorderLayout.CENTER);
        mainPanel.add( buttonPanel, BorderLayout.SOUTH );
        return mainPanel;
    }

    //
    // логика
    //

    /** Обработчик завершения выполнения команды. */
    public void handler( String result, Throwable ex )
    {
        SwingUtilities.invokeLater( () -> {
            if( ex != null )
            {
                Throwable t = ex;
                // получаем корневую причину от асинхронного вызова
                if( t instanceof CompletionException )
                {
                    t = t.getCause();
                }

                // получаем корневую причину от веб-сервисов
                if( t instanceof SOAPFaultException && t.getCause() != null )
                {
                    t = t.getCause();
                }
                if( t instanceof BGRuntimeException )
                {
                    t = t.getCause();
                }

                // показываем текст ошибки и стэк, если тип ошибки не "сообщение"
                if( t instanceof BGMessageException )
                {
                    textArea.setText( t.getMessage() );
                }
                else if( t instanceof BGIllegalAccessException )
                {
                    textArea.setText( t.getMessage() );
                }
                else
                {
                    textArea.setText( BGException.printStackTraceToString( t ) );
                }

                // показываем диалог, если не показан
                if( !isShowing() )
                {
                    showDialog();
                }
            }
            else if( Utils.notBlankString( result ) )
            {
                if( result.startsWith( "browse:" ) )
                {
                    String url = result.substring( "browse:".length() );
                    browse( url );
                    dispose();
                }
                else if( result.startsWith( "telnet:" ) )
                {
                    String telnet = result.substring( "telnet:".length() );
                    telnet( telnet );
                    dispose();
                }
                else if( result.startsWith( "ping:" ) )
                {
                    String telnet = result.substring( "ping:".length() );
                    ping( telnet );
                    dispose();
                }
                else if( result.startsWith( COMMAND_EXEC ) )
                {
                    String command = result.substring( COMMAND_EXEC.length() );
                    exec( command );
                    dispose();
                }
                else
                {
                    if( result.startsWith( "<html>" ) )
                    {
                        textArea.setContentType( "text/html" );
                    }
                    textArea.setText( result );

                    if( !isShowing() )
                    {
                        showDialog();
                    }
                }
            }
        } );
    }

    /** Обработчик результата выполнения команды. */
    public void setFuture( Async<String> future  )
    {
        button.addActionListener( a -> {
            dispose();
            // показываем уведомление
            if( !future.getFuture().isDone() )
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                              "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u0435 \u043e\u043a\u043d\u0430 \u043d\u0435 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u044b!",
                              "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435",
                              JOptionPane.WARNING_MESSAGE);
            }
        } );

        // ждём результата не более 5 сек
        String result = null;
        try
        {
            result = future.getFuture().get( 5, TimeUnit.SECONDS );
            if( Utils.notBlankString( result ) && !isShowing() )
            {
                showDialog();
            }
        }
        // если нет результата - показываем диалог
        catch( TimeoutException e )
        {
            if( !isShowing() )
            {
                showDialog();
            }
        }
        catch( InterruptedException ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        catch( ExecutionException ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    //
    // дополнительные операции
    //

    /** Открывает telnet-подключение к указанному хосту и порту. */
    public void telnet( String telnet )
    {
        try
        {
            int port = 21;

            int index = telnet.lastIndexOf( ' ' );
            if( index > 0 )
            {
                port = Utils.parseInt( telnet.substring( index + 1 ), port );
                telnet = telnet.substring( 0, index );
            }

            ClientUtils.openTelnet( telnet, port );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /** Запускает команду <code>ping</code>. */
    public void ping( String host )
    {
        try
        {
            // определяем тип OC
            boolean win = System.getProperty( "os.name" ).toLowerCase().contains( "win" );

            String cmd;
            if( win )
            {
                cmd = "ping -t " + host;
            }
            else
            {
                cmd = "ping " + host;
            }
            ClientUtils.openTerminal( cmd );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /** Открывает URL в браузере. */
    public void browse( String url )
    {
        try
        {
            ClientUtils.openBrowser( new URI(url) );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /** Выполняет указанную команду. */
    public void exec( String command )
    {
        try
        {
            ClientUtils.exec( command );
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }
}
