/*
 * Generates image captchas for web forms and checks the answers typed back, keeping all state in
 * the HTTP session. captcha picks six characters with SecureRandom and has render draw them
 * through renderText. render then optionally distorts the picture with marble and ripple filters,
 * following server settings, and crops it; captcha streams the result as PNG. captcha also stores
 * the answer, the request path info and the "action" parameter in session attributes. validate
 * must follow captcha: it compares the answer case-insensitively and removes every captcha
 * attribute whatever the outcome, so each answer can be checked only once.
 */
package seltevo.billing.server.util.captcha;

import seltevo.billing.server.util.Config;

import com.jhlabs.image.MarbleFilter;
import com.jhlabs.image.RippleFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Защита от спама в формах (невидимое для компа задание).
 */
public class Captcha
{
	/**
	 * Plain Random drives only the visual noise (colour, fonts, lines, rotation); the answer
	 * characters come from secureRandom.
	 */
	private static final Random random = new Random();
	private static final SecureRandom secureRandom = new SecureRandom();
	/** Список шрифтов для отрисовки */
	private static final Font[] fonts;
	/** Список возможных символов для отрисовки */
	private static final char[] symbols;
	/** Цифры для отрисовки */
	private static final char[] digits;
	/** Список цветов для отрисовки */
	private static final Color[] colors;

	/**
	 * Builds the font list from the families installed on the host; any Throwable here falls back
	 * to a fixed list of four fonts, so fonts is always assigned.
	 */
	static
	{
		Font[] tmp;
		try
		{
			List<Font> l = new ArrayList<Font>();
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			for( String s : ge.getAvailableFontFamilyNames() )
			{
				// Family names are matched case-insensitively; Verdana contributes two sizes, 30
				// and 26 points.
				if( "Verdana".equalsIgnoreCase( s ) )
				{
					l.add( new Font( "Verdana", Font.PLAIN, 30 ) );
					l.add( new Font( "Verdana", Font.PLAIN, 26 ) );
				}
				else if( "Courier".equalsIgnoreCase( s ) )
					l.add( new Font( "Courier", Font.BOLD, 30 ) );
				else if( "Arial".equalsIgnoreCase( s ) )
					l.add( new Font( "Arial", Font.BOLD, 30 ) );
				else if( "Lucida Sans Typewriter".equalsIgnoreCase( s ) )
					new Font( "Lucida Sans Typewriter", Font.PLAIN, 30 );
				else if( "Lucida Bright".equalsIgnoreCase( s ) )
					new Font( "Lucida Bright", Font.ITALIC, 30 );
				else if( "SansSerif".equalsIgnoreCase( s ) )
					new Font( "SansSerif", Font.PLAIN, 30 );
				else if( "Times New Roman".equalsIgnoreCase( s ) )
					new Font( "Times New Roman", Font.PLAIN, 30 );
				else if( "DejaVu LGC Sans".equalsIgnoreCase( s ) )
					new Font( "DejaVu LGC Sans", Font.PLAIN, 30 );
				else if( "DejaVu LGC Serif".equalsIgnoreCase( s ) )
					new Font( "DejaVu LGC Serif", Font.PLAIN, 30 );
				l.add( new Font( "Dialog", Font.PLAIN, 30 ) );
				l.add( new Font( "Dialog", Font.PLAIN, 26 ) );
			}

			tmp = l.toArray( new Font[l.size()] );
		}
		catch( Throwable e )
		{
			tmp = new Font[] { new Font( "Arial", Font.BOLD, 30 ), new Font( "Courier", Font.BOLD, 30 ), new Font( "LucidaTypewriterBold", Font.PLAIN, 30 ), new Font( "LucidaBrightItalic", Font.ITALIC, 30 ), };
			e.printStackTrace();
		}
		fonts = tmp;

		// The answer can use 27 symbols; the digit 5 appears in neither this array nor digits.
		symbols = new char[] { '0', '1', '2', '3', '4', '6', '7', '8', '9', 'A', 'B', 'C',
		'E', 'F', 'K', 'L', 'M', 'N', 'P',
		'R', 'T', 'U', 'X', 'H', 'W', 'Y', 'V' };
		digits = new char[] { '0', '1', '2', '3', '4', '6', '7', '8', '9' };

		// One of these four colours is chosen per image for both the text and the background
		// lines.
		colors = new Color[] { Color.red, new Color( 0, 200, 0 ), Color.magenta, Color.orange };
	}

