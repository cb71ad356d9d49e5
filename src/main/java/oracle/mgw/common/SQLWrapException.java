/*
 * Keeps an SQLException that was linked to a GatewayException.
 */
package oracle.mgw.common;

import java.sql.SQLException;

/**
 * A linked SQLException.
 */
public class SQLWrapException extends LinkWrapperException
{
  public SQLWrapException(SQLException e)
  {
    super(e);
  }
}
