/*
 * A Swing admin tab for a server-side keystore. The left side has a table of alias entries and a
 * list of root certificates, and the right side has a card area that shows the X.509 details of
 * the selected entry. Refresh first asks CertificateService whether the keystore exists and offers
 * to create it if it does not; it loads the alias and root lists only once foundKeystore is true.
 * New and delete refuse to act until that flag is set. Clicking a row fetches the certificate
 * (and, for key entries, the private key) and hands it to CertificatePanel, which fills its views
 * by walking DER bytes with Ans1Block; CertificateSetDialog uploads a .p12 file or pasted PEM text
 * and then triggers refresh.
 */
package ru.seltevo.bgbilling.kernel.admin.certificate.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTextArea;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGScrollPane;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.Ans1Block;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.CertificateHolder;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.OidMap;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.GuiTitlable;

/**
 * Refresh is triggered by name through performAction("refresh") at the end of jbInit, after a
 * delete, and after a successful dialog apply.
 */
public class CertificateManagerPanel
    extends BGUTabPanel
{
    /**
     * Identifier handed to the BGUTabPanel constructor together with the visible tab title.
     */
    public static final String TAB_ID = "certificate";

    /**
     * Флаг того что keystore.p12 создан и можно работать с сертификатами.
     */
    private boolean foundKeystore = false;

    /**
     * The card names used with this layout ("empty", "text" and "certificate") are registered in
     * getCertificatePanel. CardLayout.show does nothing for a name that was never added, so the
     * strings in tableMouseClicked must stay in step with them.
     */
    private CardLayout cardLayout = new CardLayout();
    private JPanel cardPanel = new JPanel( cardLayout );
    /**
     * One detail view reused for every selected entry; each click overwrites its certificate and
     * private key instead of building a new panel.
     */
    private CertificatePanel certificatePanel = new CertificatePanel();

    /**
     * Backs the alias table; its selected row drives both the detail view on click and the delete
     * action.
     */
    private AliasTableModel aliasTableModel = new AliasTableModel();
    /**
     * Shared by both halves of the split pane. Both builders set its margin, and because
     * getInfoPanel runs first in jbInit, the 5-pixel margin from getCertificatePanel is the one
     * that stays.
     */
    private JTextArea entryText = new JTextArea( 10, 10 );

    // Список корневых сертификатов.
    private BGUList<KeyValue> caCertList = new BGUList<KeyValue>();

    public CertificateManagerPanel()
    {
        // The context name is the package name plus ".setup", i.e.
        // ru.seltevo.bgbilling.kernel.admin.certificate.client.setup; every later service lookup
        // goes through getContext().
        super( new ClientContext( "admin", 0, 0, CertificateManagerPanel.class.getPackage().getName() + ".setup" ), TAB_ID, "Сертификаты" );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // Alias table and root list go on the left, the card area on the right.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getInfoPanel(), getCertificatePanel(), 400L );

        setLayout( new GridBagLayout() );
        add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Runs last, after both halves exist, so the keystore check and the first data load happen
        // as soon as the tab is built and fill the table and list just added.
        performAction( "refresh" );
    }

    /**
     * Builds the left side: the single-selection alias table above the root certificate panel. The
     * table row has weighty 0 and the CA panel weighty 1, so extra height goes to the root
     * certificate list.
     */
    public JPanel getInfoPanel()
    {
        entryText.setMargin( new Insets( 3, 3, 3, 3 ) );
        entryText.setLineWrap( true );
        entryText.setWrapStyleWord( false );

        BGUTable table = new BGUTable( aliasTableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Row clicks go to tableMouseClicked, which reads the model's selected row rather than the
        // click position.
        BGSwingUtilites.handleLDMouseClicked( table, e -> tableMouseClicked( e ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new BGScrollPane( table, 300, 300 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( getCAPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Loads the selected entry from the server and switches the card area. CERTIFICATE entries
     * show the certificate with the private key button hidden. KEY entries also fetch the key and
     * store its toString text. Any other type shows the blank "empty" card. A click with no
     * selected row does nothing.
     */
    private void tableMouseClicked( MouseEvent e )
    {
        AliasEntry aliasEntry = aliasTableModel.getSelectedRow();

        if( aliasEntry != null )
        {
            tryCall( () -> {
                String text = "";

                if( aliasEntry.getEntryType().equals( AliasEntry.EntryType.CERTIFICATE ) )
                {
                    CertificateHolder certificateHolder = getContext().getWebService( CertificateService.class, 0 ).certificateGet( aliasEntry.getAlias(), 0 );
                    // The factory is chosen by the holder's own type string, so a holder of type
                    // "X.509" yields an X509Certificate, the only type CertificatePanel fills its
                    // tables for.
                    final CertificateFactory certificateFactory = CertificateFactory.getInstance( certificateHolder.getType() );
                    certificatePanel.setCertificate( certificateFactory.generateCertificate( new ByteArrayInputStream( certificateHolder.getEncoded() ) ) );
                    // Clears any key left from a previously viewed KEY entry so its button
                    // disappears.
                    certificatePanel.setPrivateKey( null );
                    cardLayout.show( cardPanel, "certificate" );
                }
                else if( aliasEntry.getEntryType().equals( AliasEntry.EntryType.KEY ) )
                {
                    CertificateHolder certificateHolder = getContext().getWebService( CertificateService.class, 0 ).certificateGet( aliasEntry.getAlias(), 0 );
                    final CertificateFactory certificateFactory = CertificateFactory.getInstance( certificateHolder.getType() );
                    certificatePanel.setCertificate( certificateFactory.generateCertificate( new ByteArrayInputStream( certificateHolder.getEncoded() ) ) );
                    // A second service call fetches the key by alias; its string form is what the
                    // private key button later displays.
                    certificatePanel.setPrivateKey( getContext().getWebService( CertificateService.class, 0 ).keyGet( aliasEntry.getAlias() ).toString() );
                    cardLayout.show( cardPanel, "certificate" );
                }
                else
                {
                    cardLayout.show( cardPanel, "empty" );
                }

                // text is still empty on every branch here, so entryText is cleared after each
                // click.
                entryText.setText( text );
            } );
        }
    }

    /**
     * Label above a scrolling list of root certificates. The list's weighty of 1.0 lets it absorb
     * the panel's spare height; refresh fills it from caCertList().
     */
    private JPanel getCAPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Корневые сертификаты:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( caCertList ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Builds the right side as a card panel. Each card name added here is a key that
     * tableMouseClicked passes to cardLayout.show. Because "empty" is added first, CardLayout
     * shows it before any row is clicked.
     */
    public JPanel getCertificatePanel()
    {
        entryText.setMargin( new Insets( 5, 5, 5, 5 ) );
        entryText.setEditable( false );

        cardPanel.add( new JPanel(), "empty" );
        cardPanel.add( new JScrollPane( entryText ), "text" );
        cardPanel.add( certificatePanel, "certificate" );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( cardPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    @Override
    protected void initActions()
    {
        // Checks the keystore only while foundKeystore is false; once any check or creation
        // succeeds, later refreshes go straight to loading. Answering anything other than 0
        // (JOptionPane.YES_OPTION) leaves the flag false, and the table and list keep whatever
        // they showed before.
        new AbstractBGUPanel.BGActionRefresh( e -> {
            CertificateService certificateService = getContext().getWebService( CertificateService.class, 0 );

            if( !foundKeystore )
            {
                // The existence check comes before any prompt, so an existing keystore is picked
                // up without asking the user.
                foundKeystore = certificateService.checkKeystore();

                if( !foundKeystore )
                {
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Файл keystore.p12 не найден. Создать новый?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE ) == 0 )
                    {
                        // The flag takes whatever createKeystore reports, so a failed creation
                        // keeps the tab in the no-keystore state and the prompt returns on the
                        // next refresh.
                        foundKeystore = certificateService.createKeystore();
                    }
                }
            }

            if( foundKeystore )
            {
                // Both lists are replaced together from the server, so the alias table and root
                // list always come from the same refresh.
                aliasTableModel.setData( certificateService.aliasEntryList() );
                caCertList.setData( certificateService.caCertList() );
            }
        } );

        // Opens the upload dialog with an empty initial value; the dialog itself refreshes the tab
        // after a successful apply.
        new AbstractBGUPanel.BGActionNew( e -> {
            if( !foundKeystore )
            {
                ClientUtils.showErrorMessageDialog( "Не найден keystore" );
            }
            else
            {
                new CertificateSetDialog( "Загрузить сертификат", "" ).open();
            }
        } );

        // Checks in order: keystore found, then a row selected, then the user's Yes. Only after
        // all three is the alias deleted on the server, and the refresh that follows removes the
        // row from the table.
        new AbstractBGUPanel.BGActionDelete( e -> {
            if( !foundKeystore )
            {
                ClientUtils.showErrorMessageDialog( "Не найден keystore" );
                return;
            }

            AliasEntry aliasEntry = aliasTableModel.getSelectedRow();

            if( aliasEntry == null )
            {
                ClientUtils.showErrorMessageDialog( "Выберите строку" );
            }
            else
            {
                if( JOptionPane.showConfirmDialog( BGClient.getFrame(), "Удалить выбранную сущность?", "Подтверждение", JOptionPane.YES_NO_OPTION ) == 0 )
                {
                    getContext().getWebService( CertificateService.class, 0 ).aliasEntryDelete( aliasEntry.getAlias() );
                    performAction( "refresh" );
                }
            }
        } );
    }

    /**
     * Detail view for one certificate: general fields, subject and issuer attributes in tabs, an
     * extension list, and buttons that open text dialogs. The public key and signature handlers
     * read the certificate field, which starts null, so setCertificate must run before those
     * buttons are used.
     */
    class CertificatePanel
        extends BGUPanel
    {
        private Certificate certificate;
        /**
         * Filled by setCertificate with the certificate's toString text, which the certificate
         * text button displays.
         */
        private String certText = null;
        /**
         * Null hides the private key button; see setPrivateKey.
         */
        private String privateKey = null;
        /**
         * Kept as a field, unlike the other buttons, so setPrivateKey can toggle its visibility.
         */
        private JButton privateKeyData;

        private JTabbedPane tabbedPane;

        private KeyValueModel generalTableModel;
        private KeyValueModel subjectTableModel;
        private KeyValueModel issuerTableModel;

        private BGUList<ExtensionBlock> extensionList;

        public CertificatePanel()
        {
            this.privateKeyData = new JButton( "Приватный ключ" );

            this.tabbedPane = new JTabbedPane();

            // The second argument is the width of the parameter column: 200 for general fields,
            // 300 for subject and issuer attribute keys.
            this.generalTableModel = new KeyValueModel( "general", 200 );
            this.subjectTableModel = new KeyValueModel( "subject", 300 );
            this.issuerTableModel = new KeyValueModel( "issuer", 300 );

            this.extensionList = new BGUList<>();
        }

        @Override
        protected void jbInit()
            throws Exception
        {
            // Title, top tables and buttons have weighty 0, so only the extension panel grows
            // vertically; the button row sits inside a 10-pixel inset.
            setLayout( new GridBagLayout() );
            add( getTitlePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( getTopPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( getExtensionPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            add( getButtonPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
        }

        private JPanel getTitlePanel()
        {
            JLabel label = new JLabel( "Сертификат X509" );
            // Derives a font 1.5 times the default label size, e.g. 12pt becomes 18pt.
            label.setFont( label.getFont().deriveFont( label.getFont().getSize2D() * 1.5f ) );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( label, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 0 ), 0, 0 ) );

            return panel;
        }

        /**
         * Places the general table beside the Subject and Issuer tabs in a row 250 pixels high.
         * The general panel has weightx 1.0 and the tabs 0.0, so the tabs keep their 800-pixel
         * preferred width and spare width goes to the general table.
         */
        private JPanel getTopPanel()
        {
            tabbedPane.add( getSubjectPanel(), "Subject" );
            tabbedPane.add( getIssuerPanel(), "Issuer" );

            Dimension dimension = new Dimension( 100, 250 );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setMinimumSize( dimension );
            panel.setPreferredSize( dimension );
            panel.add( getGeneralPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( tabbedPane, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

            return panel;
        }

        private JPanel getGeneralPanel()
        {
            BGUTable table = new BGUTable( generalTableModel );
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "Базовые" ), BorderFactory.createEmptyBorder( 0, 5, 5, 5 ) ) );
            panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        /**
         * Subject and issuer panels are built the same way, each 800 by 250 and bound to its own
         * model.
         */
        private JPanel getSubjectPanel()
        {
            BGUTable table = new BGUTable( subjectTableModel );
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            Dimension dimension = new Dimension( 800, 250 );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setMinimumSize( dimension );
            panel.setPreferredSize( dimension );
            panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        private JPanel getIssuerPanel()
        {
            BGUTable table = new BGUTable( issuerTableModel );
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            Dimension dimension = new Dimension( 800, 250 );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setMinimumSize( dimension );
            panel.setPreferredSize( dimension );
            panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        /**
         * Extension list on the left with weightx 0 and the data panel on the right with weightx
         * 1.0, so extra width goes to the data panel; the list allows one selection at a time.
         */
        private JPanel getExtensionPanel()
        {
            extensionList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            JPanel panel = new JPanel( new GridBagLayout() );

            panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "Extensions" ), BorderFactory.createEmptyBorder( 0, 5, 5, 5 ) ) );
            panel.add( BGSwingUtilites.wrapScrollPane( extensionList, 500, 250 ), new GridBagConstraints( GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( getExtensionDataPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }

        private JPanel getExtensionDataPanel()
        {
            return new JPanel( new GridBagLayout() );
        }

        private JPanel getButtonPanel()
        {
            // Each button opens a modal message dialog with a read-only text area built fresh on
            // every press, so it always shows the values of the certificate currently set.
            JButton certTextButton = new JButton( "Текст сертификата" );

            certTextButton.addActionListener( e -> {
                BGTextArea txt = new BGTextArea( 40, 60 );
                txt.setEditable( false );
                txt.setText( certText );
                JScrollPane scrollPane = new JScrollPane( txt );

                // Moves the caret to the start so the scroll pane opens at the first line of the
                // long text.
                txt.setCaretPosition( 0 );

                JOptionPane.showMessageDialog( BGClient.getFrame(), scrollPane, "Текст сертификата", JOptionPane.INFORMATION_MESSAGE );
            } );

            JButton publicKeyData = new JButton( "Публичный ключ" );

            publicKeyData.addActionListener( e -> {
                BGTextArea txt = new BGTextArea( 20, 60 );
                txt.setEditable( false );
                // Shows the PublicKey's own toString text for the current certificate.
                txt.setText( certificate.getPublicKey().toString() );
                JOptionPane.showMessageDialog( BGClient.getFrame(), new JScrollPane( txt ), "Публичный ключ", JOptionPane.INFORMATION_MESSAGE );
            } );

            privateKeyData.addActionListener( e -> {
                BGTextArea txt = new BGTextArea( 20, 60 );
                txt.setEditable( false );
                // Shows the string stored by setPrivateKey; the button is hidden whenever that
                // value is null.
                txt.setText( privateKey );
                JOptionPane.showMessageDialog( BGClient.getFrame(), new JScrollPane( txt ), "Приватный ключ", JOptionPane.INFORMATION_MESSAGE );
            } );

            JButton signatureData = new JButton( "Подпись" );

            // hex dump of the signature, 16 bytes per line
            signatureData.addActionListener( e -> {
                // Lookup table giving one upper-case hex digit per nibble value 0 to 15.
                String HEX = "0123456789ABCDEF";

                byte[] sign = ((X509Certificate) certificate).getSignature();
                BGTextArea txt = new BGTextArea( 25, 60 );
                txt.setEditable( false );
                txt.setFont( new Font( Font.MONOSPACED, 0, 12 ) );
                // The text starts with the signature algorithm name, a blank line and the offset
                // of the first row, so the loop only has to open later rows.
                StringBuffer buf = new StringBuffer( ((X509Certificate) certificate).getSigAlgName() + "\n\n0000: " );
                int len = sign.length;
                // c counts bytes already written on the current row; h is the byte offset printed
                // at the start of that row.
                int c = 0;
                int h = 0;

                for( int i = 0; i < len; i++ )
                {
                    // Before the 17th byte of a row, c resets and a new row starts with the next
                    // offset in four upper-case hex digits: for a 20-byte signature, bytes 0 to 15
                    // go on row 0000 and bytes 16 to 19 on row 0010. Two spaces separate the 8th
                    // and 9th bytes, single spaces separate the rest, and the first byte of a row
                    // gets none.
                    if( c == 16 )
                    {
                        c = 0;
                        h += 16;
                        buf.append( "\n" ).append( String.format( "%04x", h ).toUpperCase() ).append( ": " );
                    }
                    else if( c == 8 )
                    {
                        buf.append( "  " );
                    }
                    else if( c != 0 )
                    {
                        buf.append( " " );
                    }

                    // The & 0xF mask undoes sign extension of negative bytes: 0xAB is -85, -85 >>
                    // 4 is -6, and -6 & 0xF is 10, giving 'A', while the low nibble gives 'B'.
                    buf.append( HEX.charAt( (sign[i] >> 4) & 0xF ) ).append( HEX.charAt( sign[i] & 0xF ) );

                    c++;
                }

                txt.setText( buf.toString() );

                JOptionPane.showMessageDialog( BGClient.getFrame(), new JScrollPane( txt ), "Подпись", JOptionPane.INFORMATION_MESSAGE );
            } );

            // The last button gets weightx 1.0, a WEST anchor and no fill, so it absorbs the spare
            // width and all four buttons stay packed to the left.
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( certTextButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( publicKeyData, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0 ), 0, 0 ) );
            panel.add( privateKeyData, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0 ), 0, 0 ) );
            panel.add( signatureData, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 20, 0, 0 ), 0, 0 ) );

            return panel;
        }

        /**
         * Stores the key text and shows the private key button only when that text is not null.
         */
        private void setPrivateKey( String privateKey )
        {
            this.privateKey = privateKey;
            this.privateKeyData.setVisible( privateKey != null );
        }

        /**
         * Stores the certificate and, for type "X.509" only, rebuilds all three tables, the
         * extension list and the certificate text; for any other type only the certificate field
         * changes.
         */
        private void setCertificate( Certificate certificate )
        {
            this.certificate = certificate;

            if( "X.509".equals( certificate.getType() ) )
            {
                List<KeyValue> generalData = new ArrayList<>();
                List<KeyValue> subjectData = new ArrayList<>();
                List<KeyValue> issuerData = new ArrayList<>();

                X509Certificate x509Certificate = (X509Certificate) certificate;
                X500Principal issuerX500Principal = x509Certificate.getIssuerX500Principal();
                X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();

                // Each row pairs a Russian label with the value's string form; validity dates use
                // Date.toString and the serial number its decimal BigInteger form.
                generalData.add( new KeyValue( "Версия:", String.valueOf( x509Certificate.getVersion() ) ) );
                generalData.add( new KeyValue( "Недействителен до:", x509Certificate.getNotBefore().toString() ) );
                generalData.add( new KeyValue( "Недействителен после:", x509Certificate.getNotAfter().toString() ) );
                generalData.add( new KeyValue( "SigAlgName:", x509Certificate.getSigAlgName() ) );
                generalData.add( new KeyValue( "SigAlgOID:", x509Certificate.getSigAlgOID() ) );
                generalData.add( new KeyValue( "SerialNumber:", x509Certificate.getSerialNumber().toString() ) );

                // Subject and issuer are read from their DER encodings rather than from name
                // strings, so each attribute in the name becomes its own row.
                subjectData.addAll( parsePrincipal( subjectX500Principal.getEncoded() ) );

                issuerData.addAll( parsePrincipal( issuerX500Principal.getEncoded() ) );

                // Critical extensions are listed before non-critical ones. The getters return null
                // when the certificate has no extensions at all, which the checks cover. Each
                // value comes from getExtensionValue for an OID taken from the certificate's own
                // sets, and is the DER-encoded octet string wrapping that extension.
                tryCall( () -> {
                    List<ExtensionBlock> extensionBlocks = new ArrayList<>();

                    Set<String> oids = x509Certificate.getCriticalExtensionOIDs();

                    if( oids != null )
                    {
                        for( String oid : oids )
                        {
                            extensionBlocks.add( new ExtensionBlock( oid, true, ByteBuffer.wrap( x509Certificate.getExtensionValue( oid ) ) ) );
                        }
                    }

                    oids = x509Certificate.getNonCriticalExtensionOIDs();

                    if( oids != null )
                    {
                        for( String oid : oids )
                        {
                            extensionBlocks.add( new ExtensionBlock( oid, false, ByteBuffer.wrap( x509Certificate.getExtensionValue( oid ) ) ) );
                        }
                    }

                    extensionList.setData( extensionBlocks );
                } );

                // Text shown later by the certificate text button.
                certText = certificate.toString();

                generalTableModel.setData( generalData );
                subjectTableModel.setData( subjectData );
                issuerTableModel.setData( issuerData );
            }
        }

        /**
         * Turns a DER-encoded name into key/value rows. The outer block must have tag 16
         * (SEQUENCE) and must not be flagged single. Inner blocks are then read positionally as
         * sets holding sequences of an attribute type followed by its value, with no check of
         * their tags, so a name with CN and O gives two rows. Any other outer block yields an
         * empty list.
         */
        private List<KeyValue> parsePrincipal( byte[] principalBytes )
        {
            List<KeyValue> values = new ArrayList<KeyValue>();

            Ans1Block root = new Ans1Block( ByteBuffer.wrap( principalBytes ) );

            if( root.getBlockTagId() == 16 && !root.isBlockSingle() )
            {
                for( Ans1Block set : ans1BloclList( ByteBuffer.wrap( root.getBlockBytes() ) ) )
                {
                    for( Ans1Block sequence : ans1BloclList( ByteBuffer.wrap( set.getBlockBytes() ) ) )
                    {
                        ByteBuffer sequenceByteBuffer = ByteBuffer.wrap( sequence.getBlockBytes() );
                        // key and val are read one after the other from the same buffer, which
                        // relies on each Ans1Block constructor moving the buffer past the block it
                        // read; any further items in the sequence are ignored.
                        Ans1Block key = new Ans1Block( sequenceByteBuffer );
                        Ans1Block val = new Ans1Block( sequenceByteBuffer );

                        values.add( new KeyValue( key.toString(), val.toString() ) );
                    }
                }
            }

            return values;
        }

        /**
         * Splits a buffer into consecutive blocks until no bytes remain; an empty buffer gives an
         * empty list. The loop ends only because each Ans1Block constructor advances the buffer.
         */
        public List<Ans1Block> ans1BloclList( ByteBuffer byteBuffer )
        {
            List<Ans1Block> list = new ArrayList<>();

            while( byteBuffer.hasRemaining() )
            {
                list.add( new Ans1Block( byteBuffer ) );
            }

            return list;
        }
    }

    /**
     * Alias table model with one row per AliasEntry returned by aliasEntryList, showing alias,
     * entry type and chain size columns.
     */
    class AliasTableModel
        extends BGTableModel<AliasEntry>
    {
        public AliasTableModel()
        {
            // The class name serves as the model's name.
            super( AliasTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Алиас", 100, 150, -1, "alias", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Тип", 150, 150, 150, "entryType", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Сертификатов", 150, 150, 150, "chainSize", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }
    }

    /**
     * Two-column parameter/value table for KeyValue rows. Columns are added in the constructor
     * rather than in initColumns because the first column's width comes from the paramColumn
     * argument.
     */
    class KeyValueModel extends BGTableModel<KeyValue>
    {
        public KeyValueModel( String name, int paramColumn )
        {
            super( name );

            addColumn( "Параметр", paramColumn, paramColumn, paramColumn, "key", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Значение", 150, 150, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        protected void initColumns()
        {
        }
    }

    public class ExtensionBlock extends Ans1Block implements GuiTitlable
    {
        private String oid = "";
        private boolean critical = false;

        public ExtensionBlock( String oid, boolean critical, ByteBuffer byteBuffer )
        {
            // The superclass reads its block from the extension value bytes before the OID and
            // flag are stored.
            super( byteBuffer );

            this.oid = oid;
            this.critical = critical;
        }

        @Override
        public String getGuiTitle()
        {
            return oid + " [critical=" + critical + "]";
        }

        @Override
        public String toString()
        {
            return OidMap.oidMap.getOrDefault( oid, "unknown" ) + " [OID=" + oid + "; Criticality=" + critical + "]";
        }
    }

    /**
     * Upload dialog. A selected .p12 file is sent whole with a password; otherwise the alias, the
     * PEM certificate chain and the private key typed or pasted into the text areas are sent.
     */
    class CertificateSetDialog
        extends BGEditorDialog<String>
    {
        private BGTextField alias = new BGTextField( 40 );
        private BGTextArea cerText = new BGTextArea( 20, 50 );
        private BGTextArea keyText = new BGTextArea( 20, 50 );
        private BGSelectFilePanel fileChooser = new BGSelectFilePanel();

        public CertificateSetDialog( String title, String data )
        {
            super( title, data );
        }

        @Override
        public void doDialogPanel()
        {
            alias.setHorizontalAlignment( SwingConstants.CENTER );

            // The alias and file row spans both columns. Below it, the certificate label and text
            // area fill column 0 and the key label and text area fill column 1.
            panel.add( getAliasFilePanel(), new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( "Сертификат (цепочка) в PEM формате:" ), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 5, 0, 0 ), 0, 0 ) );
            panel.add( new JScrollPane( cerText ), new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
            panel.add( new JLabel( "Приватный ключ в PEM формате:" ), new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 15, 0, 0 ), 0, 0 ) );
            panel.add( new JScrollPane( keyText ), new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
        }

        private JPanel getAliasFilePanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Алиас:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            panel.add( alias, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Выберите файл или скопируйте содержимое в поля ниже:" ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 25, 0, 0 ), 0, 0 ) );
            panel.add( fileChooser, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0 ), 0, 0 ) );
            return panel;
        }

        /**
         * A selected file whose name ends in ".p12" (case-sensitive) is read, Base64-encoded and
         * sent with a password from an input prompt, skipping every field check; cancelling the
         * prompt passes null as the password. Any other path falls through to the text fields,
         * where a blank alias or certificate returns false before any service call. On success the
         * tab is refreshed and true is returned.
         */
        @Override
        public boolean doApply() throws Exception
        {
            if( fileChooser.getSelectedFile() != null )
            {
                Path path = fileChooser.getSelectedFile().toPath();
                byte[] bytes = Files.readAllBytes( path );

                if( path.getFileName().toString().endsWith( ".p12" ) )
                {
                    String pswd = JOptionPane.showInputDialog( "Пароль" );
                    CertificateManagerPanel.this.getContext().getWebService( CertificateService.class, 0 ).certificateSetP12( Base64.getEncoder().encodeToString( bytes ), pswd );
                    CertificateManagerPanel.this.performAction( "refresh" );
                    return true;
                }
            }

            if( Utils.isBlankString( alias.getText() ) )
            {
                ClientUtils.showErrorMessageDialog( "Введите алиас" );
                return false;
            }

            if( Utils.isBlankString( cerText.getText() ) )
            {
                ClientUtils.showErrorMessageDialog( "Введите сертификат (цепочку)" );
                return false;
            }

            // The type is fixed to "X.509"; the key text is sent as typed, even when blank.
            CertificateManagerPanel.this.getContext().getWebService( CertificateService.class, 0 ).certificateSet( alias.getText(), "X.509", keyText.getText(), cerText.getText() );
            CertificateManagerPanel.this.performAction( "refresh" );

            return true;
        }
    }
}
