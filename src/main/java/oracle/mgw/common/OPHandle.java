package oracle.mgw.common;

/**
 * An operation handle: the transaction context that a link hands out with startOperation.
 */
public interface OPHandle
{
}
