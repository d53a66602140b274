package com.inet.helpdesk.core.mailtemplates;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.http.ClientMessageException;

/**
 * Keeps the mail templates as files below {@link AppDataLocation#getMailTemplatesPath()}: one directory
 * per template set, in it one directory per language, in it "&lt;name&gt;.html" and "&lt;name&gt;.txt" per
 * template. The set and the language "default" always exist. Every change is written to the event log
 * through {@link MailTemplateEventLog}.
 */
public class MailTemplatesManager
{
    /**
     * The file formats of a template.
     */
    public enum ExtType
    {
        /** the HTML version */
        html,
        /** the text version */
        txt
    }

    /**
     * The name of the default set and of the default language.
     */
    public static final String  DEFAULT        = "default";

    /** Marks a template whose text version was generated from the HTML version. */
    private static final String  GENERATED      = ".generated";

    /** Letters, digits, space, '_', '-' and '.', neither starting nor ending with a dot or a space. */
    private static final Pattern VALID_NAME     = Pattern.compile( "[\\p{L}\\p{N}_\\-](?:[\\p{L}\\p{N} _\\-.]{0,98}[\\p{L}\\p{N}_\\-])?" );

    private static final Pattern TITLE          = Pattern.compile( "(?is)<title>(.*?)</title>" );

    private static final Object  LOCK           = new Object();

    /**
     * @param name a template, set or language name
     * @return whether the name can be stored as a file name
     */
    public static boolean isValidName( String name )
    {
        return name != null && VALID_NAME.matcher( name ).matches();
    }

    /**
     * @return the sets, "default" first, then by name
     * @throws IOException if the directory can not be read
     */
    public static ArrayList<String> listSets() throws IOException
    {
        return listDirectories( AppDataLocation.getMailTemplatesPath() );
    }

    /**
     * Creates a set.
     * @param set the name of the set
     * @throws IOException if the directory can not be created
     * @throws ClientMessageException if the name is not valid or the set exists
     */
    public static void addSet( String set ) throws IOException
    {
        synchronized( LOCK )
        {
            if( listSets().contains( checkName( set ) ) )
            {
                throw new ClientMessageException( DefaultMailTemplates.MSG.getMsg( "mailtemplates.setexists", set ) );
            }
            Files.createDirectories( setPath( set ) );
        }
        MailTemplateEventLog.MailTemplateSetAdded.logSet( set );
    }

    /**
     * Deletes a set with all its languages and templates.
     * @param set the name of the set
     * @throws IOException if the files can not be deleted
     */
    public static void removeSet( String set ) throws IOException
    {
        synchronized( LOCK )
        {
            if( !deleteTree( setPath( set ) ) )
            {
                return;
            }
        }
        MailTemplateEventLog.MailTemplateSetDeleted.logSet( set );
    }

    /**
     * @param set the name of the set
     * @return the languages of the set, "default" first, then by code
     * @throws IOException if the directory can not be read
     */
    public static ArrayList<String> listLanguages( String set ) throws IOException
    {
        return listDirectories( setPath( set ) );
    }

    /**
     * Deletes a language of a set with all its templates.
     * @param set the name of the set
     * @param lang the language
     * @throws IOException if the files can not be deleted
     */
    public static void removeLanguage( String set, String lang ) throws IOException
    {
        synchronized( LOCK )
        {
            if( !deleteTree( langPath( set, lang ) ) )
            {
                return;
            }
        }
        MailTemplateEventLog.MailTemplateLangDeleted.logLang( set, lang );
    }

    /**
     * @param set the name of the set
     * @param lang the language
     * @return the file names ("name.html", "name.txt") of the templates, sorted
     * @throws IOException if the directory can not be read
     */
    public static ArrayList<String> listTemplates( String set, String lang ) throws IOException
    {
        Path dir = langPath( set, lang );
        if( !Files.isDirectory( dir ) )
        {
            return new ArrayList<>();
        }
        try( Stream<Path> files = Files.list( dir ) )
        {
            return files.filter( Files::isRegularFile ).map( p -> p.getFileName().toString() ) //
                        .filter( f -> extType( f ) != null && isValidName( baseName( f ) ) ) //
                        .sorted().collect( Collectors.toCollection( ArrayList::new ) );
        }
    }

