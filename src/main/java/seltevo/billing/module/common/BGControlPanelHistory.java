/*
 * Keeps a bounded back/forward history of string items with a cursor and four buttons: step back,
 * step forward, and two drop-downs listing the items before or after the cursor. addToHistory
 * appends an item unless it equals the last one, moves the cursor to the end and drops the oldest
 * entry once the length limit is exceeded. Each navigation action moves the cursor, refreshes
 * button enabling through resetEnabled and then calls the single ActionListener, which can read
 * the new position through getCurrentItem. setActionListener has to be called before any button is
 * pressed, because the handlers call the listener directly.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель управления историей. 
 * <br>Управляет списком активностей.
 * <br>Если списка активностей нет - блок бесполезен.  
  */
public class BGControlPanelHistory extends JPanel {
	//field
	private List<String> historyList = new ArrayList<String>();
	/**
	 * -1 means the history is empty; otherwise it indexes the current item in historyList.
	 */
	private int currentHistotyIndex = -1;
	private ActionListener actionListener;
	private BGButton buttonHistoryBackward = new BGButton();
	private BGButton buttonHistoryBackwardList = new BGButton();
	private BGButton buttonHistoryForward = new BGButton();
	private BGButton buttonHistoryForwardList = new BGButton();
	/**
	 * Selects which side of the cursor showPopupMenu lists.
	 */
	private enum DirectMode {BACK, FORWARD};
 
	/**
	 * Checked after each append: with the default of 10, adding an 11th item removes the item at
	 * index 0.
	 */
	private int maxHistoryLenght = 10;//история не более 10 записей

	private static final int MAX_TEXTLEN_POPUP = 50;

