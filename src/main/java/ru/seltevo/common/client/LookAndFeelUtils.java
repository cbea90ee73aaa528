/*
 * Keeps a static registry of look-and-feel and theme pairs, and lets callers list, find, apply and
 * identify them. At class load it is filled from the Metal default and Ocean themes, the Windows
 * and Motif classes when they load, the Pgs look and feel and its themes when present, and any
 * other installed look and feel. setTheme switches the UIManager look and feel and its Metal or
 * Pgs theme; getCurrent maps the active look and feel back to a registry entry. The font and
 * margin methods write UIManager defaults and end by recomputing BUTTON_HEIGHT through
 * processHeight, which a listener registered at class load also runs on every look-and-feel
 * change.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.plaf.metal.OceanTheme;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Temes utils methods.
 */
public class LookAndFeelUtils
{
    /**
     * Registry entry pairing a look-and-feel class with an optional theme class and display names;
     * subclasses override getThemeInstance when the theme comes from a factory rather than a
     * public no-argument constructor.
     */
    public static class LookAndFeelTheme
    {
        private Class<? extends LookAndFeel> lafClass;
        protected Class<?> themeClass;

        private String lafName;
        private String themeName;

        public LookAndFeelTheme( Class<? extends LookAndFeel> lafClass, Class<?> themeClass, String lafName, String themeName )
        {
            this.lafClass = lafClass;
            this.themeClass = themeClass;
            this.lafName = lafName;
            this.themeName = themeName;
        }

        public Class<? extends LookAndFeel> getLafClass()
        {
            return lafClass;
        }

        public String getLafName()
        {
            return lafName;
        }

        public Class<?> getThemeClass()
        {
            return themeClass;
        }

        public String getThemeName()
        {
            return themeName;
        }

