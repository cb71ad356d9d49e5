package oracle.mgw.common;

/**
 * A link's message consumer, given by getConsumer.
 */
public interface MsgConsumer
{
}
