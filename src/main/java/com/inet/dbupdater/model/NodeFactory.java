package com.inet.dbupdater.model;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.SAXException;

/**
 * Reads database structures from XML into {@link Node} models. The elements are the tags, their attributes the
 * parameters, for example:
 *
 * <pre>
 * &lt;dbupdater&gt;
 *   &lt;database productname="MySQL"&gt;
 *     &lt;table name="tblOptionen"&gt;
 *       &lt;column column_name="Release" type_name="INT" nullable="false"/&gt;
 *       &lt;index index_name="PRIMARY" column_name="Release" isprimarykey="true"/&gt;
 *       &lt;row Release="260"/&gt;
 *     &lt;/table&gt;
 *   &lt;/database&gt;
 * &lt;/dbupdater&gt;
 * </pre>
 */
public class NodeFactory
{
    /**
     * The kinds of nodes, each with the parameters that identify it among its siblings.
     */
    public enum TAG
    {
        /** the root of a structure file: one database element per kind of database */
        dbupdater(),
        /** a database, identified by the product name of its kind of database */
        database( "productname" ),
        /** a table */
        table( "name" ),
        /** a column of a table */
        column( "column_name" ),
        /** an index of a table; column_name lists its columns separated by commas */
        index( "index_name" ),
        /** a foreign key of a table */
        reference( "fk_name" ),
        /** a data row that is inserted when its table lacks it; its parameters are the column values */
        row();

        private final String[] keyParamNames;

        TAG( String... keyParamNames )
        {
            this.keyParamNames = keyParamNames;
        }

        /**
         * @return the names of the parameters that identify a node of this kind
         */
        public String[] getKeyParamNames()
        {
            return keyParamNames.clone();
        }
    }

    /**
     * Reads a structure.
     *
     * @param in the XML, it is not closed
     * @return the root node
     * @throws IOException if the XML can not be read or contains an unknown element
     */
    public static Node read( InputStream in ) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            DocumentBuilder builder = factory.newDocumentBuilder();
            return toNode( builder.parse( in ).getDocumentElement() );
        }
        catch( ParserConfigurationException | SAXException e )
        {
            throw new IOException( e );
        }
    }

    private static Node toNode( Element element ) throws IOException
    {
        TAG tag;
        try
        {
            tag = TAG.valueOf( element.getTagName() );
        }
        catch( IllegalArgumentException e )
        {
            throw new IOException( "Unknown element <" + element.getTagName() + "> in the database structure" );
        }
        Node node = new Node( tag );
        NamedNodeMap attributes = element.getAttributes();
        for( int i = 0; i < attributes.getLength(); i++ )
        {
            org.w3c.dom.Node attribute = attributes.item( i );
            node.setParameter( attribute.getNodeName(), attribute.getNodeValue() );
        }
        for( org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            if( child instanceof Element )
            {
                node.addChild( toNode( (Element)child ) );
            }
        }
        return node;
    }

    /**
     * Merges a further structure into a model: children that the model lacks are added, children with the same key
     * are merged, data rows are appended.
     *
     * @param into the model that is extended
     * @param from the further structure, it is not changed
     */
    public static void merge( Node into, Node from )
    {
        for( Node child : from.getAllChildren() )
        {
            Node existing = child.getKeyParamNames().length == 0 ? null : into.findChildMatching( child.getKey(), child.getName() );
            if( existing == null )
            {
                into.addChild( copy( child ) );
            }
            else
            {
                merge( existing, child );
            }
        }
    }

    private static Node copy( Node node )
    {
        Node copy = node.createEmptyClone();
        for( Node child : node.getAllChildren() )
        {
            copy.addChild( copy( child ) );
        }
        return copy;
    }
}
