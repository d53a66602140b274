package srv.automatic.trigger;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.shared.model.Field;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The command that runs the trigger of new tickets ({@link TriggerHandler#getTrigger(int)} of type 4) with Rhino. The
 * named parameters (the ticket values by their column names, the category path as "betreff", the user values) are
 * the variables of the script; the script changes them. The one row of the result holds the values after the script,
 * in this order: category path, classification, ITIL type, resource, priority, identifier, the four custom fields,
 * subject, "suppressaction" and "suppressautomails" (the script sets it to "automails" to send no automatic mails).
 */
public class ExecuteNewTriggerCommandFactory extends JavaCommandFactory
{
    /** The variable of the category path. */
    public static final String    CATEGORY          = "betreff";

    /** The variable that suppresses an action. */
    public static final String    SUPPRESS_ACTION   = "suppressaction";

    /** The variable that suppresses the automatic mails. */
    public static final String    SUPPRESS_AUTOMAILS = "suppressautomails";

    private static final String[] COLUMNS           = { CATEGORY, Field.TICKETDATA_CLASSIFICATIONID.getKey(), Field.TICKETDATA_ITILID.getKey(),
                                                        Field.TICKETDATA_RESOURCEID.getKey(), Field.TICKETDATA_PRIORITYID.getKey(),
                                                        Field.TICKETDATA_SPECIALFIELD.getKey(), Field.TICKETDATA_TICKETFIELD1.getKey(),
                                                        Field.TICKETDATA_TICKETFIELD2.getKey(), Field.TICKETDATA_TICKETFIELD3.getKey(),
                                                        Field.TICKETDATA_TICKETFIELD4.getKey(), Field.TICKETDATA_SUBJECT.getKey(), SUPPRESS_ACTION,
                                                        SUPPRESS_AUTOMAILS };

    private static final int[]    TYPES             = { Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.VARCHAR,
                                                        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                                                        Types.VARCHAR };

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        return new ExecuteNewTrigger();
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return new ExecuteNewTrigger();
    }

    @Override
    public JavaCommand prepareCallCommand( Connection con ) throws SQLException
    {
        return new ExecuteNewTrigger();
    }

    /**
     * One run of the trigger with its parameters.
     */
    private static class ExecuteNewTrigger extends JavaCommand
    {
        private final Map<String, Object> parameters = new HashMap<>();

        @Override
        public void setObject( String parameterName, Object x )
        {
            parameters.put( parameterName, x );
        }

        @Override
        public void setString( String parameterName, String x )
        {
            parameters.put( parameterName, x );
        }

        @Override
        public void setInt( String parameterName, int x )
        {
            parameters.put( parameterName, Integer.valueOf( x ) );
        }

        @Override
        public void setNull( String parameterName, int sqlType )
        {
            parameters.put( parameterName, null );
        }

        @Override
        public void clearParameters()
        {
            parameters.clear();
        }

        @Override
        public ResultSet executeQuery() throws SQLException
        {
            String script = TriggerHandler.getTrigger( TriggerHandler.TYPE_NEW_TICKET );
            Object[] row = new Object[COLUMNS.length];
            Context cx = Context.enter();
            try
            {
                Scriptable scope = cx.initSafeStandardObjects();
                for( String column : COLUMNS )
                {
                    parameters.putIfAbsent( column, column.equals( SUPPRESS_AUTOMAILS ) ? "" : null );
                }
                for( Map.Entry<String, Object> entry : parameters.entrySet() )
                {
                    ScriptableObject.putProperty( scope, entry.getKey(), Context.javaToJS( entry.getValue(), scope ) );
                }
                if( script != null )
                {
                    cx.evaluateString( scope, script, "newticket", 1, null );
                }
                for( int i = 0; i < COLUMNS.length; i++ )
                {
                    row[i] = toColumnValue( ScriptableObject.getProperty( scope, COLUMNS[i] ), TYPES[i] );
                }
            }
            catch( RhinoException e )
            {
                throw new SQLException( "The trigger of new tickets failed: " + e.getMessage(), e );
            }
            finally
            {
                Context.exit();
            }
            ListResultSet result = new ListResultSet();
            result.setColumns( COLUMNS );
            result.setColumnTypes( TYPES );
            List<Object[]> rows = new ArrayList<>();
            rows.add( row );
            result.setValues( rows );
            return result;
        }

        /**
         * @param value the value of a script variable
         * @param type the SQL type of the column
         * @return the value as the column has it: an Integer for INTEGER, else a String; null for none
         */
        private static Object toColumnValue( Object value, int type )
        {
            if( value == null || value == Scriptable.NOT_FOUND || value instanceof Undefined )
            {
                return null;
            }
            Object java = Context.jsToJava( value, Object.class );
            if( java == null )
            {
                return null;
            }
            if( type == Types.INTEGER )
            {
                return java instanceof Number ? Integer.valueOf( ( (Number)java ).intValue() ) : Integer.valueOf( java.toString().trim() );
            }
            if( java instanceof Number && ( (Number)java ).doubleValue() == Math.rint( ( (Number)java ).doubleValue() ) )
            {
                return String.valueOf( ( (Number)java ).longValue() );
            }
            return java.toString();
        }
    }
}