	/**
	 * Rendering settings, all read from the server setup rather than the module setup. The three
	 * switches are on when the integer is above zero, so the default 1 enables marble, ripple and
	 * rotation.
	 */
	private static class Conf extends Config
	{
		private final boolean marble;
		private final float marbleAmout;
		private final float marbleTurbulence;
		private final boolean ripple;
		private final float rippleXAmplitude;
		private final float rippleYAmplitude;
		private final float rippleXWavelength;
		private final float rippleYWavelength;
		private final boolean rotate;
		private final int lines;

		public Conf( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
		{
			super( moduleId, moduleSetup, serverSetup );
			marble = serverSetup.getInt( "captcha.marble", 1 ) > 0;
			ripple = serverSetup.getInt( "captcha.ripple", 1 ) > 0;
			rotate = serverSetup.getInt( "captcha.rotate", 1 ) > 0;
			marbleAmout = serverSetup.getFloat( "captcha.marble.amount", 1f );
			marbleTurbulence = serverSetup.getFloat( "captcha.marble.turbulence", 0.1f );
			rippleXAmplitude = serverSetup.getFloat( "captcha.ripple.xamplitude", 6f );
			rippleYAmplitude = serverSetup.getFloat( "captcha.ripple.yamplitude", 1.3f );
			rippleXWavelength = serverSetup.getFloat( "captcha.ripple.xwavelength", 32f );
			rippleYWavelength = serverSetup.getFloat( "captcha.ripple.ywavelength", 32f );
			// lines feeds random.nextInt(lines - 1) in renderText, so a value below 2 makes that
			// call throw IllegalArgumentException.
			lines = serverSetup.getInt( "captcha.lines", 5 );
		}
	}

	private static BufferedImage render( String text )
	{
		// Settings are looked up with module id 0 on each call.
		Conf conf = Setup.getSetup().getConfig( 0, Conf.class );
		BufferedImage result = renderText( text, 0, 0, conf.lines, conf.rotate );
		if( conf.marble )
		{
			MarbleFilter marble = new MarbleFilter();
			marble.setAmount( conf.marbleAmout );
			marble.setTurbulence( conf.marbleTurbulence );
			result = marble.filter( result, null );
		}
		if( conf.ripple )
		{
			RippleFilter ripple = new RippleFilter();
			ripple.setWaveType( 3 );
			ripple.setXAmplitude( conf.rippleXAmplitude );
			ripple.setYAmplitude( conf.rippleYAmplitude );
			ripple.setXWavelength( conf.rippleXWavelength );
			ripple.setYWavelength( conf.rippleYWavelength );
			result = ripple.filter( result, null );
		}
		// The source rectangle (35,10)-(195,55) is 160x45 pixels and is scaled into the 150x45
		// target. Text is narrowed by a factor of about 0.94, and anything left of x = 35 or right
		// of x = 195 is cut off.
		BufferedImage cropped = new BufferedImage( 150, 45, BufferedImage.TYPE_4BYTE_ABGR );
		Graphics2D gfx = cropped.createGraphics();
		gfx.drawImage( result, 0, 0, 150, 45, 35, 10, 195, 55, null );
		result = cropped;
		return result;
	}

	/**
	 * The width and height arguments are overwritten with 200 and 60 below; render passes zeros.
	 */
	private static BufferedImage renderText( String text, int width, int height, int lines, boolean rotate )
	{
		width = 200;
		height = 60;

		BufferedImage result = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );

		Graphics2D gfx = result.createGraphics();

