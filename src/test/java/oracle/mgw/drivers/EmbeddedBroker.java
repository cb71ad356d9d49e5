package oracle.mgw.drivers;

import java.net.ServerSocket;

import org.apache.activemq.broker.BrokerService;

/**
 * A non-persistent ActiveMQ broker on a free loopback port, for the links' tests.
 */
public class EmbeddedBroker
{
  public final int port;
  private BrokerService m_broker = new BrokerService();

  public EmbeddedBroker() throws Exception
  {
    port = freePort();
    // Putting the port in the name gives each broker in the JVM a distinct name.
    m_broker.setBrokerName("test" + port);
    m_broker.setPersistent(false);
    m_broker.setUseJmx(false);
    m_broker.addConnector("tcp://127.0.0.1:" + port);
    m_broker.start();
    // The constructor returns only once the connector accepts clients.
    m_broker.waitUntilStarted();
  }

  /** A loopback port on which nothing listens. */
  public static int freePort() throws Exception
  {
    // Port 0 lets the system choose. The socket closes on return, so nothing listens there, though
    // another process could claim the port before it is used.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  public String url()
  {
    return "tcp://127.0.0.1:" + port;
  }

  public void stop() throws Exception
  {
    m_broker.stop();
    m_broker.waitUntilStopped();
  }
}
