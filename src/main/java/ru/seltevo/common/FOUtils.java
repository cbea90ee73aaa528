/*
 * Builds one shared FOP factory from a configuration resource on the classpath when the class
 * loads, and offers helpers that turn XSL-FO, or XML run through an XSLT stylesheet, into output
 * of a given MIME type. Each render call connects a JAXP transformer to the SAX handler of a new
 * Fop. With a stylesheet the transformer applies it; without one it copies the input unchanged.
 * Output goes either to a caller's stream or through a Java2D renderer's user agent, and the AWT
 * and print renderers built here are configured from the factory configuration before they are
 * returned.
 */
package ru.seltevo.common;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.area.PageViewport;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.configuration.DefaultConfigurationBuilder;
import org.apache.fop.render.Renderer;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.fop.render.java2d.Java2DGraphicsState;
import org.apache.fop.render.java2d.Java2DRenderer;
import org.apache.fop.render.java2d.Java2DRendererConfig;
import org.apache.fop.render.java2d.Java2DRendererConfigurator;
import org.apache.fop.render.print.PrintRenderer;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class FOUtils
{
    /**
     * The MIME type strings passed as outputFormat to choose which FOP renderer produces the
     * output.
     */
    public static final String RENDER_PDF = "application/pdf";

    public static final String RENDER_RTF = "application/rtf";

    /**
     * FOP's own MIME type for on-screen preview rather than a file format; createAWTRenderer
     * builds the renderer used with it.
     */
    public static final String RENDER_AWT = "application/X-fop-awt-preview";

    public static final String RENDER_PRINT = "application/X-fop-print";
	
    /**
     * Set once by the static initializer and shared by every user agent this class creates.
     */
    private static FopFactory fopFactory = null;
    
    static
    {
    	try
    	{
        	fopFactory = null;            
        	// The leading slash makes the path absolute, so the file is looked up from the
        	// classpath root; the class only chooses which class loader is used.
        	try (InputStream in = FopFactory.class.getResourceAsStream("/ru/seltevo/common/fop-conf/fop.xconf")) {
     			if (in == null) {
     				throw new IllegalStateException("fop config not available");
     			}
     			
     	    	// XML based configuration:
     			DefaultConfigurationBuilder dcb = new DefaultConfigurationBuilder(); 
     			Configuration cfg = dcb.build(in);
     			
     			// The builder requires a base URI for resolving relative references; this file URI
     			// points under the current working directory.
     			FopFactoryBuilder builder = new FopFactoryBuilder(new File("base_uri_is_not_needed").toURI());
     			builder.setConfiguration(cfg);
     			 
     			fopFactory = builder.build();         	
        	}
    	}
    	catch(Throwable e)
    	{
    		// Any failure, including a missing resource, aborts class loading, so a broken
    		// configuration shows up on first use instead of as a null factory later.
    		throw new IllegalStateException("fop library initialization error (" + e.toString() + ")", e);
    	}
    }
    
    public static FOUserAgent newFOUserAgent() {
		// Each call returns a new agent whose creation date is the time of the call, with a fixed
		// producer string.
		FOUserAgent userAgent = fopFactory.newFOUserAgent();
		userAgent.setProducer("BGBilling beta");
		userAgent.setCreationDate(new Date());
		return userAgent;
    }
    
    public static SAXResult renderSAXResult(final OutputStream outputStream, String outputFormat) throws FOPException
    {
		// The Fop writes to the given stream, and its default handler receives the SAX events from
		// a transformer.
		Fop fop = newFOUserAgent().newFop(outputFormat, outputStream);
		return new SAXResult(fop.getDefaultHandler());
    }

    private static SAXResult renderSAXResult(final FOUserAgent userAgent, String outputFormat) throws FOPException
    {
		// No output stream is given, so where the output goes depends on the user agent passed in.
		Fop fop = userAgent.newFop(outputFormat, null);
		return new SAXResult(fop.getDefaultHandler());
    }

	private static Transformer newTransformer(Source xslt) throws TransformerConfigurationException
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		// A new factory on every call, so no transformer is shared between threads.
		return transformerFactory.newTransformer(xslt);
	}

	private static Transformer newTransformer() throws TransformerConfigurationException
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		// identity transformer
		return transformerFactory.newTransformer();
	}
    
    
    /**
     * Render XML transformed by XSLT to the output format
     * @param xml
     * @param xslt
     * @param outputStream
     * @param outputFormat
     */
    public static void render(Source xml, Source xslt, OutputStream outputStream, String outputFormat) throws FOPException, TransformerException
    {
		// The stylesheet's result is sent as SAX events straight into FOP, so no FO document is
		// ever built in memory.
		newTransformer(xslt).transform(xml, renderSAXResult(outputStream, outputFormat));
    }
    
    /**
     * Render XSL-FO to the output format
     * @param fo
     * @param outputStream
     * @param outputFormat
     */
    public static void render(Source fo, OutputStream outputStream, String outputFormat) throws FOPException, TransformerException
    {
		// The identity transformer only copies the FO into FOP's handler.
		newTransformer().transform(fo, renderSAXResult(outputStream, outputFormat));
    }
    
    /**
     * Render XML transformed by XSLT using the renderer's user agent
     * @param xml
     * @param xslt
     * @param renderer
     * @param outputFormat
     */
    public static void render(Source xml, Source xslt, final Renderer renderer, String outputFormat) throws FOPException, TransformerException
    {
    	// The renderer's own user agent is preferred so that its options apply; a new agent is
    	// used only when the renderer has none.
    	FOUserAgent fua = renderer.getUserAgent() != null ? renderer.getUserAgent() : newFOUserAgent();
		newTransformer(xslt).transform(xml, renderSAXResult(fua, outputFormat));
    }
    
    
    /**
     * Render XSL-FO using the renderer's user agent
     * @param fo
     * @param renderer
     * @param outputFormat
     */
    public static void render(Source fo, final Renderer renderer, String outputFormat) throws FOPException, TransformerException
    {
    	FOUserAgent fua = renderer.getUserAgent() != null ? renderer.getUserAgent() : newFOUserAgent();
		newTransformer().transform(fo, renderSAXResult(fua, outputFormat));
    }
    
    /**
     * Render XSL-FO DOM node using the renderer's user agent
     * @param fo
     * @param renderer
     * @param outputFormat
     */
    public static void render(Node fo, final Renderer renderer, String outputFormat) throws FOPException, TransformerException
    {
		// Wraps the DOM node so it follows the same path as any other FO source.
		render(new DOMSource(fo), renderer, outputFormat);
    }
    
	
	/**
	 * AWTRenderer с собственной реализацией print: рисует области запрошенной
	 * страницы напрямую через renderPageAreas, сбрасывая state после печати.
	 * Используется в createAWTRenderer.
	 */
	public static class _PatchedAWTRenderer extends AWTRenderer {
		public _PatchedAWTRenderer(FOUserAgent userAgent) {
			super(userAgent);
		}

		/**
		 * Called once for each page index by the printing system; returning NO_SUCH_PAGE ends the
		 * job.
		 */
		@Override
		public int print(Graphics g,PageFormat pageFormat, int pageIndex) throws PrinterException {
		    if (pageIndex >= getNumberOfPages()) {
		        return Printable.NO_SUCH_PAGE;
		    }
		    // A state left from an earlier call means another print is still running or one did
		    // not finish; the finally block below clears it so that the next call passes this
		    // check.
		    if (state != null) {
		    	throw new IllegalStateException("state must be null");
		    }
		    Graphics2D graphics = (Graphics2D)g;
		    try {
		        PageViewport viewport = getPageViewport(pageIndex);
		        currentPageViewport = viewport;
		        AffineTransform at = graphics.getTransform();
		        // Drawing state is built over the printer's Graphics2D and its current transform,
		        // so page content keeps the page format's placement.
		        state = new Java2DGraphicsState(graphics, fontInfo, at);
		        // Block-progression and inline-progression positions start at the page origin for
		        // every page.
		        currentBPPosition = currentIPPosition = 0;
		        
		        renderPageAreas( viewport.getPage() );
		        
		        return Printable.PAGE_EXISTS;
		    } catch (FOPException fe) {
		    	// A layout failure is logged and reported as a missing page, which ends the print
		    	// job instead of throwing.
		    	BGLogger.error(fe);
		        return Printable.NO_SUCH_PAGE;
		    } 
		    finally 
		    {
		    	state = null;
		    	currentPageViewport = null;
		    }
		}
	}
	  
	public static AWTRenderer createAWTRenderer() {
        FOUserAgent userAgent = newFOUserAgent();
        _PatchedAWTRenderer renderer = new _PatchedAWTRenderer(userAgent);
        // Applies the AWT section of the FOP configuration before the renderer is handed out.
        configure2DRenderer(renderer);
        return renderer;		
	}
	
	public static PrintRenderer createPrintRenderer(PrinterJob printerJob, int copies)
	{
        FOUserAgent userAgent = newFOUserAgent();
        // The printer job and copy count reach PrintRenderer through the user agent's renderer
        // options, and they are put there before the renderer is constructed from this agent.
        userAgent.getRendererOptions().put("printerjob", printerJob);
        userAgent.getRendererOptions().put("copies", copies);
        PrintRenderer renderer = new PrintRenderer(userAgent);
        configure2DRenderer(renderer);
        return renderer;
	}
	
    /**
     * Configures a Java2D based renderer (AWT or print) from the user agent's configuration.
     * @param renderer
     */
    public static void configure2DRenderer(Java2DRenderer renderer){
        
        try {
    	    // The configuration parser is chosen by the renderer's own MIME type, so AWT and print
    	    // renderers each read their own section of the factory configuration.
    	    Java2DRendererConfigurator rc = new Java2DRendererConfigurator(renderer.getUserAgent(),
                                                                 new Java2DRendererConfig.Java2DRendererConfigParser(renderer.getMimeType()));
    	    rc.configure(renderer);
    	} catch (Exception e) {
    		// Checked configuration errors are rethrown unchecked so the create methods need no
    		// throws clause.
    		throw new RuntimeException("fop library error configure2DRenderer", e);			
    	}	
    }
    
    
}
