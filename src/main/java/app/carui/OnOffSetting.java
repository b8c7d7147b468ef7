/*
 * An on/off setting that keeps its state and change callback and reports the state to a receiver
 * as On or Off under p_2.B.
 */
package app.carui;

import Y1.h_2;
import c.c_2;
import n.c0_2;
import n.x_2;
import q.k_2;
import ui.view.V_2;
import z0.f_2;
import z0.i_2;
import z0.p_2;
import z0.r_2;
import z0.s_2;

public final class OnOffSetting extends x_2 {
   public S1.c_2 callback;
   public boolean enabled;
   public final V_2 helper;

   public OnOffSetting(boolean value, k_2 source, c0_2 owner, boolean active, f_2 category, S1.c_2 onChange) {
      // The label passed up is null, and the action given to the superclass is built from the
      // change callback and the initial value.
      super(source, owner, active, (String)null, category, new c_2(2, onChange, value));
      this.enabled = value;
      this.callback = onChange;
      this.helper = new V_2(2, this);
   }

   // Publishes the current on/off state to the receiver.
   @Override
   public final void N0(i_2 receiver) {
      A0.a_2 state;
      // The boolean becomes the two-valued state, so true gives On and false gives Off.
      if (this.enabled) {
         state = A0.a_2.On;
      } else {
         state = A0.a_2.Off;
      }

      h_2[] properties = r_2.a;
      s_2 key = p_2.B;
      h_2 property = r_2.a[22];
      key.a(receiver, state);
   }
}
