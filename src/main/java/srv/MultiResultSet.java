package srv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.core.swing.ListResultSet;

/**
 * One result set with the rows of several result sets, one after the other. The rows are read when it is created;
 * the names and types of its columns are set by the caller.
 */
public class MultiResultSet extends ListResultSet {

    /**
     * Reads all rows of the given result sets and closes them.
     * @param parts the result sets, in the order their rows are to come
     * @throws SQLException if a result set can not be read
     */
    public MultiResultSet( ResultSet... parts ) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for( ResultSet part : parts ) {
            try( ResultSet rs = part ) {
                int count = rs.getMetaData().getColumnCount();
                while( rs.next() ) {
                    Object[] row = new Object[count];
                    for( int i = 0; i < count; i++ ) {
                        row[i] = rs.getObject( i + 1 );
                    }
                    rows.add( row );
                }
            } catch( SQLException ex ) {
                for( ResultSet other : parts ) {
                    if( other != null ) {
                        try {
                            other.close();
                        } catch( SQLException closeEx ) {
                            ex.addSuppressed( closeEx );
                        }
                    }
                }
                throw ex;
            }
        }
        setValues( rows );
    }
}