	/**
	 * Конструктор.
	 */
	public BGControlPanelHistory() {
		try {
			jbInit();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	private void jbInit() throws Exception {
		this.setLayout(new GridBagLayout());

		buttonHistoryBackward.setIcon(ClientUtils.getIcon("arrow_left.png"));
		// At index 0 the cursor stays put, but the listener is still notified.
		buttonHistoryBackward.addActionListener(e -> {
			if (currentHistotyIndex > 0)
				currentHistotyIndex--;
			resetEnabled();
			actionListener.actionPerformed(e);
		});


		// Keeps the default height and narrows the drop-down button to 16 pixels.
		Dimension d = buttonHistoryBackwardList.getPreferredSize();
		d.width = 16; 
		buttonHistoryBackwardList.setPreferredSize(d);
		buttonHistoryBackwardList.setBorder(null);
		buttonHistoryBackwardList.setIcon(ClientUtils.getIcon("item_down.png"));
		// The popup is only shown here, and the listener runs at once with the cursor unchanged;
		// choosing a menu item later moves the cursor and notifies the listener again.
		buttonHistoryBackwardList.addActionListener((e) -> {
			showPopupMenu(DirectMode.BACK);
			resetEnabled();
			actionListener.actionPerformed(e);
		});

		buttonHistoryForward.setIcon(ClientUtils.getIcon("arrow_right.png"));
		buttonHistoryForward.addActionListener((e) -> {
			if (currentHistotyIndex < historyList.size() - 1)
				currentHistotyIndex++;
			resetEnabled();
			actionListener.actionPerformed(e);
		});
		d = buttonHistoryForwardList.getPreferredSize();
		d.width = 16; 
		buttonHistoryForwardList.setPreferredSize(d);
		buttonHistoryForwardList.setBorder(null);
		buttonHistoryForwardList.setIcon(ClientUtils.getIcon("item_down.png"));
		buttonHistoryForwardList.addActionListener((e) -> {
			showPopupMenu(DirectMode.FORWARD);
			resetEnabled();
			actionListener.actionPerformed(e);
		});

		this.add(buttonHistoryBackward, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(buttonHistoryBackwardList, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(buttonHistoryForward, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(buttonHistoryForwardList, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		resetEnabled();
	}

	protected void showPopupMenu(DirectMode directMode) {
		JPopupMenu menu = new JPopupMenu();

		int indexBegin = -1;
		int indexEnd = -1;
		BGButton invokerControl = null;
		switch (directMode) {
			case BACK: {
				indexBegin = 0;
				// Example: cursor 3 lists indexes 0..2; for FORWARD with 5 items and cursor 1, the
				// range is 2..4.
				indexEnd = currentHistotyIndex - 1;
				invokerControl = buttonHistoryBackward;
				} 
				break;			
			case FORWARD: {
				indexBegin = currentHistotyIndex + 1;
				indexEnd = historyList.size() - 1;
				invokerControl = buttonHistoryForward;
				} 
				break;			
			default: {
				} break;
		}
		for (int index=indexBegin; index<=indexEnd; index++) {
			String historyItem = historyList.get(index);
			JMenuItem menuItem = new JMenuItem();
			// Menu text is cut to at most MAX_TEXTLEN_POPUP (50) characters; the stored item is
			// kept whole.
			menuItem.setText(historyItem.substring(0, Math.min(historyItem.length(), MAX_TEXTLEN_POPUP)));

			// A final copy of the loop index for the lambda, so each item jumps to its own
			// position.
			final int findex = index;

			menuItem.addActionListener(e -> {
				currentHistotyIndex = findex;
				resetEnabled();
				actionListener.actionPerformed(e);
			});

			menu.add(menuItem);
		}
		// The menu opens below the arrow button, not below the drop-down button that was pressed.
		menu.show(invokerControl, 0, invokerControl.getHeight());
	}

	private void resetEnabled() {
		// Back needs at least one earlier item. Forward needs one item after the cursor: with 5
		// items, cursor 3 enables it (3 <= 3) and cursor 4 disables it.
		buttonHistoryBackward.setEnabled(currentHistotyIndex >= 1);
		buttonHistoryBackwardList.setEnabled(currentHistotyIndex >= 1);
		buttonHistoryForward.setEnabled(currentHistotyIndex>=0 && currentHistotyIndex <= historyList.size()-2);
		buttonHistoryForwardList.setEnabled(currentHistotyIndex>=0 && currentHistotyIndex <= historyList.size()-2);
	}

	/**
	 * Add current state (id for valuesSelectedId)to history
	* Добавить текущее состояние в историю.
	 * @param item идентификатор
	 */
	public void addToHistory(String item) {
		if (item != null) {
			// Only a repeat of the last item is skipped; an item that appears earlier in the list
			// is appended again. A new item always goes to the end, even when the cursor is in the
			// middle.
			if ((historyList.size()==0) || !historyList.get(historyList.size()-1).equals(item)) {
				historyList.add(item);
				currentHistotyIndex = historyList.size() - 1;

				if (historyList.size() > maxHistoryLenght){
					// Removing the head shifts every index down by one, so the cursor is
					// decremented to keep pointing at the new item.
					historyList.remove(0);
					currentHistotyIndex--;
				}
			}
		}
		// Runs even when the item was null or a duplicate.
		resetEnabled();
	}

	/**
	 * Set actionListener.
	 * @param actionListener слушатель события
	 */
	public void setActionListener(ActionListener actionListener){
		this.actionListener = actionListener;
	}

	/**
	 * Get selected member (current member)
	 * @return выбранный элемент (текущий элемент)
	 */
	public String getCurrentItem() {
		String ret = null;
		// Returns null while the history is empty.
		if (currentHistotyIndex != -1) 
			ret = historyList.get(currentHistotyIndex);
		return ret;
	}

	  /**
	   * Set max history length
	   * @param maxHistoryLenght максимальная длина истории
	   */
public void setMaxHistoryLenght(int maxHistoryLenght)
  {
    // The limit is only enforced on the next append, and then only one entry is removed. For
    // example, shrinking from 10 entries to a limit of 5 leaves 10 entries after the next add.
    this.maxHistoryLenght = maxHistoryLenght;
  }
  
  
}
