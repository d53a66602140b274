/*
 * Stand-in for the host framework's HTML writer: writes the elements of a Swing HTML document
 * (an InetHtmlDocument) as HTML text. CSS values are written as style attributes; in inline mode
 * the rules of the document's style sheet that apply to an element are written into its style
 * attribute too. Registered attribute filters may change or drop each CSS value before it is
 * written.
 */
package com.inet.html;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import com.inet.lib.util.StringFunctions;

/**
 * Writes an element of an HTML document as HTML text.
 */
public class InetHtmlWriter {

    private static final String IMPLIED = "p-implied";

    private static final String CONTENT = "content";

    private final Writer        out;

    private final Element       element;

    private boolean             inlineMode;

    private boolean             allowStyleSpan = true;

    private boolean             writeSelectedElementOnly;

    private String              emptyBlockFiller;

    private final List<AttributeFilter> filters = new ArrayList<>();

    /**
     * @param out where the HTML is written
     * @param element the element to write, an element of an HTMLDocument
     */
    public InetHtmlWriter( Writer out, Element element ) {
        this.out = out;
        this.element = element;
    }

    /**
     * @param inlineMode whether the style sheet rules that apply to an element are written into its
     *            style attribute
     */
    public void setInlineMode( boolean inlineMode ) {
        this.inlineMode = inlineMode;
    }

    /**
     * @param allowStyleSpan whether text with CSS values but without a tag is written in a span
     *            with a style attribute; otherwise these values are dropped
     */
    public void setAllowStyleSpan( boolean allowStyleSpan ) {
        this.allowStyleSpan = allowStyleSpan;
    }

    /**
     * @param filler the HTML written into a block without text, for example "&lt;br&gt;"; null for
     *            nothing
     */
    public void setEmptyBlockFiller( String filler ) {
        this.emptyBlockFiller = filler;
    }

    /**
     * @param writeSelectedElementOnly whether only the content of the element is written (without
     *            its own tag and its ancestors); otherwise the whole document is written
     */
    public void setWriteSelectedElementOnly( boolean writeSelectedElementOnly ) {
        this.writeSelectedElementOnly = writeSelectedElementOnly;
    }

    /**
     * Writes the HTML.
     * @throws IOException if it can not be written
     * @throws BadLocationException if the document changed while it was written
     */
    public void write() throws IOException, BadLocationException {
        if( writeSelectedElementOnly ) {
            writeChildren( element );
        } else {
            writeElement( element.getDocument().getDefaultRootElement() );
        }
        out.flush();
    }

    private void writeChildren( Element parent ) throws IOException, BadLocationException {
        if( emptyBlockFiller != null && !parent.isLeaf() && isEmptyBlock( parent ) ) {
            out.write( emptyBlockFiller );
            return;
        }
        for( int i = 0; i < parent.getElementCount(); i++ ) {
            writeElement( parent.getElement( i ) );
        }
    }

    private void writeElement( Element e ) throws IOException, BadLocationException {
        String name = e.getName();
        if( e.isLeaf() ) {
            if( CONTENT.equals( name ) ) {
                writeContent( e );
            } else if( HTML.Tag.COMMENT.toString().equals( name ) ) {
                out.write( "<!--" + e.getAttributes().getAttribute( HTML.Attribute.COMMENT ) + "-->" );
            } else {
                out.write( "<" + name + attributes( e.getAttributes(), inlineRule( e ) ) + ">" );
            }
        } else if( IMPLIED.equals( name ) ) {
            writeChildren( e );
        } else if( HTML.Tag.HEAD.toString().equals( name ) ) {
            out.write( "<head></head>" );
        } else {
            out.write( "<" + name + attributes( e.getAttributes(), inlineRule( e ) ) + ">" );
            writeChildren( e );
            out.write( "</" + name + ">" );
        }
    }

