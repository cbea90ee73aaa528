/*
 * Shows a paged preview of an XSL-FO document rendered by an Apache FOP AWTRenderer, as an image
 * in a label inside a scroll pane. setData selects the FO root, builds a new renderer, records the
 * page count and shows page 0. showPage re-renders a page at the current scale factor, and
 * showClearPage draws a crossed-out blank sheet whenever there is nothing to show. The renderer,
 * page count, current page and scale factor are shared by these methods, so setData must succeed
 * before print or the page-access methods are called. Ctrl plus the mouse wheel is passed to a
 * MouseScaleListener, and other wheel events go on to the scroll pane.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.xml.transform.TransformerException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.awt.AWTRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGPaperShadowBorder;

public class AWTViewer extends JPanel {
    /**
     * Holds the image of the page on screen, or the placeholder page.
     */
    private JLabel previewImageLabel = new JLabel();

    /**
     * The zero-based index of the last page that was shown, so that a change of scale re-renders
     * that same page.
     */
    private int currentPage;

    private double currentScaleFactor = 1.0;

    private AWTRenderer renderer = null;

    /**
     * Zero means there is no rendered content, and showPage then falls back to the placeholder.
     */
    private int numberOfPages = 0;

    /**
     * Only the placeholder page uses this: any non-zero value turns its sheet to landscape.
     */
    private int pageOrientation = 0;

    public AWTViewer(){
        setLayout(new GridBagLayout());
        previewImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewImageLabel.setBorder(new BGPaperShadowBorder());

        JPanel scrollablePanel = new JPanel(new GridBagLayout());
        // The label is added with no fill and no weight, so it keeps the size of its image and
        // stays centred in the panel.
        scrollablePanel.add(previewImageLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane scrollPane = new JScrollPane(scrollablePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Scrolling moves 5 pixels per step at any zoom.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(5);
        scrollPane.getVerticalScrollBar().setUnitIncrement(5);
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //дополнительно добавляем свой листнер для того, чтобы перехватить события колесика мыши
        scrollablePanel.addMouseWheelListener(e -> event_MouseWheel(e));
    }

    public void setPageOrientation(int pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public void setData(Document foDoc) throws Exception {
        // The count is reset first, so that if rendering fails, showPage treats the viewer as
        // empty instead of trusting a stale count.
        numberOfPages = 0;
        // The XPath matches an element whose local name is root directly under /data, whatever
        // namespace it is in.
        Node fo = XMLUtils.selectNode(foDoc, "/data/*[local-name()='root']");
        if (fo != null )
            try {
                // Each call builds a fresh renderer, so pages from the previous document are not
                // reused.
                renderer = FOUtils.createAWTRenderer();

                FOUtils.render(fo, renderer, "application/X-fop-awt-preview");
                numberOfPages = renderer.getNumberOfPages();
                //при каждом обновлении шаблона показываем первую страницу
                showPage(0);
            } catch (TransformerException e) {
                showClearPage();
                throw new BGException("Ошибка трансформации FO-шаблона", e);
            } catch (FOPException e) {
                showClearPage();
                throw new BGException("Ошибка FO-шаблона", e);
            }
        else {
            showClearPage();
            throw new BGException("Ошибка формата полученного документа");
        }
    }

    /**
     * The page index is not range-checked here and is passed straight to the renderer. currentPage
     * is updated only if no exception is thrown. If the renderer returns no image, the old icon
     * stays but currentPage still changes.
     */
    public void showPage(int pageNum) throws BGException {
        if( renderer != null && numberOfPages > 0 ){
            // The scale is set again on every call, so a change made through setScaleFactor takes
            // effect on the next render.
            renderer.setScaleFactor(currentScaleFactor);
            try {
                BufferedImage bufferedImage = renderer.getPageImage(pageNum);
                if (bufferedImage != null) {
                    previewImageLabel.setIcon(new ImageIcon(bufferedImage));
                    repaint();
                }
            } catch (FOPException e) {
                showClearPage();
                throw new BGException("Ошибка FO-шаблона", e);
            }
            currentPage = pageNum;
        } else {
            showClearPage();
        }
    }

    /**
     * Draws a white sheet with both diagonals in black and uses it as the icon.
     */
    public void showClearPage(){
        // заменяем на просто пустую страничку, с крестиком
        // рисуется черный крестик на белой подложке (размеры взяты для A4)
        int WIDTH = (int)(595 * currentScaleFactor);
        // For example, a scale of 0.5 gives a 297 by 421 pixel sheet, because the casts drop the
        // .5 of 297.5. A non-zero orientation then makes it 421 by 297.
        int HEIGHT = (int)(842 * currentScaleFactor);
        // если ориентация не нулевая, то меняем высоту и ширину местами
        if(pageOrientation != 0) {
            int temp = WIDTH;
            WIDTH=HEIGHT;
            HEIGHT=temp;
        }
        BufferedImage clearPage = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D imageGraphics = clearPage.createGraphics();
        imageGraphics.setColor(Color.WHITE);
        imageGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        imageGraphics.setColor(Color.BLACK);
        imageGraphics.drawLine(0, 0, WIDTH, HEIGHT);
        imageGraphics.drawLine(0, HEIGHT, WIDTH, 0);
        previewImageLabel.setIcon(new ImageIcon(clearPage));
        repaint();
    }

    /**
     * The factor is stored first and the current page is then re-rendered. With no renderer, or
     * with zero pages, this redraws the placeholder at the new size.
     */
    public void setScaleFactor(double scaleFactor) throws BGException {
        currentScaleFactor = scaleFactor;
        //при каждом изменении система показывает активную страницу
        showPage(currentPage);
    }

    /**
     * Uses the renderer as the Pageable for the whole job, so it needs a renderer from setData.
     * Printing starts only if the user confirms the dialog, and printer errors are reported in a
     * dialog instead of being thrown.
     */
    public void print() {
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPageable(renderer);
        if (printerJob.printDialog()) {
            try {
                printerJob.print();
            } catch (PrinterException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public PageFormat getPageFormat(int pageIndex) {
        return renderer.getPageFormat(pageIndex);
    }

    public BufferedImage getPageImage(int pageIndex) throws FOPException {
        return renderer.getPageImage(pageIndex);
    }

    /**
     * Draws one page for printing by delegating to the renderer.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        return renderer.print(graphics, pageFormat, pageIndex);
    }

    private MouseScaleListener mouseScaleListener = null;

    public interface MouseScaleListener {
        void scaleUp();

        void scaleDown();
    }

    public void setMouseScaleListener(MouseScaleListener mouseScaleListener) {
        this.mouseScaleListener = mouseScaleListener;
    }

    /**
     * A negative wheel rotation means the wheel was turned away from the user, which zooms in.
     * Zero or a positive rotation zooms out.
     */
    private void event_MouseWheel(MouseWheelEvent e) {
        if (e.isControlDown() && mouseScaleListener != null) {
            if (e.getWheelRotation() < 0) {
                mouseScaleListener.scaleUp();
            } else {
                mouseScaleListener.scaleDown();
            }
        } else {
            //пересылаем событие родительскому компоненту, чтобы он прокрутил скролл
            ((JPanel) e.getSource()).getParent().dispatchEvent(e);
        }
    }
}
