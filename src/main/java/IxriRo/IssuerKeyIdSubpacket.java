package IxriRo;

class IssuerKeyIdSubpacket extends SignatureSubpacket {
   /**
    * Assigned after init, so type is 3 whatever init stored.
    */
   public IssuerKeyIdSubpacket() {
      super.init(16, 3, false);
      super.type = 3;
   }
}
