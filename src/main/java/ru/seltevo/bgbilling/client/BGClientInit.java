/*
 * Prepares process-wide client state before the main window is created: the operating system
 * flags, the client version, the settings, the locales, the look and feel and the minimum font
 * size. mainInit reads the arguments, loads the properties they name and applies the appearance
 * settings from them. Both client entry points call it before building their window.
 * init_UncaughtExceptionHandler installs a default handler that turns known exception types into
 * error dialogs.
 */
package ru.seltevo.bgbilling.client;

import jakarta.xml.ws.soap.SOAPFaultException;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.LookAndFeelUtils;
import ru.seltevo.common.localize.Localizer;

/**
 * Общая инициализация клиента перед созданием главного окна.
 */
public class BGClientInit {

    private static boolean isMacOs;
    private static boolean isLinux;

    private static String clientVersion = "";

    static {
        // Each flag compares the whole os.name value, ignoring case, so any other value leaves
        // both false.
        String osName = System.getProperty("os.name");

        isMacOs = "Mac OS X".equalsIgnoreCase(osName);
        isLinux = "Linux".equalsIgnoreCase(osName);
    }

    public final static boolean isMacOs() {
        return isMacOs;
    }

    public final static boolean isLinux() {
        return isLinux;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static void setClientVersion(String clientVersion) {
        BGClientInit.clientVersion = clientVersion;
    }

    public final static void mainInit(String[] args) {
        String bundleName = "client";
        // An argument starting with clientversion=, in any letter case, sets the version to the
        // text after those 14 characters. Every other argument replaces the bundle name, so the
        // last one wins: client2 and clientVersion=5 load /client2.properties.
        if (args != null && args.length > 0) {
            for (String arg : args) {
                if (arg.toLowerCase().startsWith("clientversion=")) {
                    clientVersion = arg.substring(14);
                }
                else {
                    bundleName = arg;
                }
            }
        }
        ClientSetup.initSetup(BGClientBase.class.getResource("/" + bundleName + ".properties"));
        ClientSetup setup = ClientSetup.getInstance();

        Localizer.initLocales(setup);

        try {
            // Each setting is resolved in order: the client-specific key, then the shared default
            // key, then the JVM system property, then the fallback (Metal for the look and feel,
            // an empty theme).
            String laf = setup.get(LookAndFeelUtils.class.getName()+".laf",
                    setup.get("look.and.feel.default",
                            System.getProperty("look.and.feel.default", "javax.swing.plaf.metal.MetalLookAndFeel")));
            String lafTheme = setup.get(LookAndFeelUtils.class.getName()+".lafTheme",
                    setup.get("look.and.feel.default.theme", System.getProperty("look.and.feel.default.theme", "")));
            LookAndFeelUtils.setTheme(laf, lafTheme);

            // On macOS with the Aqua look and feel, menus are moved to the screen menu bar.
            if(BGClientInit.isMacOs() && LookAndFeelUtils.getCurrent().getLafClass().getName().equals("com.apple.laf.AquaLookAndFeel")) {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
        } catch(Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // With neither key set the value is 0; the value read is passed negated.
        int fontSize = setup.getInt(LookAndFeelUtils.class.getName()+".minfont", setup.getInt("look.and.feel.minfont", 0));
        LookAndFeelUtils.minFontSize(-fontSize);
    }

    public static void init_UncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {

                // SOAP faults and BGException are shown as dialogs and return without a stack
                // trace. For a SOAP fault, an empty fault string falls back to the cause's message
                // and then to the cause's class name. An Error is shown and also printed; any
                // other throwable is only printed to stderr.
                if (e instanceof SOAPFaultException) {
                    SOAPFaultException exception = (SOAPFaultException) e;
                    String message = exception.getFault().getFaultString();
                    if (Utils.isEmptyString(message))
                        message = e.getCause().getLocalizedMessage();
                    if (Utils.isEmptyString(message))
                        message = e.getCause().getClass().getName();
                    ClientUtils.showErrorMessageDialog(message);
                    return;
                }
                else if (e instanceof BGException) {
                    ClientUtils.showErrorMessageDialog(e.getLocalizedMessage());
                    return;
                }
                else if (e instanceof Error)
                    ClientUtils.showErrorMessageDialog(e.getLocalizedMessage());

                System.err.print("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace(System.err);
            }
        });
    }
}
