package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a database model: the database, a table, a column, an index, a reference or a data row. Its
 * parameters are named like the columns of the JDBC meta data in lower case. In a diff each node also knows the node
 * of the source and the target model that it stems from and the action that turns the one into the other.
 */
public class Node implements ISchemaNode
{
    private final TAG                 name;

    private final Map<String, String> params   = new LinkedHashMap<>();

    private final List<Node>          children = new ArrayList<>();

    private Node                      parent;

    private Node                      diffSource;

    private Node                      diffTarget;

    private COMMAND_TYPE              action;

    /**
     * Creates a node without parameters and children.
     *
     * @param name the tag of the node
     */
    public Node( TAG name )
    {
        this.name = name;
    }

    /**
     * @return the tag of this node
     */
    public TAG getName()
    {
        return name;
    }

    /**
     * @param key the name of the parameter
     * @return the value or null if the parameter is not set
     */
    public String getParameter( String key )
    {
        return params.get( key );
    }

    /**
     * Sets a parameter, null removes it.
     *
     * @param key the name of the parameter
     * @param value the value
     */
    public void setParameter( String key, String value )
    {
        if( value == null )
        {
            params.remove( key );
        }
        else
        {
            params.put( key, value );
        }
    }

    /**
     * @return all parameters in the order they were set
     */
    public Map<String, String> getParameters()
    {
        return Collections.unmodifiableMap( params );
    }

    /**
     * @return the names of the parameters that identify this node among its siblings
     */
    public String[] getKeyParamNames()
    {
        return name.getKeyParamNames();
    }

    /**
     * @return the value of the first key parameter, null for a node without key
     */
    public String getKey()
    {
        String[] keys = getKeyParamNames();
        return keys.length == 0 ? null : getParameter( keys[0] );
    }

    /**
     * Adds a child at the end.
     *
     * @param child the child, it gets this node as parent
     * @return the child
     */
    public Node addChild( Node child )
    {
        child.parent = this;
        children.add( child );
        return child;
    }

    /**
     * @return all children in their order
     */
    public List<Node> getAllChildren()
    {
        return Collections.unmodifiableList( children );
    }

    /**
     * @param tag the tag of the wanted children
     * @return the children with this tag in their order
     */
    public List<Node> getChildren( TAG tag )
    {
        List<Node> list = new ArrayList<>();
        for( Node child : children )
        {
            if( child.name == tag )
            {
                list.add( child );
            }
        }
        return list;
    }

    /**
     * @return the parent or null for a root
     */
    public Node getParent()
    {
        return parent;
    }

    /**
     * Finds the child with the given tag whose first key parameter equals the key, ignoring case as the databases do.
     *
     * @param key the key value, null finds nothing
     * @param tag the tag of the child
     * @return the child or null
     */
    public Node findChildMatching( String key, TAG tag )
    {
        if( key == null )
        {
            return null;
        }
        for( Node child : children )
        {
            if( child.name == tag && key.equalsIgnoreCase( child.getKey() ) )
            {
                return child;
            }
        }
        return null;
    }

    /**
     * @return a node with the same tag and parameters, without children, parent and diff data
     */
    public Node createEmptyClone()
    {
        Node clone = new Node( name );
        clone.params.putAll( params );
        return clone;
    }

    /**
     * Copies this node and its descendants for a diff in which they do not exist in the source: each copy has the
     * copied node as diff target and no diff source, so it is to be created.
     *
     * @param depth the number of child levels to copy, 0 copies all
     * @return the copy without parent
     */
    public Node replicate( int depth )
    {
        Node copy = createEmptyClone();
        copy.diffTarget = this;
        for( Node child : children )
        {
            Node childCopy;
            if( depth == 1 )
            {
                childCopy = child.createEmptyClone();
                childCopy.diffTarget = child;
            }
            else
            {
                childCopy = child.replicate( depth == 0 ? 0 : depth - 1 );
            }
            copy.addChild( childCopy );
        }
        return copy;
    }

    /**
     * @return in a diff the node of the source model, null if there is none
     */
    public Node getDiffSource()
    {
        return diffSource;
    }

    /**
     * @return in a diff the node of the target model, null if there is none
     */
    public Node getDiffTarget()
    {
        return diffTarget;
    }

    /**
     * Links this diff node with the nodes it stems from.
     *
     * @param source the node of the source model
     * @param target the node of the target model
     */
    public void setDiff( Node source, Node target )
    {
        this.diffSource = source;
        this.diffTarget = target;
    }

    /**
     * Returns the action of this diff node. A node without an explicit action that has a target but no source is
     * created.
     *
     * @return the action or null if the node is unchanged
     */
    public COMMAND_TYPE getAction()
    {
        if( action == null && diffTarget != null && diffSource == null )
        {
            return COMMAND_TYPE.create;
        }
        return action;
    }

    /**
     * @param action the action of this diff node
     */
    public void setAction( COMMAND_TYPE action )
    {
        this.action = action;
    }

    @Override
    public String getSourceName( DatabaseInfos dbInfos )
    {
        Node named = diffSource != null ? diffSource : this;
        return dbInfos.getQuote( named.getKey() );
    }

    @Override
    public String toString()
    {
        return name + params.toString();
    }
}
