/*
 * Builds a new SprachLabelsCommand bound to the given connection for each prepare call. The second
 * overload ignores the result set type and concurrency arguments.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Erzeugt ein {@link SprachLabelsCommand}-Objekt zur Ausf&uuml;hrung durch den JJ.
 */
public class SprachLabelsCommandFactory extends JavaCommandFactory {

  @Override
  public JavaCommand prepareCommand(Connection con) throws SQLException {
    return new SprachLabelsCommand(con);
  }

  @Override
  public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException {
    return new SprachLabelsCommand(con);
  }
}
