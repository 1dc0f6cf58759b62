package app.gameservices;

import com.solsalin.limbo.LimboActivity;

public final class NullGameServices extends BaseGameServices {

   public NullGameServices(LimboActivity activity) {
      super(activity);
   }

   /**
    * Always false, so onCreate leaves supported off and the base stubs never throw.
    */
   @Override
   public final boolean isSupported() { return false; }

}
