/*
 * Stand-in for the host framework's HTML converter: plain text out of HTML, HTML out of plain text,
 * and a complete HTML document out of a fragment (with its images inlined as "data:" addresses).
 * The parsing is done by the JDK's Swing HTML parser.
 */
package com.inet.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import com.inet.lib.util.StringFunctions;

/**
 * Converts between HTML and plain text.
 */
public class HtmlConverter {

    private static final Pattern BODY = Pattern.compile( "<body[^>]*>", Pattern.CASE_INSENSITIVE );

    private static final Pattern IMG_SRC = Pattern.compile( "(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    /**
     * Extracts the text of an HTML document: tags are dropped, entities decoded, and block
     * elements and line breaks become line breaks.
     * @param html the HTML
     * @return the plain text, "" for null
     */
    public static String html2text( String html ) {
        if( html == null ) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {

            @Override
            public void handleText( char[] data, int pos ) {
                text.append( data );
            }

            @Override
            public void handleStartTag( HTML.Tag tag, MutableAttributeSet attributes, int pos ) {
                if( tag.isBlock() && text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' ) {
                    text.append( '\n' );
                }
            }

            @Override
            public void handleEndTag( HTML.Tag tag, int pos ) {
                if( tag.isBlock() && text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' ) {
                    text.append( '\n' );
                }
            }

            @Override
            public void handleSimpleTag( HTML.Tag tag, MutableAttributeSet attributes, int pos ) {
                if( tag == HTML.Tag.BR ) {
                    text.append( '\n' );
                }
            }
        };
        try {
            new ParserDelegator().parse( new StringReader( html ), callback, true );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
        return text.toString();
    }

    /**
     * Returns the HTML without the line breaks between tags, with the sources of images that are
     * keys of the image map replaced by their values.
     * @param html the HTML, may be null
     * @param imageMap the new sources of images by their old source, may be null
     * @return the changed HTML, null for null
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap ) {
        return getCompactHtmlText( html, imageMap, null, false );
    }

    /**
     * Returns the HTML without the line breaks between tags and without the tags of the ignore
     * map, with the sources of images that are keys of the image map replaced by their values.
     * @param html the HTML, may be null
     * @param imageMap the new sources of images by their old source, may be null
     * @param ignoreTags the tags that are dropped (their content stays), may be null
     * @return the changed HTML, null for null
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<?, Boolean> ignoreTags ) {
        return getCompactHtmlText( html, imageMap, ignoreTags, false );
    }

    /**
     * Converts plain text to HTML: special characters are escaped and line breaks become
     * &lt;br&gt;.
     * @param text the plain text
     * @param style a CSS style for the enclosing element, null for none
     * @return the HTML fragment
     */
    public static String text2html( String text, String style ) {
        StringBuilder html = new StringBuilder();
        if( style != null ) {
            html.append( "<div style=\"" ).append( escape( style ) ).append( "\">" );
        }
        if( text != null ) {
            String normalized = text.replace( "\r\n", "\n" ).replace( '\r', '\n' );
            html.append( escape( normalized ).replace( "\n", "<br>" ) );
        }
        if( style != null ) {
            html.append( "</div>" );
        }
        return html.toString();
    }

    /**
     * Returns the HTML as a complete document with a head and a body, so that callers can find
     * and insert content at the body tags.
     * @param html the HTML document or fragment
     * @param compact whether the line breaks between tags are removed
     * @return the complete document
     */
    public static String html2inlinedHtml( String html, boolean compact ) {
        String result = html == null ? "" : html;
        if( compact ) {
            result = result.replaceAll( ">\\s*[\\r\\n]+\\s*<", "><" );
        }
        Matcher body = BODY.matcher( result );
        if( !body.find() ) {
            result = "<html><head></head><body>" + result + "</body></html>";
        } else if( result.toLowerCase().indexOf( "</body>" ) < 0 ) {
            result = result + "</body></html>";
        }
        return result;
    }

    /**
     * Returns the HTML as a complete document (see {@link #html2inlinedHtml(String, boolean)}) with
     * its images inlined: the source of each image, resolved against the base URL, is read and put
     * in as a "data:" address. Images on the host of the base URL stay references; with a base URL
     * without host all images are inlined. An image that can not be read stays as it is.
     * @param html the HTML document or fragment
     * @param compact whether the line breaks between tags are removed
     * @param base the URL that relative image sources are resolved against
     * @return the complete document with the images inlined
     */
    public static String html2inlinedHtml( String html, boolean compact, URL base ) {
        Matcher matcher = IMG_SRC.matcher( html2inlinedHtml( html, compact ) );
        StringBuilder sb = new StringBuilder();
        while( matcher.find() ) {
            String src = matcher.group( 3 ).trim();
            String replacement = matcher.group();
            if( !src.regionMatches( true, 0, "data:", 0, 5 ) ) {
                try {
                    URL url = new URL( base, src.replace( "&amp;", "&" ) );
                    String host = base.getHost();
                    if( host == null || host.isEmpty() || !host.equalsIgnoreCase( url.getHost() ) ) {
                        URLConnection con = url.openConnection();
                        byte[] data;
                        try( InputStream in = con.getInputStream() ) {
                            data = in.readAllBytes();
                        }
                        String type = con.getContentType();
                        if( type == null || !type.startsWith( "image/" ) ) {
                            type = URLConnection.guessContentTypeFromName( url.getPath() );
                        }
                        replacement = matcher.group( 1 ) + matcher.group( 2 ) + "data:" + ( type == null ? "image/png" : type.split( ";" )[0].trim() ) + ";base64,"
                                        + Base64.getEncoder().encodeToString( data ) + matcher.group( 2 );
                    }
                } catch( IOException | IllegalArgumentException e ) {
                    // the image stays a reference
                }
            }
            matcher.appendReplacement( sb, Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( sb );
        return sb.toString();
    }

    /**
     * Returns the HTML without the line breaks between tags and without the tags of the ignore
     * map, with the sources of images that are keys of the image map replaced by their values.
     * @param html the HTML, may be null
     * @param imageMap the new sources of images by their old source, may be null
     * @param ignoreTags the tags that are dropped (their content stays), may be null
     * @param matchFileName whether the source of an image also matches a key of the image map that
     *            has the same file name (the part after the last slash or backslash)
     * @return the changed HTML, null for null
     */
    public static String getCompactHtmlText( String html, Map<String, String> imageMap, Map<?, Boolean> ignoreTags, boolean matchFileName ) {
        if( html == null ) {
            return null;
        }
        String result = html.replaceAll( ">\\s*[\\r\\n]+\\s*<", "><" );
        if( ignoreTags != null ) {
            for( Object tag : ignoreTags.keySet() ) {
                result = result.replaceAll( "(?i)</?" + Pattern.quote( tag.toString() ) + "\\b[^>]*>", "" );
            }
        }
        if( imageMap == null || imageMap.isEmpty() ) {
            return result;
        }
        Matcher matcher = IMG_SRC.matcher( result );
        StringBuilder sb = new StringBuilder();
        while( matcher.find() ) {
            String src = matcher.group( 3 );
            String target = imageMap.get( src );
            if( target == null && matchFileName ) {
                for( Map.Entry<String, String> entry : imageMap.entrySet() ) {
                    if( fileName( entry.getKey() ).equals( fileName( src ) ) ) {
                        target = entry.getValue();
                        break;
                    }
                }
            }
            String replacement = target == null ? matcher.group() : matcher.group( 1 ) + matcher.group( 2 ) + target + matcher.group( 2 );
            matcher.appendReplacement( sb, Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( sb );
        return sb.toString();
    }

    private static String fileName( String path ) {
        return path.substring( Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) ) + 1 );
    }

    private static String escape( String text ) {
        return StringFunctions.encodeHTML( text, false );
    }
}
