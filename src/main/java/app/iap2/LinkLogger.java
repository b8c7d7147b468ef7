/*
 * Turns frame header fields into log lines and passes them to the owning session's logger. The
 * mode picks the direction: 0 uses the "rx" prefix and the session's readRetries counter, and any
 * other value uses "tx" and writeRetries. The counters only grow here, so each direction logs at
 * most 128 lines and later frames are dropped without notice.
 */
package app.iap2;

import app.alletro.text.HashUtilsKt;

import java.util.Arrays;

public final class LinkLogger implements S1.h_2 {
   public final int mode;
   public final IapSession owner;

   public LinkLogger(IapSession iapSession, int mode) {
      this.mode = mode;
      this.owner = iapSession;
   }

   // Logs at most 128 frames per direction; mode 0 is received, anything else sent.
   @Override
   public final Object e(Integer control, Integer sequence, Integer ack, Object session, Integer length) {
      switch(this.mode) {
         case 0:
            int rxSequence = sequence;
            int rxAck = ack;
            // Unboxing needs non-null Integer values; a null argument throws NullPointerException
            // and a non-Integer session throws ClassCastException.
            int rxSession = (Integer)session;
            int rxLength = length;
            IapSession rxOwner = this.owner;
            // The test runs before the increment, so counts 0 through 127 are admitted, exactly
            // 128 lines.
            if (rxOwner.readRetries < 128) {
               ++rxOwner.readRetries;
               // The control is printed as at least two lowercase hex digits, so 10 gives "0a" and
               // 300 gives "12c".
               String rxControl = String.format("%02x", Arrays.copyOf(new Object[]{control}, 1));
               StringBuilder rxBuilder = new StringBuilder("LINK rx: ctl=0x");
               rxBuilder.append(rxControl);
               rxBuilder.append(" seq=");
               rxBuilder.append(rxSequence);
               rxBuilder.append(" ack=");
               HashUtilsKt.appendFields(rxBuilder, rxAck, " session=", rxSession, " len=");
               rxBuilder.append(rxLength);
               String rxLine = rxBuilder.toString();
               rxOwner.logger.invoke(rxLine);
            }

            return F1.o_2.a;
         default:
            int txSequence = sequence;
            int txAck = ack;
            int txSession = (Integer)session;
            int txLength = length;
            IapSession txOwner = this.owner;
            if (txOwner.writeRetries < 128) {
               ++txOwner.writeRetries;
               String txControl = String.format("%02x", Arrays.copyOf(new Object[]{control}, 1));
               StringBuilder txBuilder = new StringBuilder("LINK tx: ctl=0x");
               txBuilder.append(txControl);
               txBuilder.append(" seq=");
               txBuilder.append(txSequence);
               txBuilder.append(" ack=");
               HashUtilsKt.appendFields(txBuilder, txAck, " session=", txSession, " len=");
               txBuilder.append(txLength);
               String txLine = txBuilder.toString();
               txOwner.logger.invoke(txLine);
            }
      }

      // Both directions return the same value whether or not a line was logged.
      return F1.o_2.a;
   }
}
