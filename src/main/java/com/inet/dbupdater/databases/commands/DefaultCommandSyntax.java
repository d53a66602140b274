package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.model.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of the SQL dialect in which the databases differ.
 */
public class DefaultCommandSyntax
{
    private final boolean useTableNameOnDropIndex;

    private final String  dropNameOnDropIndex;

    private final String  dropNameOnDropReference;

    private final String  alterColumn;

    private final String  autoIncrement;

    /**
     * Creates a syntax.
     *
     * @param useTableNameOnDropIndex whether an index is dropped with ALTER TABLE
     * @param dropNameOnDropIndex the keyword after DROP for an index, for example INDEX or CONSTRAINT
     * @param dropNameOnDropReference the keyword after DROP for a foreign key, for example FOREIGN KEY
     * @param alterColumn the clause that changes a column, for example MODIFY
     * @param autoIncrement the clause of a column that the database numbers itself, with a leading space
     */
    public DefaultCommandSyntax( boolean useTableNameOnDropIndex, String dropNameOnDropIndex, String dropNameOnDropReference,
                                 String alterColumn, String autoIncrement )
    {
        this.useTableNameOnDropIndex = useTableNameOnDropIndex;
        this.dropNameOnDropIndex = dropNameOnDropIndex;
        this.dropNameOnDropReference = dropNameOnDropReference;
        this.alterColumn = alterColumn;
        this.autoIncrement = autoIncrement;
    }

    /**
     * @return whether an index is dropped with "ALTER TABLE table DROP ..."
     */
    public boolean useTableNameOnDropIndex()
    {
        return useTableNameOnDropIndex;
    }

    /**
     * @return the keyword after DROP for an index
     */
    public String getDropNameOnDropIndex()
    {
        return dropNameOnDropIndex;
    }

    /**
     * @return the keyword after DROP for a foreign key
     */
    public String getDropNameOnDropReference()
    {
        return dropNameOnDropReference;
    }

    /**
     * @return the clause of ALTER TABLE that changes a column
     */
    public String getAlterColumn()
    {
        return alterColumn;
    }

    /**
     * Writes the definition of a column: name, type with size, default, NULL or NOT NULL, numbering.
     *
     * @param dbInfo the database
     * @param column the column node
     * @return the definition
     */
    public String getColumnDefinition( DatabaseInfos dbInfo, Node column )
    {
        StringBuilder def = new StringBuilder( dbInfo.getQuote( column.getParameter( COLUMN_PARAM.column_name.name() ) ) );
        def.append( ' ' ).append( column.getParameter( COLUMN_PARAM.type_name.name() ) );
        String size = column.getParameter( COLUMN_PARAM.column_size.name() );
        if( size != null )
        {
            def.append( '(' ).append( size );
            String digits = column.getParameter( COLUMN_PARAM.decimal_digits.name() );
            if( digits != null )
            {
                def.append( ',' ).append( digits );
            }
            def.append( ')' );
        }
        String defaultValue = column.getParameter( COLUMN_PARAM.column_def.name() );
        if( defaultValue != null )
        {
            def.append( " DEFAULT " ).append( defaultValue );
        }
        def.append( isNullable( column ) ? " NULL" : " NOT NULL" );
        if( isAutoIncrement( column ) )
        {
            def.append( autoIncrement );
        }
        return def.toString();
    }

    /**
     * @param dbInfo the database
     * @param names names separated by commas
     * @return the names quoted and separated by ", "
     */
    public String getNameList( DatabaseInfos dbInfo, String names )
    {
        List<String> quoted = new ArrayList<>();
        for( String name : names.split( "," ) )
        {
            quoted.add( dbInfo.getQuote( name.trim() ) );
        }
        return String.join( ", ", quoted );
    }

    /**
     * @param column a column node
     * @return false only if the column is marked nullable="false"
     */
    public static boolean isNullable( Node column )
    {
        return !"false".equalsIgnoreCase( column.getParameter( COLUMN_PARAM.nullable.name() ) );
    }

    /**
     * @param column a column node
     * @return true if the column is marked autoincrement="true"
     */
    public static boolean isAutoIncrement( Node column )
    {
        return "true".equalsIgnoreCase( column.getParameter( COLUMN_PARAM.autoincrement.name() ) );
    }
}
