/*
 * Search bar with a text field and two icon buttons that drives three popups, each shown centred
 * just below the bar. Keys typed into the field go either to the suggestion popup (SearchPopup)
 * or, on Enter, to a search whose results appear in the result popup. Choosing a custom search
 * implementation in SearchPopup calls back into customSearchImpl. The history and opened-contracts
 * buttons hide the result popup, show their own popup and reload its contents each time they open
 * it. All popups are created lazily and share one client context built on first use.
 */
package ru.seltevo.bgbilling.client.common;

import jakarta.xml.ws.Holder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.search.client.SearchPopup;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.common.model.Page;

public class BGClientSearchPanel
        extends JPanel
        implements SearchPopup.CustomSearch {
    private JTextField searchTextField;

    private BGClientSearchResultPopup searchResultPopup;

    private BGClientHistoryResultPopup historyResultPopup;

    private BGClientOpenedResultPopup openedResultPopup;

    private SearchPopup customSearchPopup;

    /**
     * Created on the first getClientContext call, which the constructor makes before any popup
     * exists.
     */
    private ClientContext clientContext = null;

    SearchButton historyButton = new SearchButton("fugue/clock");
    SearchButton openedButton = new SearchButton("opened");

    public BGClientSearchPanel() {
        super(new GridBagLayout());

        // This call to getClientContext creates the shared context during construction.
        customSearchPopup = new SearchPopup(getClientContext(), this, true);

        historyButton.setToolTipText("история");
        historyButton.addActionListener(e -> {
            // The result popup is hidden first so that two popups never overlap below the bar.
            if (getSearchResultPopup().isShowing())
            {
                getSearchResultPopup().setVisible(false);
            }
            if (!getHistoryResultPopup().isShowing())
            {
                // The field is used directly because getHistoryResultPopup above has already
                // created it. The x value centres the popup: with a panel 600 wide and a popup 400
                // wide, x is 300 - 200 = 100. The y value is the panel height, so the popup starts
                // just below the panel.
                historyResultPopup.show(BGClientSearchPanel.this, getWidth() / 2 - historyResultPopup.getPreferredSize().width / 2, getHeight());
                // Passing null makes the popup fetch history from the server and show all of it,
                // so each opening shows fresh data.
                historyResultPopup.applyFilter(null);
            }
        });

        openedButton.setToolTipText("открытые договора");
        openedButton.addActionListener(e -> {
            if (getSearchResultPopup().isShowing())
            {
                getSearchResultPopup().setVisible(false);
            }
            if (!getOpenedResultPopup().isShowing()) {
                openedResultPopup.show(BGClientSearchPanel.this, getWidth() / 2 - openedResultPopup.getPreferredSize().width / 2, getHeight());
                // The list is refilled after showing, so it matches the tabs that are open now.
                openedResultPopup.doLoad();
            }
        });

        add(new JLabel("Поиск: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getSearchTextField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
        add(historyButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(openedButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JTextField getSearchTextField() {
        if (searchTextField == null) {
            searchTextField = new JTextField(20);
            searchTextField.setMinimumSize(new Dimension(300, 10));
            searchTextField.setHorizontalAlignment(SwingConstants.CENTER);
            searchTextField.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent keyEvent) {
                    // While results are shown, Up and Down move through them instead of going to
                    // the field.
                    if (getSearchResultPopup().isShowing() && (keyEvent.getKeyCode() == KeyEvent.VK_UP || keyEvent.getKeyCode() == KeyEvent.VK_DOWN)) {
                        getSearchResultPopup().dispatchEvent(keyEvent);
                    } else {
                        // Enter with a highlighted suggestion goes to the suggestion popup, which
                        // handles that choice.
                        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER && customSearchPopup.isVisible() && customSearchPopup.getSelectionModel().getSelectedIndex() >= 0) {
                            customSearchPopup.dispatchEvent(keyEvent);
                        } else {
                            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                                // Deferred with invokeLater so the popup work runs after the
                                // current key event finishes. If the result popup is hidden it is
                                // shown; if it is already shown, its selected panel is opened
                                // first. Either way a search then runs on the trimmed text.
                                SwingUtilities.invokeLater(() ->
                                {
                                    if (!getSearchResultPopup().isShowing()) {
                                        showSearchResultPopup();
                                    } else {
                                        searchResultPopup.openSelectedPanel();
                                    }
                                    getSearchResultPopup().doSearch(searchTextField.getText().trim());
                                });
                            } else {
                                // All other keys go to the suggestion popup.
                                customSearchPopup.dispatchEvent(keyEvent);
                            }
                        }
                    }
                }

            });

            // Text changes are watched through a listener that SearchPopup supplies for this field
            // and this popup.
            searchTextField.getDocument().addDocumentListener(SearchPopup.getDocumentListenerBySearchField(this, searchTextField, customSearchPopup));
        }
        return searchTextField;
    }

    @Override
    public void customSearchImpl(SearchImplementation searchImplementation) {
        try {
            // Clearing the field makes getSearchResultPopup build a new popup, so results from an
            // earlier search are not carried over.
            searchResultPopup = null;
            // This path passes the field text untrimmed, while the Enter path trims it.
            getSearchResultPopup().setSearchResultToListPanel(customSearchPopup.getContractSearchService().search(searchImplementation,
                    searchTextField.getText(), -1, true, true, true, new Holder<Page>(new Page())));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Runs even after a failed search, in which case the newly created popup is shown.
        showSearchResultPopup();
    }

    private void showSearchResultPopup() {
        getSearchResultPopup().show(this, getWidth() / 2 - getSearchResultPopup().getPreferredSize().width / 2, getHeight());
        // Focus returns to the field so that later keystrokes still reach its key listener.
        searchTextField.requestFocus();
    }

    private BGClientSearchResultPopup getSearchResultPopup() {
        // Created once and reused until customSearchImpl clears the field.
        if (searchResultPopup == null) {
            searchResultPopup = new BGClientSearchResultPopup(getClientContext());
        }
        return searchResultPopup;
    }

    private BGClientHistoryResultPopup getHistoryResultPopup()
    {
        if (historyResultPopup == null) {
            historyResultPopup = new BGClientHistoryResultPopup(getClientContext());
        }
        return historyResultPopup;
    }

    private BGClientOpenedResultPopup getOpenedResultPopup()
    {
        if (openedResultPopup == null) {
            openedResultPopup = new BGClientOpenedResultPopup(getClientContext());
        }
        return openedResultPopup;
    }

    private ClientContext getClientContext() {
        if (clientContext == null) {
            // Built once, then shared by SearchPopup and all three result popups.
            clientContext = new ClientContext("kernel", 0, -1, null);
        }
        return clientContext;
    }

    /**
     * An icon-only button with no painted border or focus ring, used for the history and
     * opened-contracts buttons.
     */
    class SearchButton
        extends JButton
    {
        public SearchButton(String icon)
        {
            super(ClientUtils.getIcon(icon));
            setBorderPainted(false);
            setFocusPainted(false);
            // The Insets returned by getMargin is narrowed to 1 on the left and right and set
            // back, with top and bottom unchanged.
            Insets margin = getMargin();
            margin.left = 1;
            margin.right = 1;
            setMargin(margin);
        }
    }
}
