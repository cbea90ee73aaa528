/*
 * Extends the JasperReports Swing viewer with a right-button text copy, hyperlink helpers, a
 * custom save dialog and extra toolbar buttons. The constructor walks the component tree the
 * superclass built to find the main panel, scroll pane, page label and link panel. It then lays a
 * translucent selection overlay on the page label and takes over the link panel's mouse listeners.
 * A right-button drag selects a screen rectangle, and on release copyFrom turns it into report
 * coordinates and collects the overlapping text for the system clipboard. setReport swaps the
 * report and uses fixOnResize to detach panelMain's component listeners while no report is shown
 * and reattach them when one arrives.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintHyperlink;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.util.JRClassLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.swing.JRViewerPanel;
import net.sf.jasperreports.swing.JRViewerToolbar;
import net.sf.jasperreports.view.JRHyperlinkListener;
import net.sf.jasperreports.view.JRSaveContributor;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class JRViewer extends net.sf.jasperreports.swing.JRViewer {

	/**
	 * Own reference to the shown report; copyFrom reads its pages, the save code exports it, and
	 * fixOnResize tests it for null.
	 */
	protected JasperPrint jasperPrint;

	/** Composite {@link JPanel}, that contains {@link JLabel} with links from template */
	protected JPanel panelMain;
	/** Scroll {@link JPanel}, that contains panel with report */
	protected JScrollPane scrollPaneMain;
	/** {@link JLabel} of currently displayed page */
	protected JLabel labelPage;
	/** {@link JPanel} with links from template */
	protected JPanel panelLinks;

	public JRViewer(JasperPrint jasperPrint) throws JRException {
		super(jasperPrint);
		this.jasperPrint = jasperPrint;
		
		// Must follow super(jasperPrint), because initButtons finds its components by their
		// positions in the layout the superclass created.
		initButtons();
		
		// With a null report this first call removes panelMain's listeners, because
		// lastJasperPrintWasNull starts as false.
		fixOnResize();

		ResourceBundle bundle = ResourceBundle.getBundle("net/sf/jasperreports/view/viewer");
		String format = bundle.getString("page");  //$NON-NLS-1$
        if (format == null) {
        	format = "Страница {0} из {1}"; //$NON-NLS-1$
        }
        // The status label starts as page 1 of 1 in the viewer bundle's page pattern; the Russian
        // pattern is the fallback used when getString returns null.
        lblStatus.setText(MessageFormat.format(format, new Object[] { 1, 1 }));
	}
	
	/**
	 * Set by createViewerPanel and used by all the hyperlink methods. It has no initializer, so a
	 * value assigned during the superclass constructor is not reset by this class's field
	 * initialization.
	 */
	private JRViewerPanel jrViewerPanel;
	
	public void addHyperlinkListener(JRHyperlinkListener listener) {
		// Registers on the cached panel, so the listener gets both clicks on report hyperlinks and
		// the calls made by gotoHyperlink below.
		jrViewerPanel.addHyperlinkListener(listener);
	}

	public void removeHyperlinkListener(JRHyperlinkListener listener) {
		jrViewerPanel.removeHyperlinkListener(listener);
	}
	
	public JRHyperlinkListener[] getHyperlinkListeners() {
		return jrViewerPanel.getHyperlinkListeners();
	}
	
	/**
	 * Обвеска над {@link #addHyperlinkListener(JRHyperlinkListener)} для {@link HyperlinkListener}
	 */
	public void addHyperlinkListener(final HyperlinkListener hyperlinkListener) {
			// The adapter parses the anchor as a URI, converts it to a URL and passes it on as an
			// ACTIVATED HyperlinkEvent. The print hyperlink is the event source and its tooltip is
			// the description.
			jrViewerPanel.addHyperlinkListener(new JRHyperlinkListener() {
				@Override
				public void gotoHyperlink(JRPrintHyperlink printHyperlink) throws JRException {
					try {
						URL url = URI.create(printHyperlink.getHyperlinkAnchor()).toURL();
						hyperlinkListener.hyperlinkUpdate(new HyperlinkEvent(printHyperlink,
								HyperlinkEvent.EventType.ACTIVATED, url, printHyperlink.getHyperlinkTooltip()));
					} catch (MalformedURLException ex) {
						// MalformedURLException comes from toURL, for example when no protocol
						// handler exists for the anchor's scheme; the Swing listener is then not
						// called.
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			});
	}
	
	/**
	 * Передача гиперссылки всем зарегистрированным {@link JRHyperlinkListener}
	 * @param printHyperlink
	 */
	public void gotoHyperlink(JRBasePrintHyperlink printHyperlink) {
		// Fires a link from code: every listener the panel holds is called in the order the panel
		// returns them. An exception from one listener is reported and the loop goes on with the
		// next.
		JRHyperlinkListener[] hyperlinkListeners = jrViewerPanel.getHyperlinkListeners();
		for(JRHyperlinkListener listener : hyperlinkListeners) {
			try {
				listener.gotoHyperlink(printHyperlink);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	@Override
	protected JRViewerPanel createViewerPanel() {
		// Creates the panel once and then returns that same instance, so the superclass and the
		// hyperlink methods share one panel.
		if (jrViewerPanel == null) {
			jrViewerPanel = super.createViewerPanel();
		}
		return jrViewerPanel;
	}

    public void setReport(JasperPrint jasperPrint) {
    	// The old null state is taken before the field changes because fixOnResize compares the
    	// new report against the previous one. The flag is stored before that call.
    	boolean lastJasperPrintWasNull = this.jasperPrint == null; 
    	this.jasperPrint = jasperPrint;
        // loadReport skips null, so switching to null leaves the old pages in the viewer context
        // and only disables the toolbar.
        loadReport(jasperPrint);
        
        this.lastJasperPrintWasNull = lastJasperPrintWasNull;
		fixOnResize();
        
        refreshPage();
        
        // Scrolls back to the top-left corner for the new report. This is skipped when initButtons
        // did not find the scroll pane.
        if (scrollPaneMain != null) {
        	scrollPaneMain.getViewport().setViewPosition(new Point(0, 0));
        }
    }

    /**
     * Загрузка отчета; null не загружается, при этом тулбар блокируется
     * @see net.sf.jasperreports.swing.JRViewer#loadReport(net.sf.jasperreports.engine.JasperPrint)
     */
    public void loadReport(JasperPrint jasperPrint) {
    	if (jasperPrint != null) {
    		super.viewerContext.loadReport(jasperPrint);
    	}
    	// The toolbar is enabled exactly when a report was given, and addToolbarButton copies this
    	// state to buttons added later.
    	tlbToolBar.setEnabled(jasperPrint != null);
    }

    protected void refreshPage() {
    	super.viewerContext.refreshPage();
    }
    
	/**
	 * Listeners taken from panelMain while no report is shown, kept so they can be added back when
	 * a report arrives.
	 */
	private ComponentListener[] componentListeners = null;
	/**
	 * Whether the report before the latest setReport was null. setReport stores it before calling
	 * fixOnResize, which reads it.
	 */
	protected boolean lastJasperPrintWasNull = false;

	/** При отсутствии отчета снимает обработчики {@link #panelMain}, при появлении отчета возвращает их */
	private void fixOnResize() {
		// Acts only on a null/non-null change: a report going to null saves and removes all
		// listeners, and null going to a report adds the saved ones back. For example,
		// setReport(null) after a report clears them, and a later setReport(report) restores them.
		// Two reports in a row, or two nulls, change nothing.
		if (panelMain != null) {
			if (jasperPrint == null) {
				if (!lastJasperPrintWasNull) {
					componentListeners = panelMain.getComponentListeners();
					for (ComponentListener l : componentListeners) {
						panelMain.removeComponentListener(l);
					}
				}
			} else if (lastJasperPrintWasNull) {
				for (ComponentListener l : componentListeners) {
					panelMain.addComponentListener(l);
				}
			}
		}
	}
	
	/**
	 * Selection state in page-label pixels: the press point, the current rectangle as origin plus
	 * width and height (the End fields hold sizes, not corners), and the last painted rectangle,
	 * which is kept for clearing repaints.
	 */
	private int pressRectBeginX = 0;
	private int pressRectBeginY = 0;
	private int copyRectBeginX = 0;
	private int copyRectBeginY = 0;
	private int copyRectEndX = 0;
	private int copyRectEndY = 0;
	private int lastCopyRectBeginX = 0;
	private int lastCopyRectBeginY = 0;
	private int lastCopyRectEndX = 0;
	private int lastCopyRectEndY = 0;

	/**
	 * Поиск внутри {@link JRViewer} необходимых компонентов и изменение их поведения
	 */
	private void initButtons() {
		/*
		 * Извлечение из внутренностей JRViewer нужных компонентов.
		 * net.sf.jasperreports.swing.JRViewer
		 */
		try {
			// Positional walk: the viewer's CENTER is the main panel, whose CENTER is the scroll
			// pane. The pane's view holds the page panel as its first child, and the page panel's
			// CENTER holds the label and link layer. A cast or null failure here is caught below,
			// and the fields found so far stay set.
			panelMain = (JPanel)((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.CENTER);
			scrollPaneMain = (JScrollPane)((BorderLayout)panelMain.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			JPanel panelInScroll = (JPanel)scrollPaneMain.getViewport().getView();
			JPanel panelPage = (JPanel)panelInScroll.getComponent(0);
			JPanel panelCenter = (JPanel)((BorderLayout)panelPage.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			
			// The last JLabel child becomes labelPage, and the last JPanel child with a null,
			// absolute-positioning layout becomes panelLinks.
			for (Component c : panelCenter.getComponents()) {
				if (c instanceof JLabel) {
					labelPage = (JLabel)c;
				}
				if (c instanceof JPanel) {
					JPanel panelLinks = (JPanel)c;
					if (panelLinks.getLayout() == null) {
						this.panelLinks = panelLinks;
					}
				}
			}
			
			// initCopy dereferences both labelPage and panelLinks, so if either was not found it
			// throws and the catch below reports the error.
			initCopy(panelCenter);
			
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	private void initCopy(JPanel panelCenter) throws Exception {
		Color highlightColor;
        // The look-and-feel table selection colour is used at alpha 100 of 255, so a selection
        // colour (51,153,255) becomes (51,153,255,100). A fixed light blue is used when the colour
        // is missing.
        Color selectionBackground = UIManager.getColor("Table.selectionBackground"); //$NON-NLS-1$
        if (selectionBackground != null) {
        	highlightColor = new Color(selectionBackground.getRed(), selectionBackground.getGreen(), selectionBackground.getBlue(), 100);	
        } else {
        	highlightColor = new Color(193, 214, 230, 100);
        }
		final Color _highlightColor = highlightColor;
		final Border highlightBorder = UIManager.getBorder("Table.focusCellHighlightBorder"); //$NON-NLS-1$
		final Icon iconCopy = ClientUtils.getIcon("page_copy.png");

		// Null-layout overlay that paints only the selection: paintAll, paintChildren and
		// paintBorder draw nothing, so paint produces just the paintComponent output.
		JPanel panelCopy = new JPanel(null) {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
			}
			@Override
			public void paintAll(Graphics g) {
			}
			@Override
			protected void paintChildren(Graphics g) {
			}
			@Override
			protected void paintBorder(Graphics g) {
			}
			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(_highlightColor);
				// fillRect and paintBorder take a width and height, which is why the End fields
				// hold sizes.
				g.fillRect(copyRectBeginX, copyRectBeginY, copyRectEndX, copyRectEndY);
				highlightBorder.paintBorder(this, g, copyRectBeginX, copyRectBeginY, copyRectEndX, copyRectEndY);
				// The copy icon sits 18 pixels in from the bottom-right corner and is drawn only
				// once the rectangle is at least 20 by 20.
				if (copyRectEndX >= 20 && copyRectEndY >= 20) {
					iconCopy.paintIcon(this, g, copyRectBeginX + copyRectEndX - 18, copyRectBeginY + copyRectEndY - 18);
				}
				// Records what was painted, so the next drag or release can repaint an area that
				// covers both the old and the new rectangle.
				lastCopyRectBeginX = copyRectBeginX;
				lastCopyRectBeginY = copyRectBeginY;
				lastCopyRectEndX = copyRectEndX;
				lastCopyRectEndY = copyRectEndY;
			}
		};
		
		panelCopy.setMinimumSize(new Dimension(5, 5));
		panelCopy.setPreferredSize(new java.awt.Dimension(5, 5));
		// Not opaque, so the page shows through the translucent fill.
		panelCopy.setOpaque(false);
		
        panelCopy.setDoubleBuffered(false);
		
		// панель выделения растягивается поверх страницы
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The label gets a GridBagLayout so the overlay, with weight 1 and fill BOTH, spans the
        // whole label instead of its 5x5 preferred size.
        labelPage.setLayout(new GridBagLayout());
        labelPage.add(panelCopy, gridBagConstraints);
        
		// The link panel's existing listeners are removed and kept. The new listeners handle the
		// right button and pass every other event to them in their original order.
		final MouseMotionListener[] motionListeners = panelLinks.getMouseMotionListeners();
		for(MouseMotionListener l : motionListeners) {
			panelLinks.removeMouseMotionListener(l);
		}

		final MouseListener[] mouseListeners = panelLinks.getMouseListeners();
		for(MouseListener l : mouseListeners) {
			panelLinks.removeMouseListener(l);
		}

		panelLinks.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
					// The pointer is clamped to 1..size-3 of the page label so the rectangle and
					// its border stay inside it. For example, on a label 600 wide a drag to x=700
					// gives 597.
					copyRectEndX = Math.min(Math.max(1, evt.getX()), labelPage.getWidth() - 3);
					copyRectEndY = Math.min(Math.max(1, evt.getY()), labelPage.getHeight() - 3);
					// Normalizes so that Begin is the top-left corner and End the size. A press at
					// x=100 dragged to x=40 gives begin 40 and width 60; dragged to x=150 it gives
					// begin 100 and width 50.
					if (copyRectEndX < pressRectBeginX) {
						copyRectBeginX = copyRectEndX;
						copyRectEndX = pressRectBeginX - copyRectBeginX;
					} else {
						copyRectEndX = copyRectEndX - pressRectBeginX;
						copyRectBeginX = pressRectBeginX;
					}
					if (copyRectEndY < pressRectBeginY) {
						copyRectBeginY = copyRectEndY;
						copyRectEndY = pressRectBeginY - copyRectBeginY;
					} else {
						copyRectEndY = copyRectEndY - pressRectBeginY;
						copyRectBeginY = pressRectBeginY;
					}
					
					// The repaint area is the union of the old and new rectangles with one extra
					// pixel. For example, last begin 100 with width 50 and new begin 40 give w =
					// 100-40+50+1 = 111, starting at x=39.
					int w;
					if (lastCopyRectBeginX > copyRectBeginX) {
						w = lastCopyRectBeginX - copyRectBeginX + lastCopyRectEndX + 1;
					} else {
						w = Math.max(copyRectEndX, lastCopyRectEndX) + 1;
					}
					int h;
					if (lastCopyRectBeginY > copyRectBeginY) {
						h = lastCopyRectBeginY - copyRectBeginY + lastCopyRectEndY + 1;
					} else {
						h = Math.max(copyRectEndY, lastCopyRectEndY) + 1;
					}
					panelCopy.repaint(Math.min(copyRectBeginX, lastCopyRectBeginX) - 1, Math.min(copyRectBeginY, lastCopyRectBeginY) - 1, w, h);

                } else {
    				// Other buttons are forwarded to the original listeners, so whatever they did
    				// on drag still happens.
    				for(MouseMotionListener l : motionListeners) {
    					l.mouseDragged(evt);
    				}
                }
			}
		});

		 panelLinks.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
					// The press point is clamped like a drag point. Last begin is reset to it so
					// the first drag repaint starts from the press point.
					pressRectBeginX = Math.min(Math.max(1, evt.getX()), labelPage.getWidth() - 3);
					pressRectBeginY = Math.min(Math.max(1, evt.getY()), labelPage.getHeight() - 3);
					lastCopyRectBeginX = pressRectBeginX;
					lastCopyRectBeginY = pressRectBeginY;
					
                } else {
    				for(MouseListener l : mouseListeners) {
    					l.mousePressed(evt);
    				}
                }
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
                	// Copies the text under the rectangle, then zeroes it and repaints the last
                	// painted area one pixel larger so the highlight disappears. If there was no
                	// drag since the last release, all four values passed to copyFrom are zero.
                	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

                	StringSelection data = new StringSelection(copyFrom(copyRectBeginX, copyRectBeginY, copyRectEndX, copyRectEndY));
                	clipboard.setContents(data, data);

                	copyRectBeginX = copyRectBeginY = copyRectEndX = copyRectEndY = 0;
                	panelCopy.repaint(lastCopyRectBeginX - 1, lastCopyRectBeginY - 1, lastCopyRectEndX + 1, lastCopyRectEndY + 1);
                } else {
    				for(MouseListener l : mouseListeners) {
    					l.mouseReleased(evt);
    				}
                }
			}
		});
	}
	
	/**
	 * Orders by row, then column, using y*10000+x: (x=50,y=20) ranks 200050, before (x=10,y=30) at
	 * 300010. The order holds only while x stays below 10000 report units.
	 */
	private final Comparator<TextElement> textComparator = new Comparator<TextElement>() {
		@Override
		public int compare(TextElement o1, TextElement o2) {
			return (o1.y * 10000 + o1.x) - (o2.y * 10000 + o2.x)  ;
		}
	};

	/**
	 * A text element paired with its page position, with the offsets of all enclosing frames
	 * already added.
	 */
	private class TextElement {
		private final int x;
		private final int y;
		private final JRPrintText text;
		
		public TextElement(int x, int y, JRPrintText text) {
			super();
			this.x = x;
			this.y = y;
			this.text = text;
		}
	}

	/**
	 * Returns the full text of each text element on the shown page that overlaps the screen
	 * rectangle. Elements with equal y are joined by tabs, and each change of y starts a new line;
	 * with no overlap the result is empty.
	 */
	protected String copyFrom(int x, int y, int w, int h) {
		StringBuilder sb = new StringBuilder();

		@SuppressWarnings("unchecked")
		List<JRPrintPage> pages = jasperPrint.getPages();
		JRPrintPage page = pages.get(getPageIndex());
		// The page is drawn at zoom * screen resolution / 72, as in JRViewerPanel, so the inverse
		// converts screen coordinates into report coordinates. After the scaling, w and h become
		// the right and bottom edges.
		float z = 72f / (super.viewerContext.getZoom() * Toolkit.getDefaultToolkit().getScreenResolution());
		// Example: zoom 1 at 96 dpi gives z = 0.75, so a rectangle at 40,20 of size 60x80 becomes
		// report coordinates 30,15 to 75,75.
		x = (int)(x * z);
		y = (int)(y * z);
		w = (int)(w * z);
		h = (int)(h * z);
		w += x;
		h += y;
		// Надо залопатить все элементы рекурсивно в один список
		Collection<?> elements = page.getElements();
		List<TextElement> textElements = new ArrayList<JRViewer.TextElement>();
		// Starts with zero offsets because top-level elements are positioned relative to the page.
		addElements(textElements, x, y, w, h, elements, 0, 0);
		if (textElements.size() > 0) {
			Collections.sort(textElements, textComparator);
			Iterator<TextElement> iter = textElements.iterator();
			TextElement e;
			// The first text is written without a separator and sets the current row.
			if (iter.hasNext()) { 
				e = iter.next();
				sb.append(e.text.getFullText());
				y = e.y;
			}
			while(iter.hasNext()) {
				e = iter.next();
				// Only exact y equality keeps elements on one line, so a cell one unit lower
				// starts a new line.
				if (y != e.y) {
					sb.append('\n');
					y = e.y;
				} else {
					sb.append('\t');
				}
				sb.append(e.text.getFullText());
			}
		}
		
		return sb.toString();
	}

	/**
	 * Collects text elements recursively through frames. The positions of all enclosing frames
	 * are added to the coordinates of their children.
	 */
	private void addElements(List<TextElement> textElements, int x, int y, int w, int h, Collection<?> elements, int offsetX, int offsetY) {
        Iterator<?> it = elements.iterator();
        while (it.hasNext()) {
            Object element = it.next();
        	if (element instanceof JRPrintText) {
        		JRPrintText e = ((JRPrintText)element);
				int xx = e.getX() + offsetX;
				int yy = e.getY() + offsetY;
				int ww = xx + e.getWidth();
				int hh = yy + e.getHeight();
        		// Per-axis overlap test: the left or right edge lies in the range, or the element
        		// spans it. For the range x 30..75, an element at 20..40 passes by its right edge
        		// and one at 80..120 fails.
        		if (((xx >= x && xx <= w) || (ww >= x && ww <= w) || (xx < x && ww > w)) && ((yy >= y && yy <= h) || (hh >= y && hh <= h) || (yy < y && hh > h))) {
	        		textElements.add(new TextElement(xx, yy, e));
        		}
        	} else if (element instanceof JRPrintFrame) {
        		// Elements that are neither text nor frames are skipped.
        		JRPrintFrame f = ((JRPrintFrame)element);
        		addElements(textElements, x, y, w, h, f.getElements(), offsetX + f.getX(), offsetY + f.getY());
        	}
        }
	}
	
	/**
	 * Builds a file chooser with a filter per format and saves the current report by the chosen
	 * filter or, failing that, by the file extension.
	 */
	private void btnSaveActionPerf(ActionEvent evt)
    {
        JFileChooser fileChooser = new JFileChooser();

    	Class<?>[] paramTypes = new Class<?>[2];
    	paramTypes[0] = Locale.class;
    	paramTypes[1] = ResourceBundle.class;
		// Each contributor is loaded by class name. A failure is reported and returns null, which
		// the pdf, html and xls branches below check for.
		JRSaveContributor pdfSaveContrib = getContributor(fileChooser, "net.sf.jasperreports.view.save.JRPdfSaveContributor", null);
		FileFilter pdfFileFilter = pdfSaveContrib;
		JRSaveContributor htmlSaver = getContributor(fileChooser, "net.sf.jasperreports.view.save.JRHtmlSaveContributor", null);
		FileFilter csvFileFilter = getFilter("CSV (*.csv)", ".csv");
		FileFilter csvIgnorePaginationFileFilter = getFilter("CSV одной страницей (*.csv)", ".csv");
		fileChooser.addChoosableFileFilter(csvFileFilter);
		fileChooser.addChoosableFileFilter(csvIgnorePaginationFileFilter);
		// Passing a description wraps the contributor in JRFileFilter, so that text is shown
		// instead of the contributor's own.
		JRSaveContributor xlsSingleSheetSaver = getContributor(fileChooser, "net.sf.jasperreports.view.save.JRSingleSheetXlsSaveContributor", "XLS (*.xls)");
		getContributor(fileChooser, "net.sf.jasperreports.view.save.JRMultipleSheetsXlsSaveContributor", "XLS страница-лист (*.xls)");
		getContributor(fileChooser, "net.sf.jasperreports.view.save.JRRtfSaveContributor", "RTF (*.rtf)");
		getContributor(fileChooser, "net.sf.jasperreports.view.save.JROdtSaveContributor", "ODT (*.odt)");

		FileFilter odfFilter = getFilter("ODS электронная таблица (*.ods)", ".ods");
		fileChooser.addChoosableFileFilter(odfFilter);

		JRSaveContributor xmlSaver = getContributor(fileChooser, "net.sf.jasperreports.view.save.JRXmlSaveContributor", null);
		getContributor(fileChooser, "net.sf.jasperreports.view.save.JREmbeddedImagesXmlSaveContributor", null);
        
        FileFilter jrprintFileFilter = new FileFilter()
        {
            public boolean accept(File file)
            {
                if (file.isDirectory())
                {
                    return true;
                }

                return file.getName().toLowerCase().endsWith(".jrprint"); //$NON-NLS-1$
            }

            public String getDescription()
            {
                return "JasperReports (*.jrprint)"; //$NON-NLS-1$
            }
        };
        fileChooser.addChoosableFileFilter(jrprintFileFilter);
        // PDF is preselected when its contributor loaded, otherwise jrprint.
        fileChooser.setFileFilter(pdfFileFilter != null ? pdfFileFilter : jrprintFileFilter);

        int retValue = fileChooser.showSaveDialog(this);
        if (retValue == JFileChooser.APPROVE_OPTION)
        {
            FileFilter fileFilter = fileChooser.getFileFilter();
            File file = fileChooser.getSelectedFile();

            String lowerCaseFileName = file.getName().toLowerCase();

            try
            {
                // Order matters: the chosen filter is tested first, then the file extension, and
                // anything unmatched is saved as jrprint with the extension added. For example,
                // "report" saved under the CSV filter becomes "report.csv", and "data.csv" under
                // the all-files filter also reaches the CSV branch.
                if (fileFilter == jrprintFileFilter)
                {
                    if (!file.getName().endsWith(".jrprint")) //$NON-NLS-1$
                    {
                        file = new File(file.getAbsolutePath() + ".jrprint"); //$NON-NLS-1$
                    }
                    JRSaver.saveObject(jasperPrint, file);
                }
                else if (fileFilter instanceof JRSaveContributor)
                {
                    ((JRSaveContributor)fileFilter).save(jasperPrint, file);
                }
                else if (fileFilter instanceof JRFileFilter)
                {
                    ((JRFileFilter)fileFilter).contr.save(jasperPrint, file);
                }
                else if(lowerCaseFileName.endsWith(".jrprint")) //$NON-NLS-1$
                {
                    JRSaver.saveObject(jasperPrint, file);
                }
                else if(lowerCaseFileName.endsWith(".pdf") && pdfSaveContrib != null) //$NON-NLS-1$
                {
                    pdfSaveContrib.save(jasperPrint, file);
                }
                else if (
                        (lowerCaseFileName.endsWith(".html") || lowerCaseFileName.endsWith(".htm")) //$NON-NLS-1$ //$NON-NLS-2$
                        && htmlSaver != null
                        )
                {
                    htmlSaver.save(jasperPrint, file);
                }
                else if(lowerCaseFileName.endsWith(".xls") && xlsSingleSheetSaver != null) //$NON-NLS-1$
                {
                    xlsSingleSheetSaver.save(jasperPrint, file);
                }
                else if (fileFilter == csvIgnorePaginationFileFilter)
                {
                    if (!file.getName().endsWith(".csv"))
                    	file = new File(file.getAbsolutePath() + ".csv");
                    // true selects the single-page CSV, which keeps only the first page header and
                    // drops every page footer.
                    exportCsv(new JRCsvExporter(), jasperPrint, file, true);
                }
                else if (fileFilter == csvFileFilter || lowerCaseFileName.endsWith(".csv"))
                {
                    if (!file.getName().endsWith(".csv"))
                    	file = new File(file.getAbsolutePath() + ".csv");
                    exportCsv(new JRCsvExporter(), jasperPrint, file, false);
                }
                else if(fileFilter == odfFilter || lowerCaseFileName.endsWith(".ods")) //$NON-NLS-1$
                {
                	if (!file.getName().endsWith(".ods"))
                		file = new File(file.getAbsolutePath() + ".ods");
                    // The .ods suffix is added when missing before exporting.
                    export(new JROdsExporter(), jasperPrint, file);
                }
                else if(lowerCaseFileName.endsWith(".xml") //$NON-NLS-1$
                        || (lowerCaseFileName.endsWith(".jrpxml") && xmlSaver != null)) //$NON-NLS-1$
                {
                    xmlSaver.save(jasperPrint, file);
                }
                else
                {
                    if (!file.getName().endsWith(".jrprint")) //$NON-NLS-1$
                    {
                        file = new File(file.getAbsolutePath() + ".jrprint"); //$NON-NLS-1$
                    }
                    JRSaver.saveObject(jasperPrint, file);
                }
            }
            catch (JRException ex)
            {
    			ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

	/**
	 * Creates the contributor through its (Locale, ResourceBundle) constructor with a Russian
	 * locale and a null bundle, then registers it as a chooser filter, wrapped when a description
	 * is given.
	 */
	private JRSaveContributor getContributor(JFileChooser fileChooser, String className, String pattern) {
		JRSaveContributor result = null;
		try {
			Class<?> pdfSaveContribClass = JRClassLoader.loadClassForName(className);
			Constructor<?> constuctor = getConstuctor(pdfSaveContribClass);
			result = (net.sf.jasperreports.view.JRSaveContributor)constuctor.newInstance(new Locale("ru"), null);
			if (pattern != null) {
				fileChooser.addChoosableFileFilter(new JRFileFilter(result, pattern));
			} else {
				fileChooser.addChoosableFileFilter(result);
			}
	    } catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
	    }
		return result;
	}
	
	private Constructor<?> getConstuctor(Class<?> clazz) throws NoSuchMethodException {
		Class<?>[] paramTypes = new Class[]{Locale.class, ResourceBundle.class};
		return clazz.getConstructor(paramTypes);
	}
	
    private void exportCsv(JRCsvExporter exporter, JasperPrint jasperPrint, File file, boolean ignorePages)
            throws JRException {
		// Asks before overwriting an existing file; answering No skips the export without any
		// message.
		ResourceBundle bundle = ResourceBundle.getBundle("net/sf/jasperreports/view/viewer");
		String title = bundle.getString("save");  //$NON-NLS-1$
		String message = MessageFormat.format(ResourceBundle.getBundle("net/sf/jasperreports/view/viewer").getString("file.exists"),  //$NON-NLS-1$ //$NON-NLS-2$
				new Object[] {file.getName()});

		if (!file.exists()
		        || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, title,
		                JOptionPane.YES_NO_OPTION)) {
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));

			String encoding = null;
			try {
				// The encoding comes from the CSV encoding key of the jasperreports bundle when
				// present. A missing bundle or key is ignored and UTF-8 is used.
				encoding = ResourceBundle.getBundle("jasperreports").getString("net.sf.jasperreports.export.csv.character.encoding");
			} catch (Exception e) {
			}
			exporter.setExporterOutput(new SimpleWriterExporterOutput(file, encoding != null ? encoding : "UTF-8"));

			if (ignorePages) {
				// The exclusion rules are written into the report's own properties map and stay
				// there after this export. The filter is built from every key with the
				// exclude-origin prefix.
				JRPropertiesMap propertiesMap = jasperPrint.getPropertiesMap();
				propertiesMap.setProperty("net.sf.jasperreports.export.csv.exclude.origin.keep.first.band.x1",
						"pageHeader");
				propertiesMap.setProperty("net.sf.jasperreports.export.csv.exclude.origin.band.x2", "pageFooter");
				SimpleCsvReportConfiguration configuration = new SimpleCsvReportConfiguration();
				configuration.setExporterFilter(JROriginExporterFilter.getFilter(
						DefaultJasperReportsContext.getInstance(), propertiesMap,
						"net.sf.jasperreports.export.csv.exclude.origin."));
				exporter.setConfiguration(configuration);
			}

			exporter.exportReport();
		}
	}
    
    private void export(JROdsExporter exporter, JasperPrint jasperPrint, File file)
            throws JRException {
		// Uses the same overwrite prompt as exportCsv, then exports the whole report as ODS with
		// default settings.
		ResourceBundle bundle = ResourceBundle.getBundle("net/sf/jasperreports/view/viewer");
		String title = bundle.getString("save");  //$NON-NLS-1$
		String message = MessageFormat.format(ResourceBundle.getBundle("net/sf/jasperreports/view/viewer").getString("file.exists"),  //$NON-NLS-1$ //$NON-NLS-2$
				new Object[] {file.getName()});

		if (!file.exists()
		        || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, title,
		                JOptionPane.YES_NO_OPTION)) {
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			
			exporter.exportReport();
		}
    }

    private FileFilter getFilter(final String title, final String filter)
    {
        // Accepts directories so the chooser can navigate, and names ending in the suffix compared
        // in lower case, so "Data.CSV" matches ".csv".
        return new FileFilter()
        {
            public boolean accept(File file)
            {
                if (file.isDirectory())
                {
                    return true;
                }

                return file.getName().toLowerCase().endsWith(filter);
            }

            public String getDescription()
            {
                return title;
            }
        };
    } 


    /**
     * Delegates acceptance to the wrapped contributor and shows its own description when one is
     * given. The save code calls contr directly to write the file.
     */
    private class JRFileFilter extends FileFilter
    {
        private final JRSaveContributor contr;
        private final String desc;

        public JRFileFilter(JRSaveContributor contr, String desc)
        {
            this.contr = contr;
            this.desc = desc;
        }

        @Override
        public boolean accept(File f)
        {
            return contr.accept(f);
        }

        @Override
        public String getDescription()
        {
            return desc != null ? desc : contr.getDescription();
        }
    }
    
    
	// ///////////////////////////////////////////////////////////////////////
    // групповые методы для кнопок
	// ///////////////////////////////////////////////////////////////////////
    private boolean _isFirstToolbarButton = true;

    /**
     * Добавление кнопки на тулбар.
     *
     * @param tooltip Подсказка для кнопки.
     * @param icon Иконка.
     * @param l Обработчик нажатия кнопки.
     * @return Созданная кнопка.
     */
    public JButton addToolbarButton(String tooltip, Icon icon, ActionListener l)
    {
	    JRViewerToolbar tb = tlbToolBar; 

        // The first call adds a 10x10 spacer panel ahead of the custom buttons.
        if(_isFirstToolbarButton)
        {
            JPanel pnlSep = new JPanel();
            pnlSep.setMaximumSize(new Dimension(10, 10));
            tb.add(pnlSep);
	        _isFirstToolbarButton = false;
        }
        
        // The cast expects the toolbar's first component to be a JButton; its margin and sizes are
        // copied so the new buttons match it.
        JButton _btnSave = (JButton)tb.getComponent(0);
        JButton btn = new JButton();
        btn.setIcon(icon);
        btn.setToolTipText(tooltip);
	    btn.setMargin(_btnSave.getMargin());
	    btn.setMaximumSize(_btnSave.getMaximumSize());
	    btn.setMinimumSize(_btnSave.getMinimumSize());
	    btn.setPreferredSize(_btnSave.getPreferredSize());
        btn.addActionListener(l);
        tb.add(btn);

	    // A new button follows the toolbar's current enabled state, which loadReport sets.
	    btn.setEnabled(tb.isEnabled());

        return btn;
    }

}
