/*
 * Launcher of the stand-in hosts: an H2 TCP server on loopback whose in-memory database
 * "aq" holds the dictionary tables of aq_dictionary.sql (the database), and one ActiveMQ
 * broker on each further loopback port (the MQ queue manager, the Rendezvous daemon, the
 * database's JMS). It runs until it is stopped.
 *
 * usage: StandInHosts <H2 port> <broker port>...
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.activemq.broker.BrokerService;
import org.h2.tools.Server;

public class StandInHosts
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("usage: StandInHosts <H2 port> <broker port>...");
      System.exit(1);
    }
    Connection db = DriverManager.getConnection(
      "jdbc:h2:mem:aq;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/aq_dictionary.sql'", "sa", "");
    Server.createTcpServer("-tcpPort", args[0]).start();
    System.out.println("database: jdbc:h2:tcp://localhost:" + args[0] + "/mem:aq");
    for (int i = 1; i < args.length; i++)
    {
      BrokerService broker = new BrokerService();
      broker.setBrokerName("standin" + args[i]);
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.addConnector("tcp://127.0.0.1:" + args[i]);
      broker.start();
      System.out.println("broker: tcp://localhost:" + args[i]);
    }
    Thread.currentThread().join();
  }
}
