package seltevo.billing.module.common.print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JComponent;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class HtmlPrint
{
    public HtmlPrint(JComponent pane)
    {
        // Create a printer job
        PrinterJob pj = PrinterJob.getPrinterJob();
        // Get a valid PageFormat object for the PrinterJob
        Paper p = new Paper();
        PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
        attributeSet.add(OrientationRequested.PORTRAIT);
        PageFormat pf = new PageFormat();
        // Units are points (1/72 inch): 604.8 × 864 is 8.4 × 12 inches. 28.8 is a 0.4-inch margin,
        // so 547.2 = 604.8 − 2×28.8 and 806.4 = 864 − 2×28.8.
        p.setSize(604.8, 864.0);
        p.setImageableArea(28.8, 28.8, 547.2, 806.4);
        pf.setPaper(p);
        // If the user cancels the page dialog, the format built above is returned unchanged.
        pf = pj.pageDialog(pf);
        // Wrap the Component in a ComponentVista
        JComponentVista comp_vista = new JComponentVista(pane, pf);
        comp_vista.scaleToFitX();
        // Indicate that the new Vista should be printed
        pj.setPageable(comp_vista);
        // Display the standard print dialog box
        try
        {
            // A cancelled print dialog returns false and nothing is printed.
            if(pj.printDialog())
            {
                // Start printing
                pj.print();
            }
        }
        catch(PrinterException ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
}
