/*
 * Bottom-placed tabbed pane that holds contract editors and other tab panels, always with the
 * closable tab UI. A right-click on a tab opens a popup menu, built once, for copying the current
 * tab or closing tabs. Selecting a tab whose id starts with "contract_" records a contract-history
 * update through ContractService, handed to Async.ofWithTry. While no tabs are open it paints
 * either a tiled background image or the look-and-feel panel colour, depending on the client
 * setting "bg.enable". getContracts turns the open contract tabs back into id/title/comment beans
 * by parsing the number that follows the id prefix.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.ClosableTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TabbedPaneUI;

import ru.seltevo.bgbilling.client.action.ActionCloseContracts;
import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.Async;

public class ContractTabbedPane
    extends BGTabbedPane
{
    private Image image = null;
    private JPopupMenu popupMenu = null;
    final ContractTabbedPane contractTabbedPane = this;

    public ContractTabbedPane()
    {
        // Places the tabs at the bottom and sets up the background before the listeners are
        // attached.
        super( SwingConstants.BOTTOM);
        init();

        setFocusable( false);

        addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent event)
            {
                // The menu opens only when the right-click lands on a tab, since tabForCoordinate
                // returns -1 anywhere else.
                if( SwingUtilities.isRightMouseButton( event))
                {
                    int index = getUI().tabForCoordinate( ContractTabbedPane.this, event.getX(), event.getY());
                    if( index >= 0)
                        getPopupMenu().show( ContractTabbedPane.this, event.getX(), event.getY());
                }
            }
        });

        addChangeListener( event ->
        {
            ContractTabbedPane tabbedPane = (ContractTabbedPane) event.getSource();
            Component component = tabbedPane.getSelectedTab();
            if( component != null && component instanceof BGTabPanel)
            {
                String panelId = ((BGTabPanel)component).getTabId();
                // Only tabs whose id carries the "contract_" prefix lead to a history update.
                if( !panelId.startsWith( "contract_"))
                    return;

                contractHistory( ((BGTabPanel) component).getContext());
            }
        });
    }

    private void contractHistory( final ClientContext clientContext)
    {
        int contractId = clientContext.getContractId();
        // Non-positive contract ids are skipped, so no service call is made for them.
        if( contractId <= 0)
            return;

        final ContractService contractService = clientContext.getPort( ContractService.class);

        Async.ofWithTry( () -> contractService.updateContractHistoryRecord( contractId));
    }

    /**
     * Оформление
     */
    private void init()
    {
        // With "bg.enable" set to "0" the pane takes the look-and-feel "Panel.background" colour,
        // if one is defined. Any other value, including the default "1", loads the background
        // image resource.
        if("0".equals( ClientSetup.getInstance().get("bg.enable", "1")) )
        {
            Color clr = UIManager.getColor("Panel.background");
            if( clr != null)
                setBackground( clr);
        }
        else
            setImage( "/img/background.gif");
    }

    /**
     * The preferred size follows the image size. AWT reports -1 for a dimension that is not yet
     * known.
     */
    public void setImage( java.awt.Image image)
    {
        this.image = image;
        if( image != null)
            setPreferredSize( new Dimension( image.getWidth( this), image.getHeight( this)));
    }

    public void setImage( URL url)
    {
        // MediaTracker blocks until the image is fully loaded, so its width and height are known
        // before sizing. If the wait is interrupted, the image is dropped.
        MediaTracker mt = new MediaTracker( this);
        image = getToolkit().createImage( url);
        mt.addImage( image, 1);
        try
        {
            mt.waitForAll();
        }
        catch( InterruptedException e)
        {
            image = null;
        }

        if( image != null)
            setPreferredSize( new Dimension( image.getWidth( this), image.getHeight( this)));
    }

    public void setImage( String path)
    {
        // The path is resolved as a classpath resource. A missing resource leaves the current
        // image unchanged.
        URL url = ContractTabbedPane.class.getResource( path);

        if( url != null)
            setImage( url);
    }

    public void paint( Graphics g)
    {
        // Once any tab exists, normal tabbed-pane painting is used; the background fill and tiling
        // apply only to an empty pane.
        if( this.getComponentCount() > 0)
        {
            super.paint( g);
            return;
        }

        g.setColor( getBackground());
        g.fillRect( 0, 0, getWidth(), getHeight());

        if( image == null)
            return;

        int w = image.getWidth( this);
        int h = image.getHeight( this);

        // Tiles the image from the top-left corner in image-sized steps. For example, a 100x50
        // image on a 250x120 pane is drawn at x=0,100,200 and y=0,50,100, nine times in all.
        for( int x = 0; x < getWidth(); x += w)
            for( int y = 0; y < getHeight(); y += h)
                g.drawImage( image, x, y, this);
    }

    public void setUI( TabbedPaneUI ui)
    {
        // The argument is ignored and ClosableTabbedPaneUI is always installed, so look-and-feel
        // updates keep the closable tabs.
        super.setUI( new ClosableTabbedPaneUI());
    }

    /**
     * Возвращает список вкладок
     */
    public List<JPanel> getTabList()
    {
        // Copies the array from getTabs into a new list in tab order.
        List<JPanel> list = new ArrayList<JPanel>();
        JPanel[] components = getTabs();
        for( int index = 0; index < components.length; index++)
            list.add( components[index]);

        return list;
    }

    /**
     * Устанавливает список вкладок
     */
    public void setTabList( List<JPanel> list)
    {
        if( list == null)
            return;

        // Only AbstractTabPanel instances are added, keyed by their tab id. Any other panel in the
        // list is skipped without notice.
        for( JPanel tab : list)
            if( tab instanceof AbstractTabPanel)
                super.addTab( ((AbstractTabPanel)tab).getTabId(), (AbstractTabPanel)tab);
    }

    /**
     * Возвращает PopupMenu
     */
    private JPopupMenu getPopupMenu()
    {
        // Built on the first right-click and then reused, so the listeners are attached only once.
        if( popupMenu == null)
        {
            popupMenu = new JPopupMenu();

            popupMenu.add( "Новая вкладка ...").addActionListener( e ->
            {
                String tabTitle;
                Component currentTab = getSelectedTab();
                try
                {
                    // Asks for a title pre-filled with the current tab's title and adds a copy
                    // made by getCopyTabPanel. Cancelling returns null and adds nothing. Other tab
                    // types are ignored.
                    if( currentTab instanceof BGTabPanel)
                    {
                        tabTitle = (String)JOptionPane.showInputDialog( JOptionPane.getRootFrame(), "Название новой вкладки", "Запрос", JOptionPane.QUESTION_MESSAGE, null, null, ((BGTabPanel)currentTab).getTabTitle());
                        if( tabTitle != null)
                            addCopyTab( ((BGTabPanel)currentTab).getCopyTabPanel( tabTitle));
                    }
                    else if( currentTab instanceof BGUTabPanel)
                    {
                        tabTitle = (String)JOptionPane.showInputDialog( JOptionPane.getRootFrame(), "Название новой вкладки", "Запрос", JOptionPane.QUESTION_MESSAGE, null, null, ((BGUTabPanel)currentTab).getTabTitle());
                        if( tabTitle != null)
                            addCopyTab( ((BGUTabPanel)currentTab).getCopyTabPanel( tabTitle));
                    }
                }
                catch( Exception ex)
                {
                    ClientUtils.showErrorMessageDialog( ex);
                }
            });
            popupMenu.addSeparator();

            popupMenu.add( "Закрыть вкладку").addActionListener( e ->
            {
               removeSelectedTab();
            });

            popupMenu.add( "Закрыть вкладки ...").addActionListener( e ->
            {
                new ActionCloseContracts().actionPerformed( e);
            });

            popupMenu.add( "Закрыть вкладки слева").addActionListener( e ->
            {
                // Removes tabs from the first one onward until it reaches the selected tab. If no
                // tab equals the selection, every tab is removed.
                Component currentTab = getSelectedTab();
                for( JPanel panel : getTabs())
                {
                    if( panel.equals( currentTab))
                        break;

                    removeTab( panel);
                }
            });

            popupMenu.add( "Закрыть вкладки справа").addActionListener( e ->
            {
                Component currentTab = getSelectedTab();
                JPanel[] tabs = getTabs();
                // Walks backward from the last tab so that removing tabs does not shift the ones
                // still to be visited, and stops at the selected tab.
                for( int index = tabs.length - 1; index > -1; index--)
                {
                    if( tabs[index].equals( currentTab))
                        break;

                    removeTab( tabs[index]);
                }
            });
        }
        return popupMenu;
    }

    /**
     * Возвращает список договоров на вкладках
     */
    public List<ContractIdTitleComment> getContracts()
    {
        List<ContractIdTitleComment> list = new ArrayList<>();
        for( int index = 0; index < getTabCount(); index++)
        {
            Component comp = getComponentAt( index);
            // Tabs that are not BGTabPanel instances, or whose ids lack the contract prefix, are
            // left out.
            if( comp == null || !(comp instanceof BGTabPanel))
                continue;

            String panelId = ((BGTabPanel)comp).getTabId();
            if( !panelId.startsWith( "contract_"))
                continue;

            String title = ((BGTabPanel) comp).getTabTitle();
            String comment = "";

            if( comp instanceof ContractEditor)
                comment = String.valueOf( ((ContractEditor)comp).getAttribute("contractComment"));

            // substring(9) drops the 9-character "contract_" prefix, so "contract_1234" gives id
            // 1234. The comment comes from the "contractComment" attribute only for ContractEditor
            // tabs and is "" for the others.
            list.add( new ContractIdTitleComment(Utils.parseInt( panelId.substring( 9)), title, comment));
        }

        return list;
   }
}
