package oracle.mgw.common;

/**
 * A link's message producer, given by getProducer.
 */
public interface MsgProducer
{
}
