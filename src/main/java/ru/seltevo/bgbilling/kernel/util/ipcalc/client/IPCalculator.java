/*
 * Provides a single Swing window that converts an IPv4 address among dotted, eight-digit
 * hexadecimal and decimal forms. Each of three rows pairs a text field with a radio button in one
 * shared group. Focusing a field, or pasting into it, selects that row's button. The calculate
 * button reads only the selected row, reduces it to a 32-bit value and rewrites all three fields
 * from that value. Copy and paste buttons exchange plain text with the system clipboard, and
 * newInstance keeps one frame in a static field and returns it on every later call.
 */
package ru.seltevo.bgbilling.kernel.util.ipcalc.client;

import seltevo.billing.module.common.BGFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class IPCalculator extends BGFrame {
	/**
	 * Set lazily by newInstance and never reset, so closing the window does not cause a new frame
	 * to be built.
	 */
	private static IPCalculator calculator = null;
	
	/**
	 * Digit lookup for getHexValue, indexed by a nibble value from 0 to 15.
	 */
	public static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Assigned in the constructor after jbInit; used by insertValue and copyValue.
     */
    Clipboard clipboard = null;
    
	ValueTextField ip_value = new ValueTextField();
	ValueTextField hex_value = new ValueTextField();
	ValueTextField dec_value = new ValueTextField();
	
	/**
	 * Must be declared before the radio buttons: field initializers run in source order, and each
	 * button adds itself to this group in its constructor.
	 */
	ButtonGroup buttonGroup = new ButtonGroup();
	
	/**
	 * The IP button starts selected, so the group has a selection from the start and
	 * calculateButton_actionPerformed can read getSelection directly.
	 */
	SwitchRadionButton ipRadioButton = new SwitchRadionButton("", true, "1", buttonGroup);
	SwitchRadionButton hexRadioButton = new SwitchRadionButton("", false, "2", buttonGroup);
	SwitchRadionButton decRadioButton = new SwitchRadionButton("", false, "3", buttonGroup);
    
    JButton calculateButton = new JButton("Вычислить");
    JButton closeButton = new JButton("Закрыть");
    
    JButton ipPasteButton = new JButton("Вставить");
    JButton ipCopyButton = new JButton("Копировать");
    
    JButton hexPasteButton = new JButton("Вставить");
    JButton hexCopyButton = new JButton("Копировать");

    JButton decPasteButton = new JButton("Вставить");
    JButton decCopyButton = new JButton("Копировать");
    
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    
	/**
	 * A failure while building the layout is shown in a dialog, and construction still goes on to
	 * fetch the clipboard, pack and center the window.
	 */
	private IPCalculator() {
		try {
			jbInit();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        pack();
        moveWindowToCenterScreen();
	}

    private void jbInit() throws Exception {
        ip_value.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                ip_value_focusGained(e);
            }
        });
        hex_value.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                hex_value_focusGained(e);
            }
        });
        dec_value.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                dec_value_focusGained(e);
            }
        });
        calculateButton.addActionListener(e -> calculateButton_actionPerformed(e));
        // Hides and disposes the frame but keeps the static reference, so newInstance later
        // returns this same frame with its last field contents.
        closeButton.addActionListener(e -> {
            setVisible(false);
            dispose();
        });
        // Pasting also makes this row the source, so the next calculation converts the pasted
        // text.
        ipPasteButton.addActionListener(e -> {
            ipRadioButton.setSelected(true);
            insertValue(ip_value);
        });
        ipCopyButton.addActionListener(e -> copyValue(ip_value));
        hexPasteButton.addActionListener(e -> {
            hexRadioButton.setSelected(true);
            insertValue(hex_value);
        });
        hexCopyButton.addActionListener(e -> copyValue(hex_value));
        decPasteButton.addActionListener(e -> {
            decRadioButton.setSelected(true);
            insertValue(dec_value);
        });
        decCopyButton.addActionListener(e -> copyValue(dec_value));
        buttonPanel.add(calculateButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        // Glue in the weighted middle column takes all spare width, pushing calculate to the left
        // edge and close to the right.
        buttonPanel.add(Box.createGlue(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        this.setTitle("IP калькулятор");
        this.getContentPane().setLayout(new GridBagLayout());
        this.getContentPane().add(
        		getPanel(" IP адрес ", ip_value, ipPasteButton, ipCopyButton, ipRadioButton), 
        		new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
	            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        this.getContentPane().add(
        		getPanel(" HEX адрес ", hex_value, hexPasteButton, hexCopyButton, hexRadioButton), 
        		new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
	            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        this.getContentPane().add(
        		getPanel(" DEC адрес ", dec_value, decPasteButton, decCopyButton, decRadioButton), 
        		new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
	            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        
        this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(10, 10, 10, 10), 0, 0));     
    }
    
    /**
     * Builds one titled row: the radio button in column 0, the text field in column 1 taking all
     * extra width, then the paste and copy buttons.
     */
    private JPanel getPanel(String title, ValueTextField value, JButton pasteButton, JButton copyButton, SwitchRadionButton switchButton) {
    	JPanel jPanel = new JPanel(new GridBagLayout());
    	jPanel.setBorder(new PanelTitledBorder(title));
        
        jPanel.add(value, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));
        
        jPanel.add(pasteButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));
        
        jPanel.add(copyButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));
        
        jPanel.add(switchButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
    	return jPanel;
    }

    void calculateButton_actionPerformed(ActionEvent e) {
    	String actionCommand = buttonGroup.getSelection().getActionCommand();
        if ("1".equals(actionCommand)) {
        	// Text that fails to parse leaves val at 0, so all three fields are then reset to the
        	// zero address.
        	long val = 0L;
        	try {
	        	StringTokenizer st = new StringTokenizer(ip_value.getText(), ".");
	        	if (st.hasMoreTokens()) {
	        		val |= Long.parseLong(st.nextToken()) << 24;
	        	}
	        	if (st.hasMoreTokens()) {
	        		val |= Long.parseLong(st.nextToken()) << 16;
	        	}
	        	if (st.hasMoreTokens()) {
	        		val |= Long.parseLong(st.nextToken()) << 8;
	        	}
	        	if (st.hasMoreTokens()) {
	        		val |= Long.parseLong(st.nextToken());
	        	}
        	} catch (Exception ex) {}
        	// Keeps only the low 32 bits so the formatters receive a value in 0..4294967295, which
        	// their indexing relies on.
        	val &= 0xFFFFFFFFL;
        	ip_value.setText(getIpValue(val));
        	hex_value.setText(getHexValue(val));
        	dec_value.setText(String.valueOf(val));
        } else if ("2".equals(actionCommand)) {
        	long val = 0L;
        	try {
        		// Radix 16 accepts a leading minus sign and more than eight digits; the mask folds
        		// both into 32 bits, e.g. "1FFFFFFFF" becomes FFFFFFFF.
        		val = Long.parseLong(hex_value.getText(), 16);
	        	val &= 0xFFFFFFFFL;
        	} catch (Exception ex) {}
        	ip_value.setText(getIpValue(val));
        	hex_value.setText(getHexValue(val));
        	dec_value.setText(String.valueOf(val));
        } else if ("3".equals(actionCommand)) {
        	long val = 0L;
        	try {
        		// A negative number wraps through the mask: "-1" becomes 4294967295, shown as
        		// 255.255.255.255.
        		val = Long.parseLong(dec_value.getText());
	        	val &= 0xFFFFFFFFL;
        	} catch (Exception ex) {}
        	ip_value.setText(getIpValue(val));
        	hex_value.setText(getHexValue(val));
        	dec_value.setText(String.valueOf(val));
        }
    }

    /**
     * Focusing a field makes it the conversion source, as the paste buttons do.
     */
    void ip_value_focusGained(FocusEvent e) {
    	ipRadioButton.setSelected(true);
    }

    void hex_value_focusGained(FocusEvent e) {
    	hexRadioButton.setSelected(true);
    }

    void dec_value_focusGained(FocusEvent e) {
    	decRadioButton.setSelected(true);
    }
    
    /**
     * Emits exactly eight uppercase digits, zero-padded, from the top nibble down; 3232235777
     * gives C0A80101. The value must already lie in 0..0xFFFFFFFF, otherwise the first index can
     * exceed 15.
     */
    private String getHexValue(long value) {
    	StringBuffer buf = new StringBuffer();
    	
    	buf.append(HEX[(int)((value & ~0x0FFFFFFFL) >> 28)]);
    	// The cast applies before the shift, which works because each masked value fits in a
    	// positive int.
    	buf.append(HEX[(int)(value & 0x0F000000L) >> 24]);
    	buf.append(HEX[(int)(value & 0x00F00000L) >> 20]);
    	buf.append(HEX[(int)(value & 0x000F0000L) >> 16]);
    	buf.append(HEX[(int)(value & 0x0000F000L) >> 12]);
    	buf.append(HEX[(int)(value & 0x00000F00L) >> 8]);
    	buf.append(HEX[(int)(value & 0x000000F0L) >> 4]);
    	buf.append(HEX[(int)(value & 0x0000000FL)]);
    	
    	return buf.toString();
    }
    
    /**
     * Splits the value into four bytes, high byte first; 0xC0A80101 gives 192.168.1.1. The first
     * mask keeps every bit from 24 up, so this also expects an already masked value.
     */
    private String getIpValue(long value) {
    	StringBuffer buf = new StringBuffer();
    	
    	buf.append((value & ~0x00FFFFFFL) >> 24);
    	buf.append('.');
    	buf.append((value & 0x00FF0000L) >> 16);
    	buf.append('.');
    	buf.append((value & 0x0000FF00L) >> 8);
    	buf.append('.');
    	buf.append(value & 0x000000FFL);
    	
    	return buf.toString();
    }

    private void insertValue(JTextField textField) {
        // Clipboard contents that are absent or not plain text make the following calls throw;
        // that is reported in an error dialog and the field keeps its text.
        Transferable clipData = clipboard.getContents(this);
        
        try {
            DataFlavor df = DataFlavor.stringFlavor;
            
            textField.setText((String)(clipData.getTransferData(df)));
        } catch (Exception ex) {
        	ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void copyValue(JTextField textField) {
        String text = textField.getText();
        if (text != null) {
            StringSelection clipString = new StringSelection(text);
            // The StringSelection serves as both the data and its own clipboard owner.
            clipboard.setContents(clipString, clipString);
        }
    }
    
    /**
     * Builds the frame on the first call and returns that same instance on every later call.
     */
    public static IPCalculator newInstance() {
        if (calculator == null) {
            calculator = new IPCalculator();
        }
        return calculator;
    }

    /**
     * The action command "1", "2" or "3" identifies the source field in calculateButton_actionPerformed.
     * Changing these strings would break that dispatch.
     */
    class SwitchRadionButton extends JRadioButton {
        public SwitchRadionButton(String text, boolean selected, String actionCommand, ButtonGroup buttonGroup) {
            setActionCommand(actionCommand);
            setSelected(selected);
            setText(text);
            // Joining the group makes selection exclusive across the three rows.
            buttonGroup.add(this);
        }
    }
    
    class PanelTitledBorder extends TitledBorder {
    	public PanelTitledBorder(String title) {
			// A gray 2-pixel line border that carries the row title.
			super(BorderFactory.createLineBorder(new Color(153, 153, 153), 2), title);
		}
    }
    
    class ValueTextField extends JTextField {
    	public ValueTextField() {
	        this.setText("");
	        this.setColumns(20);
	        // The minimum size keeps GridBagLayout from shrinking the field below 220 pixels wide
	        // when the window is narrow.
	        this.setMinimumSize(new Dimension(220, 20));
	        this.setHorizontalAlignment(SwingConstants.CENTER);
    	}
    }
}