		RenderingHints hints = new RenderingHints( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		hints.add( new RenderingHints( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY ) );

		// set the rendering hints on your Graphics2D object

		gfx.setRenderingHints( hints );

		// clearRect fills with the background colour, giving an opaque white image although the
		// type has an alpha channel.
		gfx.setBackground( Color.WHITE );
		gfx.clearRect( 0, 0, width, height );

		// выбираем цвет для кодовой фразы
		Color clr = colors[random.nextInt( colors.length )];
		// цвет линий чуть светлее цвета кодовой фразы
		gfx.setColor( new Color( Math.min( 255, clr.getRed() + 5 ), Math.min( 255, clr.getGreen() + 5 ), Math.min( 255, clr.getBlue() + 5 ) ) );

		// рисуем на фоне линии со случайными координатами, их количество случайно и ограничено параметром lines
		for( int i = random.nextInt( lines - 1 ) + 1; i >= 0; i-- )
		{
			// The enclosing loop counts down to 0 inclusive, so it draws nextInt(lines - 1) + 2
			// lines; with the default lines = 5 that is 2 to 5 lines. Each line takes one of two
			// shapes with equal chance.
			switch( random.nextInt( 2 ) )
			{
				case 1: // линии из левой четверти в правую
					// With width 200 the start x falls in 10..59 and the end x in 140..189, while
					// y stays in 10..49, so these lines span most of the text area.
					gfx.drawLine( random.nextInt( width / 4 ) + 10, random.nextInt( height - 20 ) + 10, random.nextInt( width / 4 ) + width - width / 4 - 10, random.nextInt( height - 20 ) + 10 );
					break;
				default: // линии между случайными точками
					// Both endpoints lie anywhere in the 10..189 by 10..49 band, 10 pixels inside
					// every edge.
					gfx.drawLine( random.nextInt( width - 20 ) + 10, random.nextInt( height - 20 ) + 10, random.nextInt( width - 20 ) + 10, random.nextInt( height - 20 ) + 10 );
					break;
			}
		}
		// устанавливаем цвет основным цветом, рассчитанным ранее
		gfx.setColor( clr );
		// массив символов кодовой фразы.
		char[] wc = text.toCharArray();
		
		FontRenderContext frc = gfx.getFontRenderContext();
		
		// Text starts at x = 40 with baseline y = 45; the crop in render begins at x = 35.
		int startPosX = 40;
		AffineTransform oldTransform = gfx.getTransform();
		for( int i = 0; i < wc.length; i++ )
		{
			char[] itchar = { wc[i] };
			// Each character gets an independently chosen font from the list built at class load.
			int choiceFont = random.nextInt( fonts.length );
			Font itFont = fonts[choiceFont];
			gfx.setFont( itFont );
			GlyphVector gv = itFont.createGlyphVector( frc, itchar );
			if( rotate )
			{
				AffineTransform tx = new AffineTransform();
				// The angle is (nextInt(9) - 4) / 10 radians, from -0.4 to 0.4 in steps of 0.1,
				// about the centre of the glyph's visual bounds at the pen position. setTransform
				// replaces rather than composes, so each character is rotated on its own.
				tx.rotate( ( random.nextInt( 9 ) - 4 ) / 10., startPosX + gv.getVisualBounds().getCenterX(), 45 + gv.getVisualBounds().getCenterY() );
				gfx.setTransform( tx );
			}
			gfx.drawChars( itchar, 0, itchar.length, startPosX, 45 );
			// The advance is the measured glyph width plus 6 pixels; e.g. a 20-pixel glyph drawn
			// at x = 40 puts the next one at 66.
			startPosX = startPosX + (int)gv.getVisualBounds().getWidth() + 6;
		}
		// Restores the transform saved before the loop so the last rotation does not stay on the
		// graphics context.
		gfx.setTransform( oldTransform );

		return result;
	}

	/**
	 * Генерация изображения капчи и вывод его в ответ
	 */
	public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean save )
	{
		// Passes onlyDigits = false, so the character set still depends on the session's
		// onlyDigits attribute.
		captcha( request, response, session, save, false );
	}
	
