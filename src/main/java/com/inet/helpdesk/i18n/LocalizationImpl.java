package com.inet.helpdesk.i18n;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Help Desk localization
 *
 */
public class LocalizationImpl implements Localization {

	private static final I18nMessages I18N = new I18nMessages( "com.inet.helpdesk.i18n.LanguageResources", LocalizationImpl.class );
	private final Locale currentLocale;

	/**
	 * Built with a null locale, so it uses the JVM default locale read at class initialisation. It
	 * has no connector, so getTranslation(pluginID, textKey) on it always returns null.
	 */
	private static final Localization STATIC_INSTANCE = new LocalizationImpl( null );

	private TranslationTextConnector connector;

	/**
	 * Create a new localization instance.
	 *
	 * @param currentLocale the locale that should be used for texts
	 */
	public LocalizationImpl( Locale currentLocale ) {
		this( currentLocale, null );
	}

	/**
	 * Create a new localization instance.
	 *
	 * @param currentLocale the locale that should be used for texts
	 * @param connector the text translation connector
	 */
	public LocalizationImpl( Locale currentLocale, TranslationTextConnector connector ) {
		// A null locale falls back to the default locale at construction time. Later changes to
		// the JVM default do not affect this instance.
		this.currentLocale = currentLocale == null ? Locale.getDefault() : currentLocale;
		this.connector = connector;
	}

	/**
	 * Provide a static instance of the localization.
	 *
	 * @return the instance
	 */
	public static Localization getStaticInstance() {
		return STATIC_INSTANCE;
	}

	public Format getFormatInstance( int type ) {
		return getFormatInstance( type, currentLocale );
	}

	/**
	 * Maps numeric type codes to formats. Codes not listed, such as CURRENCY or NONE, return null, so
	 * callers must handle a missing format.
	 */
	public Format getFormatInstance( int type, Locale locale ) {
		Format format = null;
		switch( type ) {
			case DATE_SHORT:
				format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
				break;
			case DATE_MEDIUM:
				format = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
				break;
			case DATE_LONG:
				format = DateFormat.getDateInstance( DateFormat.LONG, locale );
				break;
			case DATE_COMPLETE:
				format = DateFormat.getDateInstance( DateFormat.FULL, locale );
				break;
			case TIME_SHORT:
				format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
				break;
			case TIME_MEDIUM:
				format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
				break;
			case TIME_COMPLETE:
				format = DateFormat.getTimeInstance( DateFormat.FULL, locale );
				break;
			case DATE_TIME_SHORT:
				format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
				break;
			case DATE_TIME_MEDIUM:
				// Codes 9 to 11 take their pattern text from the resource bundle in this
				// instance's locale, but their date symbols come from the locale argument.
				format = new SimpleDateFormat( getTranslation( "DatumZeitPatternKurz" ), locale );
				break;
			case DATE_COMPLETE_TIME_DISPLAYABLE:
				format = new SimpleDateFormat( getTranslation( "DatumZeitPattern" ), locale );
				break;
			case DATE_COMPLETE_TIME_DISPLAYABLE_YEAR:
				format = new SimpleDateFormat( getTranslation( "DatumZeitPatternYear" ), locale );
				break;
			case NUMBER:
				format = NumberFormat.getIntegerInstance( locale );
				break;
			case DECIMAL:
				format = new DecimalFormat();
				break;
			case PERCENT:
				format = NumberFormat.getPercentInstance( locale );
				break;
			case HOURS_AND_MINUTES:
				format = new MinuteFormat();
				break;
		}
		return format;
	}

	/**
	 * Get a translation for a given key.
	 *
	 * @param pluginID the plugin ID
	 * @param textKey the text key
	 * @return the translation
	 */
	public String getTranslation( String pluginID, String textKey ) {
		// Without a connector, no lookup is made and null is returned, not a marker string.
		if( connector == null ) {
			return null;
		}
		try {
			Map<String, String> texts = connector.getTranslationTexts( pluginID, textKey );
			// Lookup order is the current locale's language, then the JVM default language, then a
			// marker. For textKey "x" the marker is "$x$".
			String displayName = texts.get( getCurrentLocale().getLanguage() );
			if( displayName != null ) {
				return displayName;
			}
			return texts.getOrDefault( Locale.getDefault().getLanguage(), "$" + textKey + "$" );
		} catch( SQLException e ) {
			HDLogger.error( e );
			// A database failure is logged and gives "!x!", which keeps it apart from the "$x$"
			// returned for missing text.
			return "!" + textKey + "!";
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTranslation( String msgID ) {
		// With null parameters the text is returned without a MessageFormat pass, so quotes and
		// braces stay as written.
		return getTranslation( msgID, null, I18N );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTranslation( String msgID, Object... params ) {
		return getTranslation( msgID, params, I18N );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTranslation( String msgID, Object[] msgParameter, I18nMessages resBun ) {
		String msg = msgID;
		// A null bundle falls back to the class's own LanguageResources.
		if( resBun == null ) {
			resBun = I18N;
		}

		try {
			if( resBun.hasMsg( msg, currentLocale ) ) {
				// The text is fetched without arguments and then formatted only when parameters
				// were given.
				msg = resBun.getMsg( currentLocale, msg, new Object[]{} );
				if( msgParameter != null ) {
					msg = MessageFormat.format( msg, msgParameter );
				}
				return msg;
			}
			// check default Messages
			return HDFieldDisplayNameProvider.MSG.getMsg( currentLocale, msg, msgParameter );

		} catch( Exception e ) {
			// On any failure only the exception message is logged, and the message ID itself is
			// returned as the text.
			HDLogger.error( e.getMessage() );
			return msg;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Locale getCurrentLocale() {
		return currentLocale;
	}

}
