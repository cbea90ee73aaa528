package ru.seltevo.bgbilling.kernel.config.client;

/**
 * Оформления (Look and Feel), поддерживаемые клиентом, для выбора в настройках.
 */
public enum LaF
{
	METAL( "Metal", "javax.swing.plaf.metal.MetalLookAndFeel", null ),
	METAL_OCEAN( "Metal Ocean", "javax.swing.plaf.metal.MetalLookAndFeel", "javax.swing.plaf.metal.OceanTheme" ),
	NIMBUS( "Nimbus", "javax.swing.plaf.nimbus.NimbusLookAndFeel", null ),
	PGS( "PGS", "com.pagosoft.plaf.PgsLookAndFeel", null );

	private final String title;
	private final String className;
	private final String theme;

	private LaF( String title, String className, String theme )
	{
		this.title = title;
		this.className = className;
		this.theme = theme;
	}

	public String getTitle()
	{
		return title;
	}

	public String getClassName()
	{
		return className;
	}

	/**
	 * Класс темы оформления, null - без темы.
	 */
	public String getTheme()
	{
		return theme;
	}
}
