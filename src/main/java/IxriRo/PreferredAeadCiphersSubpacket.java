/*
 * Sets up a signature subpacket with initialize(39, 4, false) and level 3, and reads its data as
 * two-byte entries. toString adds a hex dump to the inherited description when the length is odd,
 * and otherwise the formatted list.
 */
package IxriRo;

class PreferredAeadCiphersSubpacket extends SignatureSubpacket
{
  public PreferredAeadCiphersSubpacket()
  {
    initialize(39, 4, false);

    this.level = 3;
  }

  @Override
  public String toString()
  {
    super.toString();
    byte[] arrayOfByte = getData();

    // each cipher suite takes two bytes
    int i = arrayOfByte.length;
    if (i % 2 != 0) {
      this.description.append("\r\n\t\t\tInvalid data: ");
      SubpacketFormatter.appendHex(arrayOfByte, i, this.description);
    } else {
      this.description.append("\r\n\t\t\tPreferred AEAD cipher suites: ");
      this.description.append(SubpacketFormatter.describe(39, arrayOfByte));
    }

    return this.description.getText();
  }
}
