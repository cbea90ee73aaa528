/*
 * Base dialog that is owned by the client's main frame and reports how it was closed through a
 * result string, which starts as CANCEL. Escape anywhere in the window sets CANCEL and disposes
 * the dialog. Subclasses set result, override setData, and use the positioning and help helpers.
 */
package ru.seltevo.common.client;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.help.HelpViewer;
import ru.seltevo.bgbilling.client.util.ClientSetup;

public class BGDialog
    extends JDialog
{
    public final static String OK = "ok";
    public final static String CANCEL = "cancel";

    private ClientContext context;

    /**
     * Stays CANCEL unless a subclass sets OK before hiding the dialog.
     */
    protected String result = CANCEL;

    protected ClientSetup setup = null;

    public BGDialog()
    {
        this(null);
    }

    public BGDialog(ClientContext context)
    {
        this(context, null, null);
    }

    public BGDialog(ClientContext context, String title, Dialog.ModalityType modalityType)
    {
        // With a null modality type, AWT treats the dialog as modeless.
        super(BGClientBase.getFrame(), title, modalityType);

        setup = ClientSetup.getInstance();

        getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");

        // Bound with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever child has focus.
        getRootPane().getActionMap().put("ESCAPE", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                result = CANCEL;
                setVisible(false);
                dispose();
            }

        });

        this.context = context;
    }

    public ClientContext getContext()
    {
        if(context != null)
        {
            return context;
        }
        else
        {
            // Lazy fallback: the global context, or else an empty context, so callers never get
            // null.
            context = ClientContext.get();
            if(context == null)
            {
                context = new ClientContext(null, 0, 0, null, null);
            }
            return context;
        }
    }

    // implemented in children

    public void setData()
    {}

    public void moveWindowToCenterScreen()
    {
        setLocationRelativeTo(BGClientBase.getFrame());
    }

    /**
     * Aligns this dialog's bottom-right corner with the other window's, offset by the shifts. A
     * window at (100,100) sized 400x300 and a 200x100 dialog with no shift give (300,300).
     */
    protected void moveWindowRelative(Window window, int shiftX, int shiftY)
    {
        Dimension _CurrentSize = getSize();

        Point posWindow = window.getLocation();
        Dimension _WindowSize = window.getSize();
        setLocation(
                posWindow.x + _WindowSize.width + shiftX - _CurrentSize.width,
                posWindow.y + _WindowSize.height + shiftY - _CurrentSize.height);
    }

    protected void openHelp(String id)
    {
        new HelpViewer(this, id).setVisible(true);
    }

    public String showDialog()
    {
        // For a modal dialog this call blocks until the dialog is hidden, so the returned result
        // reflects how it was closed.
        setVisible(true);
        return this.result;
    }
}
