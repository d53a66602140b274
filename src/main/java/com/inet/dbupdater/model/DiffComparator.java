/*
 * Builds a diff tree rooted at a clone of the source database node by walking each table of the
 * wanted structure. A table that the database model lacks is copied whole. For a table both have,
 * each column, index and foreign key is looked up and compared by the parameters that matter for
 * it, and each initial row is checked against the live database with a count query. A table node
 * joins the diff only when it gained children, and elements found only in the source produce
 * nothing.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM;
import com.inet.dbupdater.databases.commands.DefaultCommandSyntax;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Compares the model of a database with a wanted structure. Tables, columns, indexes and foreign keys that the
 * database lacks are created, those that differ are changed, and the initial rows it lacks are inserted; what only the
 * database has is kept, so that no data is lost.
 */
public class DiffComparator implements IModelComparator
{
    /**
     * sourceInfos is queried for each row of a table present in both models, so it needs an open
     * connection then, although the interface allows null.
     */
    @Override
    public Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos )
    {
        Node root = source.createEmptyClone();
        root.setDiff( source, target );
        for( Node targetTable : target.getChildren( TAG.table ) )
        {
            Node sourceTable = source.findChildMatching( targetTable.getKey(), TAG.table );
            if( sourceTable == null )
            {
                // replicate(0) copies all levels, and each copy has a target but no source, so
                // getAction reports create for the table and for each of its columns, indexes,
                // references and rows.
                root.addChild( targetTable.replicate( 0 ) );
                continue;
            }
            Node table = sourceTable.createEmptyClone();
            table.setDiff( sourceTable, targetTable );
            // This order of tags, followed by the rows, fixes the order of the children in the
            // diff table node.
            for( TAG tag : new TAG[] { TAG.column, TAG.index, TAG.reference } )
            {
                for( Node targetChild : targetTable.getChildren( tag ) )
                {
                    Node sourceChild = findInSource( sourceTable, targetChild );
                    if( sourceChild == null )
                    {
                        table.addChild( targetChild.replicate( 0 ) );
                    }
                    else if( !isEqual( sourceChild, targetChild ) )
                    {
                        // The node keeps the source parameters but links both nodes, and alter is
                        // set explicitly because getAction returns null when a diff source exists.
                        Node changed = sourceChild.createEmptyClone();
                        changed.setDiff( sourceChild, targetChild );
                        changed.setAction( COMMAND_TYPE.alter );
                        table.addChild( changed );
                    }
                }
            }
            for( Node targetRow : targetTable.getChildren( TAG.row ) )
            {
                if( isMissing( sourceInfos, sourceTable, targetTable, targetRow ) )
                {
                    table.addChild( targetRow.replicate( 0 ) );
                }
            }
            // Unchanged tables are left out, so a root without children means the database already
            // matches.
            if( !table.getAllChildren().isEmpty() )
            {
                table.setAction( COMMAND_TYPE.alter );
                root.addChild( table );
            }
        }
        return root;
    }

    /**
     * Tells whether the table of the database lacks an initial row: whether it holds no row with the same values in its
     * primary key, or in all the given columns if it has none.
     */
    private static boolean isMissing( DatabaseInfos sourceInfos, Node sourceTable, Node targetTable, Node targetRow )
    {
        Map<String, String> row = targetRow.getParameters();
        Collection<String> key = row.keySet();
        // A primary key index replaces the default key of all row columns; with several flagged
        // indexes the last wins. For example, column_name "A, B" gives the key columns "A" and "
        // B", which are trimmed when used.
        for( Node index : targetTable.getChildren( TAG.index ) )
        {
            if( isPrimaryKey( index ) )
            {
                key = Arrays.asList( index.getParameter( INDEX_PARAM.column_name.name() ).split( "," ) );
            }
        }
        List<String> conditions = new ArrayList<>();
        key.forEach( column -> conditions.add( sourceInfos.getQuote( column.trim() ) + " = ?" ) );
        try( PreparedStatement ps = sourceInfos.getDBConnection().getConnection().prepareStatement( "SELECT COUNT(*) FROM "
                        + sourceInfos.getQuote( sourceTable.getKey() ) + " WHERE " + String.join( " AND ", conditions ) ) )
        {
            int i = 1;
            for( String column : key )
            {
                // Values are bound as strings in the same order as the conditions were built, both
                // by iterating the same key collection.
                ps.setString( i++, row.get( column.trim() ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                // The row counts as missing only when the count is 0.
                return rs.next() && rs.getInt( 1 ) == 0;
            }
        }
        catch( SQLException e )
        {
            // compare declares no checked exception, so a failed query aborts the whole comparison
            // unchecked.
            throw new IllegalStateException( e );
        }
    }

    /**
     * A primary key is found as the primary key of the source table whatever its name, any other child by its key.
     */
    private static Node findInSource( Node sourceTable, Node targetChild )
    {
        // A primary key is matched by its flag, so PRIMARY in the target and PK_x in the source
        // are compared rather than created anew.
        if( targetChild.getName() == TAG.index && isPrimaryKey( targetChild ) )
        {
            for( Node index : sourceTable.getChildren( TAG.index ) )
            {
                if( isPrimaryKey( index ) )
                {
                    return index;
                }
            }
            return null;
        }
        // Matching uses the first key parameter and ignores case.
        return sourceTable.findChildMatching( targetChild.getKey(), targetChild.getName() );
    }

    private static boolean isEqual( Node source, Node target )
    {
        switch( target.getName() )
        {
            case column:
                // Size and digits count only when the target sets them: a target INT without size
                // equals a source int of size 10.
                return source.getParameter( COLUMN_PARAM.type_name.name() ).equalsIgnoreCase( target.getParameter( COLUMN_PARAM.type_name.name() ) )
                       && isSetEqual( source, target, COLUMN_PARAM.column_size.name() ) && isSetEqual( source, target, COLUMN_PARAM.decimal_digits.name() )
                       && DefaultCommandSyntax.isNullable( source ) == DefaultCommandSyntax.isNullable( target )
                       && DefaultCommandSyntax.isAutoIncrement( source ) == DefaultCommandSyntax.isAutoIncrement( target );
            case index:
                // Column lists are compared in order after names() trims them and lowers their
                // case.
                return isPrimaryKey( source ) == isPrimaryKey( target ) && isUnique( source ) == isUnique( target )
                       && names( source, INDEX_PARAM.column_name.name() ).equals( names( target, INDEX_PARAM.column_name.name() ) );
            case reference:
                return names( source, REFERENCE_PARAM.fkcolumn_name.name() ).equals( names( target, REFERENCE_PARAM.fkcolumn_name.name() ) )
                       && names( source, REFERENCE_PARAM.pktable_name.name() ).equals( names( target, REFERENCE_PARAM.pktable_name.name() ) )
                       && names( source, REFERENCE_PARAM.pkcolumn_name.name() ).equals( names( target, REFERENCE_PARAM.pkcolumn_name.name() ) );
            // Rows and any other tag never count as changed here.
            default:
                return true;
        }
    }

    /**
     * A parameter that the target does not set is not compared.
     */
    private static boolean isSetEqual( Node source, Node target, String param )
    {
        String wanted = target.getParameter( param );
        return wanted == null || wanted.equals( source.getParameter( param ) );
    }

    private static boolean isPrimaryKey( Node index )
    {
        return "true".equalsIgnoreCase( index.getParameter( INDEX_PARAM.isprimarykey.name() ) );
    }

    private static boolean isUnique( Node index )
    {
        String nonUnique = index.getParameter( INDEX_PARAM.non_unique.name() );
        // Without non_unique an index counts as unique only when it is the primary key.
        return nonUnique == null ? isPrimaryKey( index ) : "false".equalsIgnoreCase( nonUnique );
    }

    private static String names( Node node, String param )
    {
        String value = Objects.toString( node.getParameter( param ), "" );
        // For example, "B, a" becomes "[b, a]"; an unset parameter becomes "[]".
        return Arrays.toString( Arrays.stream( value.split( "," ) ).map( s -> s.trim().toLowerCase( Locale.ROOT ) ).toArray() );
    }
}
