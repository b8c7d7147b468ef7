/*
 * A boolean setting whose N0 writes its enabled flag to the receiver under the key p_2.A.
 */
package app.carui;

import Y1.h_2;
import n.c0_2;
import n.x_2;
import q.k_2;
import z0.f_2;
import z0.i_2;
import z0.p_2;
import z0.r_2;
import z0.s_2;

public final class BooleanSetting extends x_2 {
   public boolean enabled;

   // Publishes the current flag to the receiver.
   @Override
   public final void N0(i_2 receiver) {
      boolean value = this.enabled;
      h_2[] properties = r_2.a;
      s_2 key = p_2.A;
      h_2 property = r_2.a[19];
      key.a(receiver, value);
   }

   /**
    * Every argument goes to the superclass; enabled is not set here, so it starts false.
    */
   public BooleanSetting(k_2 source, c0_2 owner, boolean active, String label, f_2 category, S1.a_2 action) {
      super(source, owner, active, label, category, action);
   }
}
