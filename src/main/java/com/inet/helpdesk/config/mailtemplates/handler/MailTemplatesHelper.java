package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorResponse;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared steps of the mail template service methods.
 */
public class MailTemplatesHelper
{
    private static final Pattern BODY = Pattern.compile( "(?is)<body[^>]*>\\r?\\n?(.*?)\\r?\\n?[ \\t]*</body>" );

    /**
     * Turns the file names of templates into one description per template.
     * @param list the file names ("name.html", "name.txt")
     * @param set the template set
     * @param lang the language
     * @return the descriptions in the order of the list
     */
    public static ArrayList<MailTemplateDescription> templateStringToDescription( ArrayList<String> list, String set, String lang )
    {
        Set<String> names = new LinkedHashSet<>();
        list.forEach( fileName -> names.add( fileName.substring( 0, fileName.lastIndexOf( '.' ) ) ) );
        ArrayList<MailTemplateDescription> descriptions = new ArrayList<>();
        for( String name : names )
        {
            MailTemplateDescription description = new MailTemplateDescription( name );
            MailTemplate template = getShippedTemplate( name );
            description.setDescription( template != null ? template.getDescription() : null );
            description.setSet( set );
            description.setLang( lang );
            descriptions.add( description );
        }
        return descriptions;
    }

    /**
     * Keeps the templates whose name or description contains the term, ignoring case.
     * @param term the term, null or empty keeps all
     * @param list the templates, changed in place
     */
    public static void filterTemplateDescriptions( String term, ArrayList<MailTemplateDescription> list )
    {
        if( term == null || term.trim().isEmpty() )
        {
            return;
        }
        String lower = term.trim().toLowerCase( Locale.ROOT );
        list.removeIf( d -> !d.getName().toLowerCase( Locale.ROOT ).contains( lower )
                        && ( d.getDescription() == null || !d.getDescription().toLowerCase( Locale.ROOT ).contains( lower ) ) );
    }

    /**
     * Refuses a name that can not be a template name.
     * @param name the name
     * @throws ClientMessageException if the name is not valid
     */
    public static void checkInvalidName( String name ) throws ClientMessageException
    {
        if( !MailTemplatesManager.isValidName( name ) )
        {
            throw new ClientMessageException( DefaultMailTemplates.MSG.getMsg( "mailtemplates.invalidname", String.valueOf( name ) ) );
        }
    }

    /**
     * Splits a template into the subject and the body of each version, as the editor shows it:
     * the HTML title and body, the first line of the text and the text after the blank line.
     * @param data the template
     * @return the editor's data
     */
    public static LoadMailTemplatesEditorResponse toEditorData( MailTemplateData data )
    {
        LoadMailTemplatesEditorResponse response = new LoadMailTemplatesEditorResponse( data.getName(), data.getSet(), data.getLang() );
        MailTemplate template = getShippedTemplate( data.getName() );
        response.setDescription( template != null ? template.getDescription() : null );
        response.setSubTemplate( template != null && template.isSubTemplate() );
        String html = data.getHtmlData();
        if( html != null )
        {
            Matcher body = BODY.matcher( html );
            response.setHtmlSubject( MailTemplatesManager.getHtmlSubject( html ) );
            response.setHtmlData( body.find() ? body.group( 1 ) : html );
        }
        String text = data.getTextData();
        if( text != null )
        {
            int lineEnd = text.indexOf( '\n' );
            String rest = lineEnd < 0 ? "" : text.substring( lineEnd + 1 );
            response.setTextSubject( ( lineEnd < 0 ? text : text.substring( 0, lineEnd ) ).replace( "\r", "" ) );
            response.setTextData( rest.startsWith( "\r\n" ) ? rest.substring( 2 ) : rest.startsWith( "\n" ) ? rest.substring( 1 ) : rest );
        }
        response.setTextGenerated( data.isTextGenerated() );
        return response;
    }

    private static MailTemplate getShippedTemplate( String name )
    {
        try
        {
            return ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, name, false );
        }
        catch( IllegalStateException e )
        {
            return null;
        }
    }
}