    /**
     * Writes a run of text with its character tags (b, span, a, ...).
     */
    private void writeContent( Element e ) throws IOException, BadLocationException {
        AttributeSet attrs = e.getAttributes();
        if( attrs.isDefined( "CR" ) ) {
            return;
        }
        String text = e.getDocument().getText( e.getStartOffset(), e.getEndOffset() - e.getStartOffset() );
        List<HTML.Tag> tags = new ArrayList<>();
        Map<String, String> css = new LinkedHashMap<>();
        for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
            Object key = names.nextElement();
            if( key instanceof HTML.Tag ) {
                tags.add( (HTML.Tag)key );
            } else if( key instanceof CSS.Attribute ) {
                css.put( key.toString(), String.valueOf( attrs.getAttribute( key ) ) );
            }
        }
        filter( css, attrs );
        boolean span = tags.isEmpty() && allowStyleSpan && !css.isEmpty();
        if( span ) {
            out.write( "<span style=\"" + escape( style( css ) ) + "\">" );
        }
        for( HTML.Tag tag : tags ) {
            Object tagAttrs = attrs.getAttribute( tag );
            AttributeSet set = tagAttrs instanceof AttributeSet ? (AttributeSet)tagAttrs : null;
            out.write( "<" + tag + ( set == null ? "" : attributes( set, inlineRule( tag, set ) ) ) + ">" );
        }
        out.write( escape( text ) );
        for( int i = tags.size() - 1; i >= 0; i-- ) {
            out.write( "</" + tags.get( i ) + ">" );
        }
        if( span ) {
            out.write( "</span>" );
        }
    }

    /**
     * Whether a block holds no text and no other element than text.
     */
    private static boolean isEmptyBlock( Element e ) throws BadLocationException {
        for( int i = 0; i < e.getElementCount(); i++ ) {
            Element child = e.getElement( i );
            if( !child.isLeaf() ) {
                if( !IMPLIED.equals( child.getName() ) || !isEmptyBlock( child ) ) {
                    return false;
                }
            } else if( !CONTENT.equals( child.getName() ) ) {
                return false;
            }
        }
        return e.getDocument().getText( e.getStartOffset(), e.getEndOffset() - e.getStartOffset() ).trim().isEmpty();
    }

    private AttributeSet inlineRule( Element e ) {
        if( !inlineMode || !( e.getDocument() instanceof HTMLDocument ) ) {
            return null;
        }
        Object name = e.getAttributes().getAttribute( javax.swing.text.StyleConstants.NameAttribute );
        if( !( name instanceof HTML.Tag ) ) {
            return null;
        }
        return ( (HTMLDocument)e.getDocument() ).getStyleSheet().getRule( (HTML.Tag)name, e );
    }

    private AttributeSet inlineRule( HTML.Tag tag, AttributeSet attrs ) {
        if( !inlineMode || !( element.getDocument() instanceof HTMLDocument ) ) {
            return null;
        }
        StyleSheet sheet = ( (HTMLDocument)element.getDocument() ).getStyleSheet();
        Object cls = attrs.getAttribute( HTML.Attribute.CLASS );
        Object id = attrs.getAttribute( HTML.Attribute.ID );
        return sheet.getRule( tag + ( cls == null ? "" : "." + cls ) + ( id == null ? "" : "#" + id ) );
    }

    /**
     * The attributes as HTML text: the HTML attributes, and the CSS values of the rule and of the
     * attributes (these win) as style attribute.
     */
    private String attributes( AttributeSet attrs, AttributeSet rule ) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> css = new LinkedHashMap<>();
        if( rule != null ) {
            for( Enumeration<?> names = rule.getAttributeNames(); names.hasMoreElements(); ) {
                Object key = names.nextElement();
                if( key instanceof CSS.Attribute ) {
                    css.put( key.toString(), String.valueOf( rule.getAttribute( key ) ) );
                }
            }
        }
        for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
            Object key = names.nextElement();
            if( key instanceof CSS.Attribute ) {
                css.put( key.toString(), String.valueOf( attrs.getAttribute( key ) ) );
            } else if( key instanceof HTML.Attribute && key != HTML.Attribute.ENDTAG && key != HTML.Attribute.COMMENT
                            && key != HTML.Attribute.STYLE ) {
                sb.append( ' ' ).append( key ).append( "=\"" ).append( escape( String.valueOf( attrs.getAttribute( key ) ) ) ).append( '"' );
            }
        }
        filter( css, attrs );
        if( !css.isEmpty() ) {
            sb.append( " style=\"" ).append( escape( style( css ) ) ).append( '"' );
        }
        return sb.toString();
    }

    private static String style( Map<String, String> css ) {
        StringBuilder sb = new StringBuilder();
        for( Map.Entry<String, String> entry : css.entrySet() ) {
            if( sb.length() > 0 ) {
                sb.append( ' ' );
            }
            sb.append( entry.getKey() ).append( ':' ).append( entry.getValue() ).append( ';' );
        }
        return sb.toString();
    }

    private static String escape( String text ) {
        return StringFunctions.encodeHTML( text, false ).replace( "\u00a0", "&nbsp;" );
    }

    /**
     * Changes the values of a written element's attributes, for example to drop or replace CSS
     * values.
     */
    public interface AttributeFilter {

        /**
         * @param elementName the tag of the element
         * @param key the key of the attribute, for a CSS value the {@link com.inet.html.css.CSS.Attribute}
         * @param value the value, for the CSS position a {@link com.inet.html.parser.converter.Position}
         * @param elementAttributes all attributes of the element
         * @param element the element, null for a character tag
         * @return the value to write, null to drop it; the value as it is unless overridden
         */
        default Object filterAttributeValue( Object elementName, Object key, Object value, AttributeSet elementAttributes, Element element ) {
            return value;
        }
    }

    /**
     * @param filter a filter that is asked for each CSS value before it is written
     */
    public void registerAttributeFilter( AttributeFilter filter ) {
        filters.add( filter );
    }

    /**
     * Runs the CSS values through the filters; a value a filter returns as null is dropped.
     */
    private void filter( Map<String, String> css, AttributeSet attrs ) {
        Object elementName = attrs.getAttribute( javax.swing.text.StyleConstants.NameAttribute );
        Element element = attrs instanceof Element ? (Element)attrs : null;
        for( AttributeFilter f : filters ) {
            for( String name : new ArrayList<>( css.keySet() ) ) {
                com.inet.html.css.CSS.Attribute key = com.inet.html.css.CSS.Attribute.get( name );
                Object value = key == com.inet.html.css.CSS.Attribute.POSITION ? com.inet.html.parser.converter.Position.forName( css.get( name ) ) : css.get( name );
                Object filtered = f.filterAttributeValue( elementName, key, value, attrs, element );
                if( filtered == null ) {
                    css.remove( name );
                } else {
                    css.put( name, filtered.toString() );
                }
            }
        }
    }
}