	/**
	 * With save set, a cached image from an earlier call in the same session is resent unchanged,
	 * so the stored answer stays valid. A new answer is made only when no image is cached or the
	 * garbage collector has cleared the soft reference.
	 */
	public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean save, boolean onlyDigits )
	{
		byte[] arr = null;
		if( save )
		{
			// изображение хранится в сессии под мягкой ссылкой
			Object saved = session.getAttribute( "seltevo.billing.util.captcha.Capthca.image" );
			if( saved instanceof SoftReference )
				arr = (byte[])( (SoftReference<?>)saved ).get();
		}
		
		char[] key;
		// Digits-only mode applies when requested by the argument or when the onlyDigits session
		// attribute is Boolean.TRUE; validate removes that attribute, so it must be set again for
		// the next captcha.
		if( onlyDigits || Boolean.TRUE.equals( request.getSession().getAttribute("seltevo.billing.util.captcha.Capthca.onlyDigits") ) )
			key = digits;
		else 
			key = symbols;

		try
		{
			OutputStream out = response.getOutputStream();
			if( arr == null )
			{
				StringBuilder sb = new StringBuilder( 6 );
				// Six characters drawn with SecureRandom give 27^6 = 387420489 combinations from
				// symbols, or 9^6 = 531441 from digits.
				for( int i = 0; i < 6; i++ )
					sb.append( key[secureRandom.nextInt( key.length )] );
				String result = sb.toString();

				ByteArrayOutputStream bos = new ByteArrayOutputStream( 4000 );

				ImageIO.write( render( result ), "png", bos );

				arr = bos.toByteArray();
				// Answer, path info and action are recorded together so the three-argument
				// validate can require submission to the same path with the same action.
				session.setAttribute( "seltevo.billing.util.captcha.Capthca", result );
				session.setAttribute( "seltevo.billing.util.captcha.Capthca.path", request.getPathInfo() );
				session.setAttribute( "seltevo.billing.util.captcha.Capthca.action", request.getParameter( "action" ) );
				if( save )
					session.setAttribute( "seltevo.billing.util.captcha.Capthca.image", new SoftReference<byte[]>( arr ) );
			}

			request.setAttribute( "contentType", "stream" );
			response.setContentType( "image/png" );
			out.write( arr );
		}
		catch( IOException e )
		{
			// Write failures are only logged; the caller gets no signal and any session attributes
			// already set remain.
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without touching the session when the session is null or Utils.notEmptyString
	 * rejects the answer. Otherwise matching ignores case, e.g. "a1b2c3" equals a stored "A1B2C3".
	 * All captcha attributes are removed even after a wrong answer, so another attempt needs a new
	 * image.
	 */
	public static boolean validate( String captcha, HttpSession session )
	{
		boolean result = false;
		if( session != null && Utils.notEmptyString( captcha ) )
		{
			String savedCapthca = (String)session.getAttribute( "seltevo.billing.util.captcha.Capthca" );
			result = savedCapthca != null && captcha.equalsIgnoreCase( savedCapthca );
			// очищаем данные капчи в сессии
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.path" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.action" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.image" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.onlyDigits" );
		}
		return result;
	}

	/**
	 * Same as the two-argument validate, but the request's path info and "action" parameter must
	 * also equal those recorded with the image, null matching only null. For example, an answer
	 * generated at path "/reg" with action "send" fails when submitted without an action.
	 */
	public static boolean validate( String captcha, HttpServletRequest request, HttpSession session )
	{
		boolean result = false;
		if( session != null && Utils.notEmptyString( captcha ) )
		{
			String savedCapthca = (String)session.getAttribute( "seltevo.billing.util.captcha.Capthca" );
			result = savedCapthca != null && captcha.equalsIgnoreCase( savedCapthca );

			String path = (String)session.getAttribute( "seltevo.billing.util.captcha.Capthca.path" );
			String action = (String)session.getAttribute( "seltevo.billing.util.captcha.Capthca.action" );
			String currentPath = request.getPathInfo();
			String currentAction = request.getParameter( "action" );

			if( path == null )
				result &= currentPath == null;
			else
				result &= path.equals( currentPath );
			if( action == null )
				result &= currentAction == null;
			else
				result &= action.equals( currentAction );
			// очищаем данные капчи в сессии
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.path" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.action" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.image" );
			session.removeAttribute( "seltevo.billing.util.captcha.Capthca.onlyDigits" );
		}
		return result;
	}
}
