/*
 * Holder that tells an unset value apart from a stored null, through the hasValue flag kept beside
 * the value.
 */
package app.gameservices;

public final class NullableValue<T>
{
   public boolean hasValue;
   public T value;

   //----------------------------------------------------------------------------------------------

   public NullableValue() {
      this.hasValue = false;
   }

   //----------------------------------------------------------------------------------------------

   public NullableValue(T obj) {
      this.hasValue = true;
      this.value = obj;
   }

   //----------------------------------------------------------------------------------------------

   public final T getValue() {
      // Only hasValue decides: after setValue(null), getValue returns null, while a holder built
      // with no argument throws NullPointerException.
      if (!this.hasValue) {
         throw new NullPointerException();
      }
      else {
         return this.value;
      }
   }

   //----------------------------------------------------------------------------------------------

   public final void setValue(T obj) {
      this.hasValue = true;
      this.value = obj;
   }    

}