    /**
     * @param set the name of the set
     * @param lang the language
     * @return the names of the templates, sorted, each once
     * @throws IOException if the directory can not be read
     */
    public static ArrayList<String> listTemplatesNames( String set, String lang ) throws IOException
    {
        return new ArrayList<>( listTemplates( set, lang ).stream().map( MailTemplatesManager::baseName ).collect( Collectors.toCollection( TreeSet::new ) ) );
    }

    /**
     * Reads a template.
     * @param name the template name
     * @param set the name of the set
     * @param lang the language
     * @return the template, never null; a version that is not stored is null
     * @throws IOException if a file can not be read
     */
    public static MailTemplateData getTemplate( String name, String set, String lang ) throws IOException
    {
        Path dir = langPath( set, lang );
        checkName( name );
        MailTemplateData data = new MailTemplateData( name, set, lang );
        synchronized( LOCK )
        {
            data.setHtmlData( read( dir.resolve( name + '.' + ExtType.html ) ) );
            data.setTextData( read( dir.resolve( name + '.' + ExtType.txt ) ) );
            data.setTextGenerated( Files.exists( dir.resolve( name + GENERATED ) ) );
        }
        return data;
    }

    /**
     * Stores a template: a version that is null is deleted. A new language or set is created. The
     * added, changed and deleted versions are logged.
     * @param data the template
     * @throws IOException if a file can not be written
     */
    public static void createOrUpdateTemplate( MailTemplateData data ) throws IOException
    {
        Path dir = langPath( data.getSet(), data.getLang() );
        MailTemplateData oldData = getTemplate( data.getName(), data.getSet(), data.getLang() );
        boolean newSet;
        boolean newLang;
        synchronized( LOCK )
        {
            newSet = !DEFAULT.equals( data.getSet() ) && !Files.isDirectory( dir.getParent() );
            newLang = !DEFAULT.equals( data.getLang() ) && !Files.isDirectory( dir );
            Files.createDirectories( dir );
            write( dir.resolve( data.getName() + '.' + ExtType.html ), data.getHtmlData() );
            write( dir.resolve( data.getName() + '.' + ExtType.txt ), data.getTextData() );
            write( dir.resolve( data.getName() + GENERATED ), data.isTextGenerated() && data.getTextData() != null ? "" : null );
        }
        if( newSet )
        {
            MailTemplateEventLog.MailTemplateSetAdded.logSet( data.getSet() );
        }
        if( newLang )
        {
            MailTemplateEventLog.MailTemplateLangAdded.logLang( data.getSet(), data.getLang() );
        }
        MailTemplateEventLog.logChanges( data, oldData );
    }

    /**
     * Deletes both versions of a template.
     * @param name the template name
     * @param set the name of the set
     * @param lang the language
     * @throws IOException if a file can not be deleted
     */
    public static void deleteTemplates( String name, String set, String lang ) throws IOException
    {
        MailTemplateData oldData = getTemplate( name, set, lang );
        Path dir = langPath( set, lang );
        synchronized( LOCK )
        {
            for( String suffix : new String[] { "." + ExtType.html, "." + ExtType.txt, GENERATED } )
            {
                Files.deleteIfExists( dir.resolve( name + suffix ) );
            }
        }
        MailTemplateEventLog.logChanges( new MailTemplateData( name, set, lang ), oldData );
    }

    /**
     * Converts HTML to plain text: line breaks for breaks, paragraphs, list items and table rows,
     * the tags removed and the entities decoded. A text without tags is returned as it is.
     * @param html the HTML
     * @return the plain text
     */
    public static String convertToPlainText( String html )
    {
        if( html == null || !html.matches( "(?s).*<[a-zA-Z/!][^>]*>.*" ) )
        {
            return html;
        }
        String text = html.replaceAll( "(?is)<(head|style|script)\\b.*?</\\1>", "" );
        text = text.replaceAll( "\\s+", " " );
        text = text.replaceAll( "(?i)<br\\s*/?>", "\n" );
        text = text.replaceAll( "(?i)<li\\b[^>]*>", "\n- " );
        text = text.replaceAll( "(?i)</(p|div|h[1-6]|ul|ol|table|tr|blockquote)>", "\n" );
        text = text.replaceAll( "(?i)<(p|div|h[1-6]|tr)\\b[^>]*>", "\n" );
        text = text.replaceAll( "(?i)</t[dh]>", "\t" );
        text = decodeEntities( text.replaceAll( "<[^>]*>", "" ) );
        text = text.replaceAll( "[ \\t\\x0B\\f]+\n", "\n" ).replaceAll( "\n[ \\t\\x0B\\f]+", "\n" );
        return text.replaceAll( "\n{3,}", "\n\n" ).replaceAll( "^\n+", "" );
    }