        /**
         * Mixes only the two classes, so entries that are equal under equals share a hash; entries
         * that differ only by theme name collide but stay distinct.
         */
        @Override
        public int hashCode()
        {
            if( lafClass != null )
            {
                if( themeClass != null )
                    return lafClass.hashCode() ^ themeClass.hashCode();
                else
                    return lafClass.hashCode();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public boolean equals( Object o )
        {
            if( o instanceof LookAndFeelTheme )
            {
                LookAndFeelTheme t = (LookAndFeelTheme)o;
                // With both theme classes null the theme names are not compared; otherwise the
                // theme classes and then the names, null matching null, must be equal. The laf
                // display names are never compared.
                if( t.lafClass.equals( lafClass ) && ( (t.themeClass == null && themeClass == null ) || ( t.themeClass != null && t.themeClass.equals( themeClass ) && ( ( t.themeName == null && themeName == null ) || ( t.themeName != null && t.themeName.equals( themeName ) ) ) ) ) )
                    return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            // Gives e.g. "Metal OceanTheme", or just "Metal" when there is no theme name.
            return lafName + ( themeName != null ? " " + themeName : "" );
        }

        /**
         * Builds a new theme through the theme class's public no-argument constructor on each
         * call; returns null when the entry has no theme.
         */
        protected Object getThemeInstance() throws Exception
        {
            if( themeClass != null )
                return themeClass.getConstructor().newInstance();
            return null;
        }
    }

    /**
     * Shared registry; an entry equal to an existing one is dropped on add, and HashSet gives no
     * iteration order, so list callers sort and the lookups below return whichever matching entry
     * comes first.
     */
    private static HashSet<LookAndFeelTheme> lookAndFeelThemeSet = new HashSet<LookAndFeelTheme>();
    /**
     * Assigned at the end of the static block; orders by laf name first, then by theme name.
     */
    private static Comparator<LookAndFeelTheme> defaultComparator;

    /**
     * Runs before the later field initializers in textual order, so BUTTON_HEIGHT, COMBO_HEIGHT
     * and fontKeys are assigned only after it; the listener reads BUTTON_HEIGHT when an event
     * fires, not here.
     */
    static
    {
        lookAndFeelThemeSet.add( new LookAndFeelTheme( MetalLookAndFeel.class, DefaultMetalTheme.class, "Metal", null ) );
        addLookAndFeelTheme( new LookAndFeelTheme( MetalLookAndFeel.class, OceanTheme.class, "Metal", "OceanTheme" ) );

        try
        {
            // The Windows look and feel is registered only when os.name starts with Windows; a
            // class that fails to load is silently skipped, as with Motif below.
            if( System.getProperty( "os.name" ).startsWith( "Windows" ) )
            {
                Class<?> clazz = Class.forName( "com.sun.java.swing.plaf.windows.WindowsLookAndFeel" );
                Class<? extends LookAndFeel> lafClass = clazz.asSubclass( LookAndFeel.class );
                addLookAndFeelTheme( new LookAndFeelTheme( lafClass, null, "Windows", null ) );
            }
        }
        catch( ClassNotFoundException ex )
        {
            /*ignore*/
        }

        try
        {
            Class<?> clazz = Class.forName( "com.sun.java.swing.plaf.motif.MotifLookAndFeel" );
            Class<? extends LookAndFeel> lafClass = clazz.asSubclass( LookAndFeel.class );
            addLookAndFeelTheme( new LookAndFeelTheme( lafClass, null, "Motif", null ) );
        }
        catch( ClassNotFoundException ex )
        {
            /*ignore*/
        }



        processPgs();

        // Must follow the explicit registrations so that an installed look and feel whose class is
        // already registered is not added a second time.
        processInstalled();

        defaultComparator = new Comparator<LookAndFeelTheme>()
        {
            @Override
            public int compare( LookAndFeelTheme t1, LookAndFeelTheme t2 )
            {
                String tn1 = t1.themeName != null ? t1.themeName : "";
                String tn2 = t2.themeName != null ? t2.themeName : "";
                // The laf name comparison, scaled by 100000, outweighs the theme name comparison:
                // "Metal" against "Motif" gives ('e' - 'o') * 100000 = -1000000 plus the theme
                // term, so Metal sorts first whatever the themes. A missing theme name sorts as
                // the empty string, ahead of named themes of the same look and feel.
                return t1.lafName.compareTo( t2.lafName ) * 100000 + tn1.compareTo( tn2 );
            }
        };

        // On every look-and-feel switch, including those made by setTheme, margins and
        // BUTTON_HEIGHT are recomputed from the new Button.font.
        UIManager.addPropertyChangeListener( ( PropertyChangeEvent e ) -> {
            if( "lookAndFeel".equals( e.getPropertyName() ) )
            {
                Font font = UIManager.getFont( "Button.font" );
                processHeight( font, LookAndFeelUtils.BUTTON_HEIGHT );
            }
        } );
    }

    /**
     * Adds an entry with the installed display name and no theme for each installed look and feel
     * whose class name no registered entry uses; classes that fail to load or are not LookAndFeel
     * subclasses are skipped.
     */
    private static void processInstalled()
    {
        UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
        // New entries are gathered here and added after the loop, because adding to
        // lookAndFeelThemeSet while iterating it would throw ConcurrentModificationException.
        HashSet<LookAndFeelTheme> lafs = new HashSet<LookAndFeelTheme>();
        loop: for( int i = 0; i < infos.length; i++ )
        {
            String lafClassName = infos[i].getClassName();
            for( LookAndFeelTheme t : lookAndFeelThemeSet )
            {
                if( t.getLafClass().getName().equals( lafClassName ) )
                    continue loop;
            }
            try
            {
                Class<?> clazz = Class.forName( lafClassName );
                lafs.add( new LookAndFeelTheme( clazz.asSubclass( LookAndFeel.class ), null, infos[i].getName(), null ) );
            }
            catch( Exception e )
            {
                /*ignore*/
            }
        }
        lookAndFeelThemeSet.addAll( lafs );
    }

    /**
     * Registers the Pgs look and feel and its themes only when its class loads. Each theme is
     * tried separately so one missing theme does not stop the others, and failing to load the look
     * and feel itself skips all of them.
     */
    private static void processPgs()
    {
        Class<? extends LookAndFeel> pgsClass;
        Class<?> clazz;
        try
        {
            clazz = Class.forName( "com.pagosoft.plaf.PgsLookAndFeel" );
            pgsClass = clazz.asSubclass( LookAndFeel.class );

            // Empty parameter and argument arrays for the reflective no-argument static factory
            // calls; the anonymous subclasses below capture them.
            Class<?>[] params = new Class[0];
            Object[] args = new Object[0];

            try
            {
                addLookAndFeelTheme( new LookAndFeelTheme( pgsClass, Class.forName( "com.pagosoft.plaf.themes.VistaTheme" ), "PgsLookAndFeel", "VistaTheme" ) );
            }
            catch( Exception ex )
            {
                /*ignore*/
            }
            try
            {
                addLookAndFeelTheme( new LookAndFeelTheme( pgsClass, Class.forName( "com.pagosoft.plaf.themes.SilverTheme" ), "PgsLookAndFeel", "SilverTheme" ) );
            }
            catch( Exception ex )
            {
                /*ignore*/
            }
            try
            {
                // The theme class is taken from the object the factory returns, so getCurrent can
                // match it against the active theme's class, while getThemeInstance calls the
                // factory again on each use.
                addLookAndFeelTheme( new LookAndFeelTheme( pgsClass, Class.forName( "com.pagosoft.plaf.themes.JGoodiesThemes" ).getMethod( "getBrownSugar", params ).invoke( null, args ).getClass(), "PgsLookAndFeel", "JGoodiesTheme (BrownSugar)" )
                {
                    @Override
                    protected Object getThemeInstance() throws Exception
                    {
                        return Class.forName( "com.pagosoft.plaf.themes.JGoodiesThemes" ).getMethod( "getBrownSugar", params ).invoke( null, args );
                    }
                } );
            }
            catch( Exception ex )
            {
                /*ignore*/
            }
            try
            {
                addLookAndFeelTheme( new LookAndFeelTheme( pgsClass, Class.forName( "com.pagosoft.plaf.themes.JGoodiesThemes" ).getMethod( "getDesertBlue", params ).invoke( null, args ).getClass(), "PgsLookAndFeel", "JGoodiesTheme (DesertBlue)" )
                {
                    @Override
                    protected Object getThemeInstance() throws Exception
                    {
                        return Class.forName( "com.pagosoft.plaf.themes.JGoodiesThemes" ).getMethod( "getDesertBlue", params ).invoke( null, args );
                    }
                } );
            }
            catch( Exception ex )
            {
                // Unlike the other themes, a failure to load this one is shown in an error dialog
                // instead of being ignored.
                ClientUtils.showErrorMessageDialog( ex );
            }
            try
            {
                addLookAndFeelTheme( new LookAndFeelTheme( pgsClass, Class.forName( "com.pagosoft.plaf.themes.ElegantGrayTheme" ), "PgsLookAndFeel", "ElegantGrayTheme" )
                {
                    @Override
                    protected Object getThemeInstance() throws Exception
                    {
                        // This theme comes from its static getInstance method rather than from a
                        // constructor.
                        return themeClass.getMethod( "getInstance", params ).invoke( null, args );
                    }
                } );
            }
            catch( Exception ex )
            {
                /*ignore*/
            }
        }
        catch( Exception ex )
        {
            /*ignore*/
        }
    }

    /**
     * Outside code can register extra entries here; an entry equal to an existing one leaves the
     * set unchanged.
     */
    public static void addLookAndFeelTheme( LookAndFeelTheme t )
    {
        lookAndFeelThemeSet.add( t );
    }

    public static List<LookAndFeelTheme> getLookAndFeelThemeList()
    {
        return getLookAndFeelThemeList( defaultComparator );
    }

    /**
     * Returns a sorted copy, so later registrations do not change a list already returned.
     */
    public static List<LookAndFeelTheme> getLookAndFeelThemeList( Comparator<LookAndFeelTheme> comp )
    {
        List<LookAndFeelTheme> result = new ArrayList<LookAndFeelTheme>( lookAndFeelThemeSet );
        Collections.sort( result, comp );
        return result;
    }

    public static void setTheme( LookAndFeelTheme t ) throws Exception
    {
        setTheme( t, null );
    }

    public static void setTheme( LookAndFeelTheme t, Component component ) throws Exception
    {
        // A null entry, which the name-based overloads pass when getTheme finds nothing, fails
        // here with NullPointerException before any UI state changes.
        if( t == null )
            throw new java.lang.NullPointerException();

        LookAndFeel laf;
        // Reuses the active instance when its class already matches; otherwise creates one through
        // the public no-argument constructor.
        if( !UIManager.getLookAndFeel().getClass().equals( t.getLafClass() ) )
            laf = t.getLafClass().getConstructor().newInstance();
        else
            laf = UIManager.getLookAndFeel();

        // A theme is applied only for the Pgs look and feel, or for Metal when the theme class is
        // a MetalTheme; other theme classes are ignored.
        if( t.getThemeClass() != null )
        {
            if( "com.pagosoft.plaf.PgsLookAndFeel".equals( laf.getClass().getName() ) )
            {
                Class<?>[] params = new Class[] { MetalTheme.class };
                // PlafOptions.setCurrentTheme is looked up with a MetalTheme parameter, so the
                // entry's theme instance must be one.
                Method method = Class.forName( "com.pagosoft.plaf.PlafOptions" ).getMethod( "setCurrentTheme", params );
                method.invoke( null, t.getThemeInstance() );

                // Under Pgs, text areas, text panes and text fields get a gray inactive
                // foreground.
                UIManager.put( "TextArea.inactiveForeground", new Color( 0x99, 0x99, 0x99 ) );
                UIManager.put( "TextPane.inactiveForeground", new Color( 0x99, 0x99, 0x99 ) );
                UIManager.put( "TextField.inactiveForeground", new Color( 0x99, 0x99, 0x99 ) );

            }
            else if( laf instanceof MetalLookAndFeel && MetalTheme.class.isAssignableFrom( t.getThemeClass() ) )
            {
                // Skips building a new theme when one of the same class is already current.
                if( !MetalLookAndFeel.getCurrentTheme().getClass().equals( t.getThemeClass() ) )
                    MetalLookAndFeel.setCurrentTheme( (MetalTheme)t.getThemeInstance() );
            }
        }

        // Installing the look and feel fires the lookAndFeel property change, which runs the
        // static listener and any listeners added by updateOnChangeLookAndFeel.
        UIManager.setLookAndFeel( laf );

        if( component != null )
        {
            // Refreshes the whole window that contains the component, not just the component.
            component = SwingUtilities.getRoot( component );
            SwingUtilities.updateComponentTreeUI( component );
            component.repaint();
        }
    }

    /**
     * Finds an entry by laf display name or class name in three passes. The first needs an exact
     * theme match, with null and empty theme names counted as equal. The second takes any entry of
     * that look and feel. The third loads lafName as a class name and yields a new, unregistered
     * entry named by the simple class name. If that fails, an error dialog is shown and null is
     * returned.
     */
    public static LookAndFeelTheme getTheme( String lafName, String themeName )
    {
        for( LookAndFeelTheme t : lookAndFeelThemeSet )
        {
            if( ( t.getLafName().equals( lafName ) || t.getLafClass().getName().equals( lafName ) ) && ( ( ( t.getThemeName() == null || t.getThemeName().length() == 0 ) && ( themeName == null || themeName.length() == 0 ) ) || ( t.getThemeName() != null && t.getThemeName().equals( themeName ) ) ) )
            {
                return t;
            }
        }
        for( LookAndFeelTheme t : lookAndFeelThemeSet )
        {
            if( t.getLafName().equals( lafName ) || t.getLafClass().getName().equals( lafName ) )
            {
                return t;
            }
        }

        try
        {
            Class<? extends LookAndFeel> clazz = Class.forName( lafName ).asSubclass( LookAndFeel.class );
            return new LookAndFeelTheme( clazz, null, clazz.getSimpleName(), null );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        return null;
    }

    public static void setTheme( String lafName, String themeName, Component component ) throws Exception
    {
        setTheme( getTheme( lafName, themeName ), component );
    }

    public static void setTheme( String lafName, String themeName ) throws Exception
    {
        setTheme( getTheme( lafName, themeName ), null );
    }

    /**
     * Finds the active look and feel and, for Metal or Pgs, its current Metal theme, then returns
     * the matching registry entry, or a new unregistered entry with no theme when none matches.
     */
    public static LookAndFeelTheme getCurrent()
    {
        LookAndFeel laf = UIManager.getLookAndFeel();

        Object theme;
        if( "com.pagosoft.plaf.PgsLookAndFeel".equals( laf.getClass().getName() ) )
            theme = MetalLookAndFeel.getCurrentTheme(); //ПОЧЕМУ НЕ: PlafOptions.getCurrentTheme();
        else if( laf instanceof MetalLookAndFeel )
            theme = MetalLookAndFeel.getCurrentTheme();
        else
            theme = null;

        if( theme == null )
        {
            // With no theme, the first entry of the same look-and-feel class is returned, whatever
            // its theme.
            for( LookAndFeelTheme t : lookAndFeelThemeSet )
                if( t.getLafClass().equals( laf.getClass() ) )
                    return t;
        }
        else
        {
            for( LookAndFeelTheme t : lookAndFeelThemeSet )
                if( t.getLafClass().equals( laf.getClass() ) && theme.getClass().equals( t.getThemeClass() ) )
                    try
                    {
                        // Several entries may share the PgsTheme class, so the entry's freshly
                        // built instance must also equal the active theme; an exception while
                        // building it just skips the entry.
                        if( "com.pagosoft.plaf.PgsTheme".equals( t.themeClass.getName() ) )
                        {
                            if( !t.getThemeInstance().equals( theme ) )
                                continue;
                        }
                        return t;
                    }
                    catch( Exception ex )
                    {/*ignore*/}
        }

        return new LookAndFeelTheme( laf.getClass(), null, laf.getName(), null );
    }

    public static void main( String[] args )
    {
        // Applies every registered entry in sorted order, reporting each failure without stopping.
        for( LookAndFeelTheme t : getLookAndFeelThemeList() )
        {
            try
            {
                LookAndFeelUtils.setTheme( t.getLafName(), t.getThemeName() );
            }
            catch( Exception e )
            {
                ClientUtils.showErrorMessageDialog( e );
            }
        }

        try
        {
            // No entry has the theme name "Ocean", so getTheme's second pass returns whichever
            // Metal entry the set yields first.
            LookAndFeelUtils.setTheme( "Metal", "Ocean" );
        }
        catch( Exception e )
        {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Evens out component heights. Text field margins grow by half the difference between button
     * and field preferred heights: a button of 26 and a field of 20 add 3 at top and bottom. Then
     * size is set from the font: 20 up to size 10, 23 for 11, 25 above that, and DEFAULT_HEIGHT
     * with no font. Finally BUTTON_HEIGHT is measured again from a new button using the updated
     * margins, with a floor of 22.
     */
    static private void processHeight( Font font, AtomicInteger size )
    {
        JButton b = new JButton();
        b.setText( "Aaa" );
        JTextField f = new JTextField();
        f.setText( "Aaa" );

        int buttonTop = b.getMargin().top;
        int fieldTop = f.getMargin().top;
        int w = b.getMargin().left;

        {
            int diff = b.getPreferredSize().height - f.getPreferredSize().height;
            // Integer division drops an odd pixel, so a difference of 5 adds 2 on each side.
            diff /= 2;
            UIManager.put( "Button.margin", new InsetsUIResource( buttonTop, w, buttonTop, w ) );

            UIManager.put( "ToggleButton.margin", new InsetsUIResource( 2, w, 2, w ) );

            UIManager.put( "TextField.margin", new InsetsUIResource( fieldTop + diff, 1, fieldTop + diff, 1 ) );
            UIManager.put( "PasswordField.margin", new InsetsUIResource( fieldTop + diff, 1, fieldTop + diff, 1 ) );
        }

        if( font != null )
        {
            if( font.getSize() <= 10 )
                size.set( 20 );
            else if( font.getSize() <= 11 )
                size.set( 23 );
            else
                size.set( 25 );
        }
        else
        {
            size.set( DEFAULT_HEIGHT );
        }

        // New components are created so their preferred size reflects the margins just stored in
        // UIManager.
        b = new JButton();
        b.setText( "Aaa" );
        f = new JTextField();
        f.setText( "Aaa" );

        BUTTON_HEIGHT.set( Math.max( 22, b.getPreferredSize().height ) );
    }

    /**
     * Puts the same font under every key in fontKeys, overriding the look-and-feel defaults for
     * those keys.
     */
    public static void setFont( Font myFont )
    {
        for( Iterator<String> it = fontKeys.iterator(); it.hasNext(); )
            UIManager.put( it.next(), myFont );
    }

    public static void setFontSize( float size, FontUIResource defaultFont )
    {
        for( Iterator<String> it = fontKeys.iterator(); it.hasNext(); )
            setFontSize( it.next(), size, defaultFont );
    }

    /**
     * Resizes the key's current font and keeps its face and style; a key with no font gets
     * defaultFont, or stays unchanged when that is null.
     */
    public static void setFontSize( String key, float size, FontUIResource defaultFont )
    {
        Font font = UIManager.getFont( key );

        if( font != null )
            UIManager.put( key, new FontUIResource( font.deriveFont( size ) ) );
        else if( defaultFont != null )
            UIManager.put( key, defaultFont );
    }

    /**
     * Replaces the style, e.g. Font.BOLD, and keeps family and size; keys without a font are left
     * alone.
     */
    public static void setStyle( String key, int style )
    {
        Font font = UIManager.getFont( key );
        if( font != null )
            UIManager.put( key, new FontUIResource( font.deriveFont( style ) ) );

    }

    /**
     * Метод задает размер шрифта для диалогов и окон (с учетом минимального размера)
     */
    public static void minFontSize( int size )
    {
        // Padding/отступ слева/справа для кнопок по строчке "Button.margin"
        JButton b = new JButton();
        // The left margin of a new button under the current look and feel is the starting
        // horizontal padding, capped in each branch below.
        b.setText( "Aaa" );
        int w = b.getMargin().left;

        // меньше чем 12 задаем 11ый шрифт и отределенные отступы
        if( size == -1 )
        {
            setFontSize( 11.0f, null );
            // Bold is applied after resizing, so these five keys end up as bold at 11 points.
            setStyle( "Button.font", java.awt.Font.BOLD );
            setStyle( "ToggleButton.font", java.awt.Font.BOLD );
            setStyle( "List.font", java.awt.Font.BOLD );
            setStyle( "Menu.font", java.awt.Font.BOLD );
            setStyle( "ComboBox.font", java.awt.Font.BOLD );

            // Caps horizontal padding at 12, so a left margin of 14 becomes 12, with 2-pixel top
            // and bottom margins.
            w = Math.min( w, 12 );
            UIManager.put( "Button.margin", new InsetsUIResource( 2, w, 2, w ) );
        }
        else if( size < -1 ) // еще меньше чем 12
        {
            // Size 10 with padding capped at 4 and 1-pixel top and bottom margins.
            setFontSize( 10.0f, null );
            w = Math.min( w, 4 );
            UIManager.put( "Button.margin", new InsetsUIResource( 1, w, 1, w ) );
        }
        else if( size == 1 )
        {
            // Size 1 enlarges every .font key of the look-and-feel defaults, not only fontKeys, by
            // half: a 12-point font becomes 18.
            w = Math.min( w, 14 );

            float mltHigh = 1.5f;
            for( java.util.Iterator<?> i = UIManager.getLookAndFeelDefaults().keySet().iterator(); i.hasNext(); )
            {
                String key = String.valueOf( i.next() );

                if( key.endsWith( ".font" ) )
                {
                    Font font = UIManager.getFont( key );
                    float sizeFont = font.getSize2D();
                    Font biggerFont = font.deriveFont( mltHigh * sizeFont );
                    UIManager.put( key, biggerFont );
                }
            }

            UIManager.put( "Button.margin", new InsetsUIResource( 2, w, 2, w ) );
        }
        else if( size >= 0 ) // стандартное поведение
        {
            // Reached for 0 and for sizes of 2 or more: fonts are untouched and padding is capped
            // at 14.
            w = Math.min( w, 14 );
            UIManager.put( "Button.margin", new InsetsUIResource( 2, w, 2, w ) );
        }

        Font font = UIManager.getFont( "Button.font" );
        // Recomputes margins and BUTTON_HEIGHT from the adjusted button font, as after a
        // look-and-feel change.
        processHeight( font, BUTTON_HEIGHT );
    }

    /**
     * Refreshes the container's component tree on each look-and-feel change. It holds the
     * container only weakly, so the listener does not keep it reachable; once the container has
     * been collected, the next change removes the listener.
     */
    public static void updateOnChangeLookAndFeel( Container container )
    {
        WeakReference<Container> ref = new WeakReference<Container>( container );
        PropertyChangeListener pcl = new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                if( "lookAndFeel".equals( evt.getPropertyName() ) )
                {
                    Container c = ref.get();
                    if( c != null )
                    {
                        SwingUtilities.updateComponentTreeUI( c );
                    }
                    else
                    {
                        UIManager.removePropertyChangeListener( this );
                    }
                }
            }
        };

        UIManager.addPropertyChangeListener( pcl );
    }

    /** Стандартная высота кнопок. */
    public static final int DEFAULT_HEIGHT = 25;

    /** Установленная в зависимости от шрифта высота кнопок. */
    public static AtomicInteger BUTTON_HEIGHT = new AtomicInteger( DEFAULT_HEIGHT );
    /** Высота комбобоксов. */
    public static AtomicInteger COMBO_HEIGHT = new AtomicInteger( DEFAULT_HEIGHT );

    /**
     * Keys changed by setFont and setFontSize; the size 1 branch of minFontSize walks the
     * look-and-feel defaults instead.
     */
    private static Set<String> fontKeys = new HashSet<String>();
    static
    {
        fontKeys.add( "MenuBar.font" );
        fontKeys.add( "MenuItem.font" );
        fontKeys.add( "Menu.font" );
        fontKeys.add( "Menu.acceleratorFont" );
        fontKeys.add( "PopupMenu.font" );
        fontKeys.add( "MenuItem.acceleratorFont" );
        fontKeys.add( "OptionPane.messageFont" );
        fontKeys.add( "OptionPane.font" );
        fontKeys.add( "OptionPane.buttonFont" );
        fontKeys.add( "TextPane.font" );
        fontKeys.add( "TextField.font" );
        fontKeys.add( "FormattedTextField.font" );
        fontKeys.add( "PasswordField.font" );
        fontKeys.add( "TextArea.font" );
        fontKeys.add( "RadioButton.font" );
        fontKeys.add( "EditorPane.font" );
        fontKeys.add( "CheckBox.font" );
        fontKeys.add( "ComboBox.font" );
        fontKeys.add( "CheckBoxMenuItem.acceleratorFont" );
        fontKeys.add( "CheckBoxMenuItem.font" );
        fontKeys.add( "RadioButtonMenuItem.acceleratorFont" );
        fontKeys.add( "RadioButtonMenuItem.font" );
        fontKeys.add( "Tree.font" );
        fontKeys.add( "Panel.font" );
        fontKeys.add( "Label.font" );
        fontKeys.add( "ScrollPane.font" );
        fontKeys.add( "Viewport.font" );
        fontKeys.add( "TableHeader.font" );
        fontKeys.add( "Table.font" );
        fontKeys.add( "TabbedPane.font" );
        fontKeys.add( "List.font" );
        fontKeys.add( "ToolBar.font" );
        fontKeys.add( "ToggleButton.font" );
        fontKeys.add( "Button.font" );
        fontKeys.add( "InternalFrame.titleFont" );
        fontKeys.add( "ToolTip.font" );
        fontKeys.add( "TitledBorder.font" );
    }

}
