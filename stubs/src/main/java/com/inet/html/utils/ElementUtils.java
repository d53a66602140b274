/*
 * Stand-in for the host framework's ElementUtils: finds elements of an HTML document.
 */
package com.inet.html.utils;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * Finds elements of documents.
 */
public class ElementUtils {

    /**
     * @param doc the document
     * @return the body element, the root element if the document has none
     */
    public static Element getBodyElement( Document doc ) {
        Element root = doc.getDefaultRootElement();
        Element body = find( root, HTML.Tag.BODY.toString() );
        return body != null ? body : root;
    }

    private static Element find( Element element, String name ) {
        if( name.equals( element.getName() ) ) {
            return element;
        }
        for( int i = 0; i < element.getElementCount(); i++ ) {
            Element found = find( element.getElement( i ), name );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }
}