    /**
     * @param html a template's HTML version
     * @return the decoded title of the HTML document, the subject of the mail; null if there is none
     */
    public static String getHtmlSubject( String html )
    {
        Matcher m = html == null ? null : TITLE.matcher( html );
        return m != null && m.find() ? decodeEntities( m.group( 1 ).trim() ) : null;
    }

    private static String decodeEntities( String text )
    {
        Matcher m = Pattern.compile( "&(#[0-9]+|#[xX][0-9a-fA-F]+|nbsp|amp|lt|gt|quot|apos);" ).matcher( text );
        StringBuilder builder = new StringBuilder();
        while( m.find() )
        {
            String e = m.group( 1 );
            String c;
            switch( e )
            {
                case "nbsp":
                    c = " ";
                    break;
                case "amp":
                    c = "&";
                    break;
                case "lt":
                    c = "<";
                    break;
                case "gt":
                    c = ">";
                    break;
                case "quot":
                    c = "\"";
                    break;
                case "apos":
                    c = "'";
                    break;
                default:
                    boolean hex = e.charAt( 1 ) == 'x' || e.charAt( 1 ) == 'X';
                    c = new String( Character.toChars( Integer.parseInt( e.substring( hex ? 2 : 1 ), hex ? 16 : 10 ) ) );
            }
            m.appendReplacement( builder, Matcher.quoteReplacement( c ) );
        }
        m.appendTail( builder );
        return builder.toString();
    }

    private static String checkName( String name )
    {
        if( !isValidName( name ) )
        {
            throw new ClientMessageException( DefaultMailTemplates.MSG.getMsg( "mailtemplates.invalidname", String.valueOf( name ) ) );
        }
        return name;
    }

    private static Path setPath( String set )
    {
        return AppDataLocation.getMailTemplatesPath().resolve( checkName( set ) );
    }

    private static Path langPath( String set, String lang )
    {
        return setPath( set ).resolve( checkName( lang ) );
    }

    private static ExtType extType( String fileName )
    {
        for( ExtType type : ExtType.values() )
        {
            if( fileName.endsWith( "." + type ) )
            {
                return type;
            }
        }
        return null;
    }

    private static String baseName( String fileName )
    {
        return fileName.substring( 0, fileName.lastIndexOf( '.' ) );
    }

    private static ArrayList<String> listDirectories( Path dir ) throws IOException
    {
        TreeSet<String> names = new TreeSet<>();
        if( Files.isDirectory( dir ) )
        {
            try( Stream<Path> files = Files.list( dir ) )
            {
                files.filter( Files::isDirectory ).map( p -> p.getFileName().toString() ).filter( MailTemplatesManager::isValidName ).forEach( names::add );
            }
        }
        names.remove( DEFAULT );
        ArrayList<String> list = new ArrayList<>();
        list.add( DEFAULT );
        list.addAll( names );
        return list;
    }

    private static String read( Path file ) throws IOException
    {
        return Files.isRegularFile( file ) ? new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 ) : null;
    }

    private static void write( Path file, String content ) throws IOException
    {
        if( content == null )
        {
            Files.deleteIfExists( file );
        }
        else
        {
            Files.write( file, content.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * @return whether the directory existed
     */
    private static boolean deleteTree( Path dir ) throws IOException
    {
        if( !Files.isDirectory( dir ) )
        {
            return false;
        }
        List<Path> paths;
        try( Stream<Path> walk = Files.walk( dir ) )
        {
            paths = walk.sorted( Comparator.reverseOrder() ).collect( Collectors.toList() );
        }
        for( Path path : paths )
        {
            Files.delete( path );
        }
        return true;
    }
}
