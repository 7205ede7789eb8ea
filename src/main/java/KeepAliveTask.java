/*
 * Timer task that, on each run while the client is not paused, calls Client.handleKeepAlive with
 * its client and a text-table entry.
 */
import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
   final Client client;

   KeepAliveTask(Client client) {
      this.client = client;
   }

   @Override
   public final void run()  {
      if(!Client.paused) {
         Client.handleKeepAlive(this.client, TextTable.instance.get(16545));
      }

   }
}
