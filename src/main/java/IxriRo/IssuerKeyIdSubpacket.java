package IxriRo;

class IssuerKeyIdSubpacket extends SignatureSubpacket {
   /**
    * Assigned after initialize, so type is 3 whatever initialize stored.
    */
   public IssuerKeyIdSubpacket() {
      super.initialize(16, 3, false);
      super.type = 3;
   }
}
